package nl.lanviria.feestskate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Date;

/**
 * AppWidgetProvider is a BroadcastReceiver, and the system may create a new instance per
 * broadcast, so instance fields cannot be relied on between calls.
 */
public class FeestWidget extends AppWidgetProvider {
    // This is kind of crippled. The widget now needs the app or the service
    // still running to make it refresh every so often

    private FeestSkate feestskate;
    private Intent intent;
    FeestCheckService mBoundService;
    boolean mServiceBound = false;

    // Callback to give a FeestServiceBinder handle to interact with the
    // service.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FeestCheckService.FeestServiceBinder myBinder = (FeestCheckService.FeestServiceBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;
        }
    };

    /**
     * Writes one widget's title and description. Uses the same light mapping as FeestApp: rood 2,
     * groen 0, oranje 1.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, FeestSkate feestskate) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.feest_widget_info);
        views.setTextViewText(R.id.statusLabel, feestskate.getTitle());
        views.setTextViewText(R.id.commentLabel, feestskate.getDescription());
        int stoplicht = 1; // start with yellow

        String trafficlight = feestskate.getTrafficlight();

        // A null light name throws NullPointerException. An unknown name keeps 1.
        switch (trafficlight) {
            case "rood":
                stoplicht = 2;
                break;

            case "groen":
                stoplicht = 0;
                break;

            case "oranje":
                stoplicht = 1;
                break;
        }
        // TODO: make sure we update the image as well

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    // This will make it a bit less dependent on stuff that can break
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Instance fields can be null here even after onEnabled, because the instance may be new.
        if (feestskate == null) {
            // we got some reinitialization issue, better set back to default
            // values
            // if we would have restored them that would be a bit nicer..
            feestskate = new FeestSkate();
        }
        // TODO: Something goes wrong here with the App. So Can't use it as a
        // connection.
        feestskate.checkFridayStatus();

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId,
                    feestskate);

            // This got 100% useless cause now we got self updating..
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.feest_widget_info);
            Date currentTime = new Date();
            updateViews.setTextViewText(R.id.commentLabel,
                    currentTime.toString());

            Intent updateIntent = new Intent(context,
                    FeestWidget.class);
            updateIntent
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent; its extras
            // are replaced with the latest widget ids.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // This is ugly. I know... but well can't work it out other than to
            // make it start from here
            // TODO: make this code less messy ;-)
        }
        // TODO: leave service only running when checking using a more circular
        // Intent

    }

    /**
     * Called when the first widget instance is added.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        // set varaibles to initial state
        // create new feestskateobject here?
        feestskate = new FeestSkate();
    }

    /**
     * Called when the last widget instance is removed.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        // reset varaible from inital state
        feestskate = null;
    }

}
