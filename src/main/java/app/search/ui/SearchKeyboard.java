package app.search.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ninja.sesame.app.edge.R;

import ninja.sesame.app.edge.models.KeyboardKeysMap;

/** Handles the search keyboard's key clicks and the query display above the results list. */
public class SearchKeyboard implements View.OnClickListener {
    // View references.
    private ViewGroup queryContainer;
    private TextView queryText;

    // RecyclerView's search adapter and original adapter.
    private RecyclerView resultsList;
    private SearchedLinksAdapter resultsAdapter;
    private RecyclerView.Adapter fallbackAdapter;

    // Holds search query that is displayed in the query TextView.
    private char[] queryChars = new char[128];
    private int queryLength = 0;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private QueryRefresher refresher = new QueryRefresher();

    // Used internally to short-circuit events and animation behaviors when resetting the query.
    private boolean instantMode = false;

    public SearchKeyboard() { }

    /** Binds click event to keys in given layout. */
    public static void bindKeyListeners(final ViewGroup parent, final View.OnClickListener listener) {
        // Set click listener on control keys.
        parent.findViewById(R.id.btnClear).setOnClickListener(listener);
        parent.findViewById(R.id.key_Backspace).setOnClickListener(listener);
        LinearLayout row;

        row = (LinearLayout) parent.findViewById(R.id.keysFirstRow);
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setOnClickListener(listener);

        row = (LinearLayout) parent.findViewById(R.id.keysSecondRow);
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setOnClickListener(listener);

        row = (LinearLayout) parent.findViewById(R.id.keysThirdRow);
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setOnClickListener(listener);
    }

    /** Returns a copy of the current search query. */
    public char[] getQuery() {
        // Returns exactly queryLength characters, so an empty query gives a zero-length array,
        // never null.
        final char[] copy = new char[queryLength];
        System.arraycopy(queryChars, 0, copy, 0, queryLength);
        return copy;
    }

    /**
     * Initializes query display TextView from given view parent (should be a layout inflated with
     * a query display).
     */
    public void initViews(final ViewGroup parent) {
        queryContainer = (ViewGroup) parent.findViewById(R.id.queryDisplay);
        queryText = (TextView) parent.findViewById(R.id.txtQuery);
        queryText.setText("");
        // The display starts hidden and collapsed to zero height, so the first typed key animates
        // it in from nothing.
        queryContainer.setVisibility(View.GONE);
        queryContainer.setScaleY(0f);
    }

    /** Clears the query. */
    public void resetQuery() {
        // Simulate a click on the clear key.
        // Set instant mode so that we don't launch animations.
        instantMode = true;
        // The clear key is looked up inside the query display, so it must live there. initViews
        // and attachResults must run first, because onClick uses the results list.
        onClick(queryContainer.findViewById(R.id.btnClear));
        instantMode = false;
    }

    /**
     * Must be called before any key click, since onClick and the refresher use these fields
     * without null checks.
     */
    public void attachResults(final RecyclerView list, final SearchedLinksAdapter searchAdapter, final RecyclerView.Adapter fallbackAdapter) {
        resultsList = list;
        resultsAdapter = searchAdapter;
        this.fallbackAdapter = fallbackAdapter;
    }

    @Override
    public void onClick(final View v) {
        if (!instantMode) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        final int id = v.getId();

        // Recalculate these conditions per event...
        final boolean wasVisible = queryContainer.getVisibility() == View.VISIBLE;
        boolean queryActive = wasVisible;
        boolean changed = false;

        if (id == R.id.btnClear) {
            // Clear query and hide the query display.
            queryLength = 0;
            changed = true;
            queryActive = false;
        }

        if (id == R.id.key_Backspace) {
            // Remove last character if there is one, and hide the query display if the query was already empty.
            --queryLength;
            changed = true;
            if (queryLength < 0) {
                queryLength = 0;
                queryActive = false;
            } else {
                queryActive = true;
            }
        } else if (KeyboardKeysMap.containsKey(id)) {
            // Accept and append the key's character, keeping the length within the buffer.
            queryChars[queryLength] = KeyboardKeysMap.get(id);
            ++queryLength;
            // Capping at 127 keeps the next write index inside the 128-char buffer. Once the cap
            // is reached, each new key overwrites the last slot.
            queryLength = Math.min(queryLength, queryChars.length - 1);
            changed = true;
            queryActive = true;
        }

        if (queryActive && (!wasVisible || queryContainer.getScaleY() < 1f)) {
            // Animate in the query container.
            queryContainer.setVisibility(View.VISIBLE);
            if (!wasVisible) queryContainer.setScaleY(0f);
            // Clearing the listener keeps the hide-on-end listener from an earlier collapse off
            // this expansion.
            queryContainer.animate().scaleY(1f).setDuration(300).setListener(null);
        }

        if (!queryActive && wasVisible) {
            if (instantMode) {
                // Hide query container with no animation.
                queryContainer.setVisibility(View.GONE);
                // In instant mode the display hides at once, with no animation or end listener.
                resultsList.setAdapter(fallbackAdapter);
            } else {
                // Animate out the query container.
                queryContainer.setScaleY(1f);
                queryContainer.animate().scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        queryContainer.setVisibility(View.GONE);
                    }
                });

                // Restore the fallback adapter immediately.
                resultsList.setAdapter(fallbackAdapter);
            }
        }

        if (changed) {
            // Apply updated query to TextView.
            queryText.setText(queryChars, 0, queryLength);
            // One shared refresher is posted, and it reads the query only when it runs, so several
            // clicks before then all apply the latest text. When inactive it does nothing, because
            // the fallback adapter was already restored above.
            refresher.setActive(queryActive);
            mainHandler.post(refresher);
        }

        // Always scroll back to the top.
        resultsList.scrollToPosition(0);
    }

    private class QueryRefresher implements Runnable {
        private boolean active = false;

        public void setActive(final boolean value) {
            active = value;
        }

        @Override
        public void run() {
            if (active) {
                // The search adapter is swapped in on the first active refresh, which makes the
                // cast below hold. It is handed the keyboard's buffer itself.
                if (!(resultsList.getAdapter() instanceof SearchedLinksAdapter)) {
                    resultsList.setAdapter(resultsAdapter);
                }
                ((SearchedLinksAdapter) resultsList.getAdapter()).setQuery(queryChars, queryLength);
            }
        }
    }
}
