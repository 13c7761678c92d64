package com.norvivel.android.mdm.safeclient;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.receivers.BackgroundMainWorker;
import com.norvivel.android.mdm.safeclient.daemon.SimChangePolicy;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.mdm.ManagementServer;

/**
 * Starts the stand-in management server on 127.0.0.1 for one test, makes this JVM trust it and
 * leaves the client enrolled against it the way the enrolment screens do (the stored payload).
 * Test classes using it run with @ConscryptMode(OFF): with Conscrypt as the first provider the
 * JDK's own TLS, which the client's HttpsURLConnection uses here, fails to start.
 */
public class StandInFixture {
    public static final String PASSWORD = "pw-4711";
    public static final String PAGE = "mdm";

    public final ManagementServer server;
    private final SSLSocketFactory previous;

    public StandInFixture() throws Exception {
        NewProcess.store();
        server = new ManagementServer(PASSWORD);
        previous = server.trustInThisJvm();
    }

    public void close() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }

    /** The end of an enrolment: the payload pointing at the stand-in is stored. */
    public void enrol(Context context) {
        String csv = "1234,https://127.0.0.1," + PAGE + "," + server.getPort() + "," + PASSWORD + ",,1,0,54321,,";
        ActivationLogic.storeActivation(ActivationPayload.parse("QR:" + csv), context);
    }

    /** One background service pass, as WorkManager runs the one PeriodicWorker schedules. */
    public static ListenableWorker.Result servicePass(Context context) {
        return TestWorkerBuilder.from(context, BackgroundMainWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("mode", "periodic").build())
                .build().doWork();
    }

    /** The service pass waits at least 60 s between connection loops, and longer after errors. */
    public static void lastLoopLongAgo(Context context) throws Exception {
        File flag = new File(context.getFilesDir(), MDMWrapper.getFlagFilename("last_connection_loop"));
        Files.write(flag.toPath(), String.valueOf(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).getBytes());
    }

    /** Enrolled and waiting for the next connection, the last one just now. */
    public static void enrolledAndWaiting(Context context) throws DeviceException {
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, "enrolled");
        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        MDMWrapper.getInstance().setLastConnectionTime(System.currentTimeMillis());
        simAlreadySeen(context);
    }

    /** A SIM that an earlier pass saw forces no connection. */
    public static void simAlreadySeen(Context context) throws DeviceException {
        MDM.DB().setString(SimChangePolicy.SIM_CHANGE_POLICY_IMSI, new MDMDeviceInfo(context).getIMSI());
    }

    public static String imei(Context context) throws Exception {
        return new MDMDeviceInfo(context).getIMEI();
    }
}
