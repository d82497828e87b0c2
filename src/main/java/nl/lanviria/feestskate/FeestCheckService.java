/*
 * Runs the skate status check in the background and shares its single FeestSkate with bound
 * clients. onStartCommand starts a check, and onBind stores the bind intent and pushes a first
 * update. updateData re-checks and broadcasts the state both as JSON bytes and as separate
 * strings. getFeestSkateinBytes lets a bound activity read the same snapshot directly.
 */
package nl.lanviria.feestskate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class FeestCheckService extends Service {
    private final IBinder mBinder = new FeestServiceBinder();
    private final Handler handler = new Handler();
    public static final String BROADCAST_ACTION = "nl.lanviria.feestskate.checkFeestStatus";
    private FeestSkate feestSkate = new FeestSkate();
    private Intent intent;
    private static final String TAG = "FeestCheckService";

    @Override
    public void onCreate() {
        super.onCreate();
        feestSkate = new FeestSkate();
    }

    // Check the FeestSkate status when the service is started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each startService call, including the one from FeestApp.onCreate; START_STICKY
        // asks the system to recreate the service after it is killed.
        feestSkate.checkFridayStatus();
        return Service.START_STICKY;
    }

    public byte[] getFeestSkateinBytes() {
        return feestSkate.getClassintoBytes();
    }

    /**
     * The extras are added to the intent stored by onBind and then copied into a new broadcast
     * intent, so this must not run before a client has bound.
     */
    public void updateData() {
        System.out.println("service updatdata");
        feestSkate.checkFridayStatus();
        intent.putExtra("feestskatebytearray", feestSkate.getClassintoBytes());
        intent.putExtra("title", feestSkate.getTitle());
        intent.putExtra("description", feestSkate.getDescription());
        intent.putExtra("trafficlight", feestSkate.getTrafficlight());
        sendBroadcast(new Intent(BROADCAST_ACTION).putExtras(intent));
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.intent = intent;
        updateData(); // We only send data if a app is actually bound
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class FeestServiceBinder extends Binder {
        /**
         * Returns the service object itself, which only works for clients in the same process.
         */
        FeestCheckService getService() {
            return FeestCheckService.this;
        }
    }
}
