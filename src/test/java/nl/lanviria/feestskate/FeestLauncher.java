package nl.lanviria.feestskate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, its Android host here, and does the host's part that Robolectric
 * leaves out: it creates and starts FeestCheckService, hands the binder from its onBind to binds
 * of it, and places one FeestWidget. Not a test; run it by name (see the README):
 * mvn -B test -Dtest=FeestLauncher -Dfeestskate.feed=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner.class)
public class FeestLauncher {

    static FeestCheckService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FeestCheckService.class);
        FeestCheckService service = Robolectric.buildService(FeestCheckService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    static View placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(FeestWidget.class, R.layout.feest_widget_info);
        return shadowOf(manager).getViewFor(id);
    }

    /** Title, description and the name of the light drawable, as the view shows them. */
    static String shown(View view) {
        String text = ((TextView) view.findViewById(R.id.statusLabel)).getText() + " | "
                + ((TextView) view.findViewById(R.id.commentLabel)).getText();
        ImageView light = view.findViewById(R.id.imageView1);
        return light == null ? text : text + " | " + view.getResources()
                .getResourceEntryName(shadowOf(light.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void launch() throws InterruptedException {
        FeestCheckService service = startService();
        Activity app = Robolectric.buildActivity(FeestApp.class).setup().get();
        // The feed is read on a thread of its own; the user presses Refresh once it has answered.
        for (int i = 0; i < 100 && new FeestSkate(service.getFeestSkateinBytes()).getTitle().equals("checking"); i++) {
            Thread.sleep(100);
        }
        app.findViewById(R.id.btnRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + shown(app.getWindow().getDecorView()));
        System.out.println("Widget: " + shown(placeWidget()));
    }
}
