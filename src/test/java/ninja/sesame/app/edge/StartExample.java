package ninja.sesame.app.edge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ninja.sesame.app.edge.activities.MainActivity;
import standin.web.WebStandIn;

/** Starts the app as the launcher does and prints the texts of the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // the app's web hosts go to the web stand-in on this machine
        WebStandIn web = WebStandIn.start();
        String savedMap = System.getProperty(app.background.HttpUtils.HOST_MAP_SETTING);
        System.setProperty(app.background.HttpUtils.HOST_MAP_SETTING, web.hostMapping());
        System.out.println("Web stand-in: " + web.baseUrl());
        try {
            show();
        } finally {
            if (savedMap == null) System.clearProperty(app.background.HttpUtils.HOST_MAP_SETTING);
            else System.setProperty(app.background.HttpUtils.HOST_MAP_SETTING, savedMap);
            web.stop();
        }
    }

    private void show() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(loadActivity(next), next).setup().get();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
