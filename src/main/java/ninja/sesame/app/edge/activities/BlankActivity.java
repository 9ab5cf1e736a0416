/*
 * Finishes inside onCreate before any content view is set, so it never draws anything and only
 * passes through the task.
 */
package ninja.sesame.app.edge.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * The blank activity that the daily refresh's "deep clear" reset starts (DailyCron,
 * BLANK_ACTIVITY). It shows nothing and finishes at once.
 */
public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
