/*
 * Runs one background pass of the client. execute calls run and logs every exception or error, so
 * nothing reaches the caller. run starts the daemon listeners and opens the worker environment,
 * then handles boot, location policy, the worker's evolve step and secondary-user work in that
 * order. Nested finally blocks close the environment and then stop the listeners in reverse order,
 * even when a step throws. Boot is detected either from a simulation file or from the OnBoot flag
 * held by MDMWrapper.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.daemon.DaemonServiceListeners;
import com.norvivel.android.mdm.safeclient.daemon.DaemonServiceWorker;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.LocationPolicyManager;
import com.norvivel.android.mdm.safeclient.ui.SecondaryUserHelper;

import java.io.File;

public class AppService {
    private static final String TAG = Constants.TAG_PREFFIX + "APPS";

    public void execute() {
        System.currentTimeMillis();

        MDMWrapper.HiddenState state = MDMWrapper.HiddenState.UNKNOWN;

        try {
            // Exception is caught first and written with its stack through MDMLogger.
            // NoSuchMethodError, which is an Error, gets its own warning, and any other Throwable
            // is both warned and logged.
            run();
        } catch (Exception e) {
            MDMLogger.writeException(ApplicationContext.getContext(), MDMLogger.LOG_TAG_MDM_EVENT, "Alarm-service", e);
        } catch (NoSuchMethodError e) {
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_EVENT, "No such a method:" + e.getMessage());
        } catch (Throwable e) {
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_EVENT, "Throwable:" + e);
            AppLog.e(TAG, "AppService throwable:" + e.getMessage(), e);
        }

        System.currentTimeMillis();
    }

    private MDMWrapper.HiddenState run() throws Exception {

        // Listeners start before the worker exists and are stopped only in the outer finally, so
        // they stay active for the whole pass.
        DaemonServiceListeners listeners = new DaemonServiceListeners();
        listeners.start();
        try {

            DaemonServiceWorker worker = new DaemonServiceWorker(MDMWrapper.getInstance());

            // Every openEnvironment is paired with the closeEnvironment in the inner finally.
            worker.openEnvironment();
            try {

                // Boot handling runs before evolve, so any flags it sets are already stored when
                // evolve runs.
                this.processBoot(MDMWrapper.getInstance());

                LocationPolicyManager.onBackgroundWorker();

                worker.evolve();

                SecondaryUserHelper.onBackgroundWorker();
            } finally {
                worker.closeEnvironment();
            }

            // The state is read after the environment has been closed.
            return worker.getState();
        } finally {
            listeners.stop();
        }


    }

    private void processBoot(MDMWrapper wrapper) {
        try {
            File bootedFile = this.debugFile();
            boolean onBoot = bootedFile != null;
            long wrapperValue = wrapper.getFlag(Constants.Flags.OnBoot.toString());
            // Either marker counts as a boot, the simulation file being present or an OnBoot flag
            // value above zero.
            if (onBoot || wrapperValue > 0) {

                AppLog.i(TAG, "On boot detected");
                // Both markers are cleared so the next pass does not treat itself as a boot again.
                // removeDebugFile ignores a null file, which is the case when only the flag was
                // set.
                this.removeDebugFile(bootedFile);
                wrapper.removeFlag(Constants.Flags.OnBoot.toString());

                AppLog.i(TAG, "Forcing connection I");
                wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());

                // After boot.
                AFWHelper.reactOnBoot(wrapper.getAppContext());

            }
        } catch (Exception e) {
            // Boot-handling failures are only logged, so run continues with location policy and
            // evolve.
            AppLog.e(TAG, e.getMessage(), e);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    private void removeDebugFile(File bootedFile) {
        if (bootedFile != null) {
            AppLog.i(TAG, "Found and removing boot simulation file");
            FileHelper.delete(bootedFile);
        }
    }

    private File debugFile() {
        // Returns null both when FileTools yields no file and when the file does not exist, so
        // callers only need a null check.
        File result = FileTools.getFile(Constants.Filenames.SimulateOnBoot.toString());
        if (result != null && !result.exists()) {
            result = null;
        }
        return result;
    }

}
