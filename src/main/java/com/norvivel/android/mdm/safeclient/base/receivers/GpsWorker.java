package com.norvivel.android.mdm.safeclient.base.receivers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.HostToIPConverter;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.LD_Semaphore;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Takes one position fix ("gps-worker", PeriodicScheduler.kickGps) and sends it to gps.php. The
 * search ends on a fix more accurate than 70 m or after SEARCH_MS; the best fix found is sent,
 * else the best last known one.
 */
public class GpsWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "GPSW";

    private static final long SEARCH_MS = 60 * 1000;

    public GpsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        AppLog.w(TAG, "===============[BEGIN " + getInputData().getString("mode") + "]===============");
        String result;
        try {
            result = locate();
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
            result = "error";
        }
        AppLog.w(TAG, "===============[END " + result + "]===============");
        return Result.success(new Data.Builder().putString("result", result).build());
    }

    private String locate() throws Exception {
        if (!SMSHelper.isEnrolled()) {
            return "notEnrolled";
        }
        Context context = getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLog.w(TAG, "no location permission");
            return "noPermission";
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LD_Semaphore semaphore = new LD_Semaphore();
        List<String> providers = manager.getProviders(true);
        for (String provider : manager.getAllProviders()) {
            semaphore.setLast(manager.getLastKnownLocation(provider));
        }

        if (!providers.isEmpty()) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    semaphore.set(location);
                    semaphore.setLast(location);
                }
            };
            try {
                for (String provider : providers) {
                    manager.requestLocationUpdates(provider, 0, 0, listener, thread.getLooper());
                }
                long until = System.currentTimeMillis() + SEARCH_MS;
                while (!semaphore.getDone() && System.currentTimeMillis() < until && !isStopped()) {
                    Thread.sleep(500);
                }
            } finally {
                manager.removeUpdates(listener);
                thread.quitSafely();
            }
        }

        String position = semaphore.standardFormat();
        AppLog.i(TAG, "location " + semaphore.buildLocation());
        if (position == null) {
            return "notFound";
        }
        return send(semaphore, position);
    }

    /**
     * The server name must resolve before anything is posted; a device without working DNS keeps
     * the fix to itself.
     */
    private String send(LD_Semaphore semaphore, String position) throws Exception {
        String url = WebServicesHelper.getGpsEndPoint();
        String ip = HostToIPConverter.getIPFromHost(new URL(url).getHost());
        if (ip == null) {
            AppLog.w(TAG, "server name does not resolve");
            return "noNetwork";
        }
        AppLog.i(TAG, "sending to " + ip);

        JSONObject post = new JSONObject();
        post.put("action", "location");
        post.put("location", position);
        post.put("detail", semaphore.buildLocation());
        JSONObject response = WebServicesHelper.post(url, post, WebServicesHelper.buildAuth());
        return response == null ? "sendFailed" : "sent";
    }
}
