/*
 * Shows a search over the lock screen. onCreate decides whether the window covers the keyguard,
 * applies the daily background, and wires one RecyclerView to two adapters that the SearchKeyboard
 * swaps between as the query changes. Broadcast receivers live only between onStart and onStop:
 * one closes the activity, the other redraws the recents when notifications or link data change.
 * onStop also resets the query, so each showing starts from the recents.
 */
package ninja.sesame.app.edge.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.background.DailyImageController;
import app.core.App;
import app.core.DebugLog;
import app.links.ui.LinkListAdapter;
import app.search.ui.SearchKeyboard;
import app.search.ui.SearchedLinksAdapter;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.behavior.NotificationWatchService;

/**
 * The lock-screen search, shown over the lock screen when the screen goes off
 * (ScreenOnOffReceiver): the daily background image, the recents and notifications
 * (LinkListAdapter), and the app's own keyboard whose query switches the list to the ranked
 * results (SearchedLinksAdapter). It closes on HIDE_LOCK_SCREEN (a call came in).
 */
public class LockScreenActivity extends AppCompatActivity {
    private static final String TAG = "LockScreen";

    private final SearchKeyboard keyboard = new SearchKeyboard();
    private RecyclerView list;
    private LinkListAdapter recentsAdapter;
    private SearchedLinksAdapter resultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With "Cover the lock screen" off, the search shows once the user unlocks.
        final boolean cover = PrefsUtils.getBooleanDefault("lock_screen_cover_enabled", true);
        // From API 27 the show-when-locked state is set directly (true or false); older versions
        // only add the window flag when cover is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(cover);
        } else if (cover) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.activity_lock_screen);

        // The background call returns an OutOfMemoryError instead of throwing it; it is only
        // logged, and the screen opens without the image.
        OutOfMemoryError oom = DailyImageController.applyLockScreenBackground(getWindow());
        if (oom != null) DebugLog.logStackTrace(TAG, oom);

        list = findViewById(R.id.lock_resultsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        recentsAdapter = new LinkListAdapter();
        resultsAdapter = new SearchedLinksAdapter();
        // The list starts on the recents; the keyboard later switches it to the results adapter.
        list.setAdapter(recentsAdapter);

        ViewGroup keyboardView = findViewById(R.id.lock_keyboard);
        keyboard.initViews(keyboardView);
        // The keyboard gets both adapters and the list, so it can move the list between them as
        // the query becomes empty or not.
        keyboard.attachResults(list, resultsAdapter, recentsAdapter);
        SearchKeyboard.bindKeyListeners(keyboardView, keyboard);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers registered here are unregistered in onStop, so they only fire while the
        // activity is visible.
        App.broadcastManager.registerReceiver(hideReceiver, new IntentFilter("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        IntentFilter updates = new IntentFilter(NotificationWatchService.ACTION_NOTIFICATIONS_UPDATED);
        updates.addAction("ninja.sesame.app.action.LINK_DATA_UPDATED");
        App.broadcastManager.registerReceiver(updateReceiver, updates);
        // The recents may have changed while the screen was on.
        if (list.getAdapter() == recentsAdapter) recentsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        App.broadcastManager.unregisterReceiver(hideReceiver);
        App.broadcastManager.unregisterReceiver(updateReceiver);
        // The next screen-off starts from the recents again.
        keyboard.resetQuery();
        super.onStop();
    }

    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the recents are redrawn; while results are shown, the update is ignored and the
            // recents are redrawn on the next onStart.
            if (list.getAdapter() == recentsAdapter) recentsAdapter.notifyDataSetChanged();
        }
    };
}
