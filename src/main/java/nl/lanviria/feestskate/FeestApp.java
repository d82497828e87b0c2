/*
 * Shows the F.E.E.S.T. skate status screen: a title, an HTML description and a traffic-light
 * image. onCreate starts FeestCheckService, onStart binds to it and onStop unbinds again.
 * onServiceConnected hands over the service object. updateData asks the service to re-check,
 * rebuilds a FeestSkate from the service's JSON bytes and copies it into the title, description
 * and status fields. updateGUI then draws those fields. The trafficlight string maps to a status
 * code through convertTrafficLighttoStatus, and onSaveInstanceState keeps these fields across
 * recreation.
 */
package nl.lanviria.feestskate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FeestApp extends Activity {
	private int nr = 0;
	private String title = "not updated yet";
    private String description = "not updated yet";
    /**
     * Status code shared by updateData and updateGUI: 0 is groen, 1 is oranje, 2 is rood; it
     * starts at 1 to match the oranje default of a fresh FeestSkate.
     */
    private int status = 1;
    private String etag = null;
    private FeestSkate feestskate;
    private Intent intent;
    /**
     * Set only by onServiceConnected, which the system calls some time after bindService returns,
     * so it can still be null while mServiceBound is already true.
     */
    private FeestCheckService mBoundService;
    private boolean mServiceBound = false;
    private final static String TAG = "BroadcastFeestApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start the service
        intent = new Intent(this, FeestCheckService.class);
        // Because the service is started as well as bound, it keeps running after the unbind in
        // onStop.
        startService(intent);

        // Saved state is used only when a title was stored; otherwise a default FeestSkate with
        // title "not updated yet" and light oranje is used.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("title") != null) {
                status = savedInstanceState.getInt("stoplicht");
                title = savedInstanceState.getString("title");
                description = savedInstanceState.getString("description");
                etag = savedInstanceState.getString("etag");
                feestskate = new FeestSkate(title, description, status);
            } else {
                feestskate = new FeestSkate();
            }
        } else {
            feestskate = new FeestSkate();
        }
        System.out.println("FeestApp onCreate started");
        setContentView(R.layout.activity_main);
        addListenerOnButton();
        // Reading the fields back through feestskate keeps them in step with it; for a fresh
        // object the light "oranje" gives status 1.
        title = feestskate.getTitle();
        description = feestskate.getDescription();
        status = convertTrafficLighttoStatus(feestskate.getTrafficlight());
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("FeestApp onStart started");
        // bindService returns true once the bind request is accepted, but the service handle
        // arrives later in onServiceConnected, so the updateData call below may find mBoundService
        // null and only redraw the current fields.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // We bind and unbind if the GUI is shown to avoid running when not in use, saves CPU
        updateData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        // We unbind as soon as we close the GUI.
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        System.out.println("FeestApp onSaveInstance started");
        TextView statusLabel = findViewById(R.id.statusLabel);
        TextView commentLabel = findViewById(R.id.commentLabel);
        // Title and description come from the labels, so they hold what is on screen; the
        // description text has already lost its HTML markup through Html.fromHtml.
        savedInstanceState.putInt("stoplicht", status);
        savedInstanceState.putString("title", statusLabel.getText()
                .toString());
        savedInstanceState.putString("description",
                commentLabel.getText().toString());
        updateData();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        System.out.println("FeestApp onRestoreInstance started");
        status = savedInstanceState.getInt("stoplicht");
        title = savedInstanceState.getString("title");
        description = savedInstanceState.getString("description");
        etag = savedInstanceState.getString("etag");
        updateData();
    }

    public void addListenerOnButton() {
        Button stopButton = findViewById(R.id.btnChangeImage);
        Button refreshButton = findViewById(R.id.btnRefresh);

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // TODO: stopt feestskate alles helemaal vervroegd
                moveTaskToBack(true);
                // Killing its own process ends the app without the usual lifecycle callbacks;
                // moveTaskToBack first moves the task off screen.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

        });
        //Manual updatebutton. Don't wait for service
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                updateData();

            }
        });
    }


    /**
     * Fills title, description and status, then always redraws. With a connected service it makes
     * the service re-check the feed and copies its JSON snapshot; otherwise it requests a new bind
     * and falls back to the local feestskate.
     */
    private void updateData() {
        if (mServiceBound) {
            if (mBoundService != null) {
                mBoundService.updateData();

                feestskate = new FeestSkate(mBoundService
                        .getFeestSkateinBytes());
                title = feestskate.getTitle();
                description = feestskate.getDescription();
                status = convertTrafficLighttoStatus(feestskate
                        .getTrafficlight());
            }
        } else {
            System.out.println("We are not bound to the service");
            description = "We are not bound to the service";
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // try binding again and redo the update
            if (mServiceBound) {
                mBoundService.updateData();

                feestskate = new FeestSkate(mBoundService
                        .getFeestSkateinBytes());
                title = feestskate.getTitle();
                description = feestskate.getDescription();
                status = convertTrafficLighttoStatus(feestskate
                        .getTrafficlight());
            } else {
                title = feestskate.getTitle();
                description = feestskate.getDescription();
                status = convertTrafficLighttoStatus(feestskate
                        .getTrafficlight());
            }
        }
        updateGUI();
    }

    public void updateGUI() {
        TextView statusLabel = findViewById(R.id.statusLabel);
        ImageView imageView = findViewById(R.id.imageView1);
        TextView commentLabel = findViewById(R.id.commentLabel);

        statusLabel.setText(title);
        // convert Html to text
        Spanned htmlAsSpanned = Html.fromHtml(description,
                Html.FROM_HTML_MODE_COMPACT);
        System.err.println("SDK" + Build.VERSION.SDK_INT);
        commentLabel.setText(htmlAsSpanned);

        // Example: a feed light of "groen" gives status 0 and the verkeergroen image; any code
        // outside 0 to 2 exits the process.
        switch (status) {
            case 0:
                imageView.setImageResource(R.drawable.verkeergroen);
                break;

            case 1:
                imageView.setImageResource(R.drawable.verkeeroranje);
                break;
            case 2:
                imageView.setImageResource(R.drawable.verkeerrood);
                break;
            default:
                System.exit(1);
        }
        System.out.println("updategui.." + title);
    }


    /**
     * Maps the feed's light names to status codes, e.g. "rood" gives 2 and then the verkeerrood
     * image. Any other string, including "Rood" with a capital, exits the process; the return
     * after System.exit only satisfies the compiler.
     */
    private int convertTrafficLighttoStatus(String trafficlight) {

        switch (trafficlight) {
            case "rood":
                return 2;
            case "groen":
                return 0;
            case "oranje":
                return 1;
        }
        // unknown traffic light value: stop the app
        System.exit(1);
        return 1;

    }

    // Callback to give you a FeestServiceBinder handle to interact with the
    // service.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Called only when the service's hosting process stops unexpectedly, not on unbindService,
        // so onStop clears the flag itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and returns its local
            // FeestServiceBinder from onBind.
            FeestCheckService.FeestServiceBinder myBinder = (FeestCheckService.FeestServiceBinder) service;
            mBoundService = myBinder.getService();
            System.out.println("Onservice connected is running");
            mServiceBound = true;
        }
    };
}
