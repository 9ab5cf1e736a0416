/*
 * Shows a floating panel of pinned and recently used links beside the screen edge, and swaps it
 * for a live search result list once a query is typed, either on an in-app key grid or in a
 * standard text field. onCreate looks up every view and gives each icon one shared click listener.
 * onStart starts the overlay service, empties the key-grid query and subscribes to link-data
 * broadcasts. onResume, each text edit, each key press and each broadcast all call refresh, which
 * re-reads preferences and rebuilds the whole panel. Each icon carries its Link as a view tag, and
 * the click listener launches that Link.
 */
package ninja.sesame.app.edge.overlay;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.core.App;
import app.core.DebugLog;
import app.links.LinkActions;
import app.links.LinkUtils;
import app.links.RecentLinkFilter;
import app.permissions.PermissionUtils;
import app.search.ui.SearchKeyboard;
import app.search.ui.SearchedLinksAdapter;
import app.util.PrefsUtils;
import app.util.StringUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.lockscreen.recents.SlowFlingRecyclerView;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.settings.SettingsDefaults;

import org.apache.commons.lang3.ArrayUtils;

public class OverlayActivity extends AppCompatActivity {
    /**
     * Reused scratch buffer that refresh clears and refills with freshly scored recents each time
     * it runs with a nonzero recents count.
     */
    private List<ScoredLink> scoredLinks = Collections.synchronizedList(new ArrayList<ScoredLink>());
    /**
     * True until the first onResume, so the key-grid slide-in animation plays once per activity
     * instance and not on later resumes.
     */
    private boolean firstResume = true;

    private EditText searchInput;
    private ViewGroup keyboardHint;
    private ViewGroup sesameKeyboardView;
    /**
     * Holds the query typed on the custom key grid; refresh reads it instead of the text field
     * when the input method preference is "sesameKeyboard".
     */
    private SearchKeyboard keyboard = new SearchKeyboard();

    private RelativeLayout rootLayout;
    private RelativeLayout panelLayout;
    private ScrollView scrollView;
    private ViewGroup row0Group;
    private ViewGroup row1Group;
    private ViewGroup row2Group;
    private ViewGroup row3Group;
    private View pinnedHeader;

    /**
     * Four rows of five view ids, indexed [row][col] exactly as the row and col values stored in
     * the pinned-apps preference, so its shape must match pinnedIcons.
     */
    private final int[][] pinnedIconIds = new int[][]{
            new int[]{
                    R.id.item_pinned0,
                    R.id.item_pinned1,
                    R.id.item_pinned2,
                    R.id.item_pinned3,
                    R.id.item_pinned4
            },
            new int[]{
                    R.id.item_pinned5,
                    R.id.item_pinned6,
                    R.id.item_pinned7,
                    R.id.item_pinned8,
                    R.id.item_pinned9,
            },
            new int[]{
                    R.id.item_pinned10,
                    R.id.item_pinned11,
                    R.id.item_pinned12,
                    R.id.item_pinned13,
                    R.id.item_pinned14,
            },
            new int[]{
                    R.id.item_pinned15,
                    R.id.item_pinned16,
                    R.id.item_pinned17,
                    R.id.item_pinned18,
                    R.id.item_pinned19
            }
    };

    /**
     * Ten recent slots; recentIcons is sized from this array, so at most ten recents can appear
     * whatever edge_recents_count says.
     */
    private final int[] recentIconIds = new int[]{
            R.id.item_recent0,
            R.id.item_recent1,
            R.id.item_recent2,
            R.id.item_recent3,
            R.id.item_recent4,
            R.id.item_recent5,
            R.id.item_recent6,
            R.id.item_recent7,
            R.id.item_recent8,
            R.id.item_recent9
    };

    /**
     * onCreate walks these bounds while indexing pinnedIconIds, so both must stay 4 by 5.
     */
    private ImageView[][] pinnedIcons = new ImageView[4][5];
    private ImageView[] recentIcons = new ImageView[recentIconIds.length];

    private SlowFlingRecyclerView resultsList;
    private SearchedLinksAdapter resultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.overlay);

        rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
        // Tapping the root closes the overlay, but only while no query is active, because refresh
        // turns root clickability off when results are shown.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        panelLayout = (RelativeLayout)rootLayout.findViewById(R.id.panel_layout);
        scrollView = (ScrollView)panelLayout.findViewById(R.id.scroll_view);
        row0Group = (ViewGroup)panelLayout.findViewById(R.id.pinned_group0);
        row1Group = (ViewGroup)panelLayout.findViewById(R.id.pinned_group1);
        row2Group = (ViewGroup)panelLayout.findViewById(R.id.pinned_group2);
        row3Group = (ViewGroup)panelLayout.findViewById(R.id.pinned_group3);

        // Every pinned slot gets the shared listener even when empty; refresh later makes empty
        // slots unclickable and clears their tags.
        for (int row = 0; row < pinnedIcons.length; ++row) {
            for (int col = 0; col < pinnedIcons[row].length; ++col) {
                int id = pinnedIconIds[row][col];
                ImageView img = (ImageView)panelLayout.findViewById(id);
                img.setOnClickListener(linkClickListener);
                pinnedIcons[row][col] = img;
            }
        }

        for (int i = 0; i < recentIcons.length; ++i) {
            int id = recentIconIds[i];
            recentIcons[i] = (ImageView)panelLayout.findViewById(id);
            recentIcons[i].setOnClickListener(linkClickListener);
        }

        pinnedHeader = rootLayout.findViewById(R.id.pinned_header);
        searchInput = (EditText)rootLayout.findViewById(R.id.search_input);
        keyboardHint = (ViewGroup)rootLayout.findViewById(R.id.sesame_keyboard_hint);
        sesameKeyboardView = (ViewGroup)rootLayout.findViewById(R.id.sesame_keyboard_view);
        keyboard.initViews(sesameKeyboardView);

        SearchKeyboard.bindKeyListeners(sesameKeyboardView, new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The query is captured before and after the key press so the refresh can tell
                // whether this press emptied a non-empty query.
                char[] before = keyboard.getQuery();
                keyboard.onClick(button);
                char[] after = keyboard.getQuery();

                // animate only when the typed text was just cleared
                boolean isFresh = !ArrayUtils.isEmpty(before) && ArrayUtils.isEmpty(after);
                // For example, backspacing "a" leaves before non-empty and after empty, so the
                // recent icons fly back in; typing "a" into an empty query gives false.
                refresh(false, isFresh);
            }
        });

        // Every edit of the text field calls refresh, which makes the results follow each
        // keystroke.
        searchInput.addTextChangedListener(searchTextWatcher);

        resultsList = (SlowFlingRecyclerView)rootLayout.findViewById(R.id.results_list);
        resultsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsAdapter = new SearchedLinksAdapter();
        keyboard.attachResults(resultsList, resultsAdapter, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The overlay service is started here and again in onStop.
        startService(OverlayService.startIntent());
        // Without the overlay permission the edge handle cannot come back; its settings page is
        // offered.
        if (!PermissionUtils.canDrawOverlays(this)) {
            // The permission screen is opened as a new task, leaving this activity in place behind
            // it.
            startActivity(PermissionUtils.overlayPermissionIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Each time the activity becomes visible the key-grid query starts empty, so the onResume
        // refresh that follows shows the panel and not stale results.
        keyboard.resetQuery();
        // Registered here and unregistered in onStop, so broadcasts refresh the panel only while
        // the activity is visible.
        App.broadcastManager.registerReceiver(linkDataReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // firstResume is read before it is cleared, which gives the key-grid animation only on the
        // first resume.
        refresh(firstResume, true);
        firstResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        startService(OverlayService.startIntent());
        App.broadcastManager.unregisterReceiver(linkDataReceiver);
        // The system soft keyboard is hidden as the overlay leaves the screen.
        setKeyboardVisible(false);
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so that closing, whether by root tap, rotation or elsewhere,
        // runs with no exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Turning to landscape closes the overlay instead of laying it out again.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
    }

    /**
     * Rebuilds the whole screen from preferences and the current query. With no query it fills the
     * pinned grid and the recent column and may animate them; with a query it hides the panel and
     * passes the characters to the results adapter. animateInputMethodSwitch slides in the key
     * grid and animateRecentsIfVisible flies in the icons, and both apply only when there is no
     * query.
     */
    @SuppressLint("RtlHardcoded")
    private void refresh(boolean animateInputMethodSwitch, boolean animateRecentsIfVisible) {
        String inputMethod = PrefsUtils.getStringDefault("search_input_method", SettingsDefaults.defaultKeyboard);
        boolean useSesameKeyboard = Objects.equals(inputMethod, "sesameKeyboard");

        // The system soft keyboard is wanted only when the plain text field is the input method.
        setKeyboardVisible(!useSesameKeyboard);

        if (useSesameKeyboard) {
            boolean hasUsedKeyboard = PrefsUtils.getBooleanDefault("edge_has_used_keyboard", false);
            // The hint stays visible until a query has been typed once, because the query branch
            // below stores edge_has_used_keyboard as true.
            keyboardHint.setVisibility(hasUsedKeyboard ? View.GONE : View.VISIBLE);

            sesameKeyboardView.setVisibility(View.VISIBLE);
            sesameKeyboardView.setClickable(true);

            searchInput.setVisibility(View.GONE);
        } else {
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            sesameKeyboardView.setVisibility(View.GONE);
            keyboardHint.setVisibility(View.GONE);

            if (!(resultsList.getAdapter() instanceof SearchedLinksAdapter)) {
                resultsList.setAdapter(resultsAdapter);
            }

            // Posted to the main handler so the scroll runs after pending layout passes, once the
            // scroll view's bottom reflects the new visibility changes.
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            });
        }

        // The key grid's characters are used as typed, while the text field is trimmed; for
        // example "  ab " becomes "ab" with two query chars, and input of only spaces yields an
        // empty query.
        String query = "";
        char[] queryChars;
        if (useSesameKeyboard) {
            queryChars = keyboard.getQuery();
            if (!ArrayUtils.isEmpty(queryChars)) {
                query = String.copyValueOf(queryChars);
            }
        } else {
            query = StringUtils.nullToEmpty(searchInput.getText()).trim();
            queryChars = query.toCharArray();
        }

        boolean hasQuery = !TextUtils.isEmpty(query);

        if (!hasQuery) {
            resultsList.setVisibility(View.GONE);
            resultsList.setAdapter(resultsAdapter);

            if (!useSesameKeyboard && searchInput.getText().length() > 0) {
                // The watcher is detached around setText("") so that clearing leftover text, such
                // as spaces only, does not call refresh again from inside refresh.
                searchInput.removeTextChangedListener(searchTextWatcher);
                searchInput.setText("");
                searchInput.addTextChangedListener(searchTextWatcher);
            }

            rootLayout.setClickable(true);
            panelLayout.setVisibility(View.VISIBLE);
            // A negative side docks the panel to the left; any other value, including the default
            // 1, docks it to the right.
            int side = PrefsUtils.getIntDefault("edge_position_side", 1);
            panelLayout.setGravity(side < 0 ? Gravity.LEFT : Gravity.RIGHT);

            pinnedHeader.setVisibility(View.VISIBLE);
            row3Group.setVisibility(View.VISIBLE);
            row2Group.setVisibility(View.VISIBLE);
            row1Group.setVisibility(View.VISIBLE);
            row0Group.setVisibility(View.VISIBLE);

            // Every pinned slot is blanked first so slots no longer in the preference keep no
            // stale icon or tag; a null tag also keeps a slot out of the fly-in animation below.
            for (int row = 0; row < pinnedIcons.length; ++row) {
                for (int col = 0; col < pinnedIcons[row].length; ++col) {
                    ImageView img = pinnedIcons[row][col];
                    img.setImageResource(0);
                    img.setVisibility(ImageView.INVISIBLE);
                    img.setClickable(false);
                    img.setTag(null);
                    img.setContentDescription("");
                }
            }

            // The preference holds a JSON array of objects with row, col and id; row must be 0 to
            // 3 and col 0 to 4, or indexing pinnedIcons throws.
            String pinnedJson = PrefsUtils.getStringDefault("edge_pinned_apps", "[]");
            JsonArray pinnedArray = JsonParser.parseString(pinnedJson).getAsJsonArray();

            boolean hasRow0 = false;
            boolean hasRow1 = false;
            boolean hasRow2 = false;
            boolean hasRow3 = false;

            if (pinnedArray.size() == 0) {
                pinnedHeader.setVisibility(View.INVISIBLE);
            } else {
                for (int i = 0; i < pinnedArray.size(); ++i) {
                    JsonObject pinnedObj = pinnedArray.get(i).getAsJsonObject();
                    int row = pinnedObj.get("row").getAsInt();
                    int col = pinnedObj.get("col").getAsInt();
                    String linkId = pinnedObj.get("id").getAsString();

                    // A pinned id with no matching link leaves its slot blank and does not mark
                    // its row as used.
                    Link link = App.syncManager.get(linkId);
                    if (link != null) {
                        ImageView img = pinnedIcons[row][col];
                        img.setImageURI(link.getIconUri());
                        img.setVisibility(ImageView.VISIBLE);
                        img.setClickable(true);
                        img.setTag(link);
                        img.setContentDescription(link.getDisplayLabel());

                        if (row == 0) {
                            hasRow0 = true;
                        }

                        if (row == 1) {
                            hasRow1 = true;
                        }

                        if (row == 2) {
                            hasRow2 = true;
                        }

                        if (row == 3) {
                            hasRow3 = true;
                        }
                    }
                }
            }

            // A row is hidden only when it and every higher-numbered row are empty; for example,
            // pins only in row 1 hide rows 3 and 2 but keep rows 1 and 0, with row 0 blank.
            if (!hasRow3) {
                row3Group.setVisibility(View.GONE);
            }

            if (!hasRow3 && !hasRow2) {
                row2Group.setVisibility(View.GONE);
            }

            if (!hasRow3 && !hasRow2 && !hasRow1) {
                row1Group.setVisibility(View.GONE);
            }

            if (!hasRow3 && !hasRow2 && !hasRow1 && !hasRow0) {
                row0Group.setVisibility(View.GONE);
            }

            // Defaults to 10; zero hides every recent slot and also the pinned header.
            int recentsCount = PrefsUtils.getIntDefault("edge_recents_count", 10);
            if (recentsCount == 0) {
                for (int i = 0; i < recentIcons.length; ++i) {
                    ImageView img = recentIcons[i];
                    img.setTag(null);
                    img.setVisibility(View.GONE);
                    img.setContentDescription("");
                }
                pinnedHeader.setVisibility(View.INVISIBLE);
            } else {
                String recentsSortBy = PrefsUtils.getStringDefault("edge_recents_sort_by", "hybrid");

                // Candidate links go through the recents filter and then the active filter before
                // they are scored.
                List<Link> visibleLinks = LinkUtils.filterActive(RecentLinkFilter.filterRecents(LinkUtils.collectLinks(null, true, false, false)));

                scoredLinks.clear();
                // One timestamp is shared by all scores so they are computed against the same
                // moment.
                long now = System.currentTimeMillis();
                for (Link link : visibleLinks) {
                    scoredLinks.add(new ScoredLink(link, LinkUtils.frequencyScore(link, now)));
                }

                // A sort value other than these three leaves the links in the order they were
                // collected.
                switch(recentsSortBy) {
                    case "hybrid":
                        Collections.sort(scoredLinks, LinkUtils.scoreOrder);
                        break;

                    case "recent":
                        Collections.sort(scoredLinks, LinkUtils.recencyOrder);
                        break;

                    case "frequent":
                        Collections.sort(scoredLinks, LinkUtils.usageOrder);
                        break;
                }

                // Caps the shown recents at the preference; for example 25 scored links with a
                // count of 10 gives 10, and a count above ten still fills only the ten slots.
                List<ScoredLink> scoredLinksView = scoredLinks.subList(0, Math.min(scoredLinks.size(), recentsCount));

                for (int i = 0; i < recentIcons.length; ++i) {
                    ImageView img = recentIcons[i];
                    // Slots past the end of the capped list are removed from layout and untagged,
                    // so clicks on them would reach the error branch of the listener.
                    if (scoredLinksView.size() <= i) {
                        img.setTag(null);
                        img.setVisibility(View.GONE);
                        img.setContentDescription("");
                    } else {
                        Link link = scoredLinksView.get(i).link;
                        img.setImageURI(link.getIconUri());
                        img.setVisibility(View.VISIBLE);
                        img.setTag(link);
                        img.setContentDescription(link.getDisplayLabel());
                    }
                }
            }

            // The key grid starts transparent and shifted down by maxTranslate, then rises back
            // into place over 300 ms after a 100 ms delay.
            if (animateInputMethodSwitch && useSesameKeyboard) {
                int maxTranslate = getResources().getDimensionPixelSize(R.dimen.search_input_method_translation_distance);
                sesameKeyboardView.setAlpha(0);
                sesameKeyboardView.setTranslationY(maxTranslate);
                sesameKeyboardView.animate()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(300)
                        .setStartDelay(100)
                        .translationYBy(-maxTranslate)
                        .alpha(1);
            }

            if (animateRecentsIfVisible) {
                // The horizontal start offset is mirrored so icons always fly in from the side the
                // panel is docked to.
                float direction = side < 0 ? -1f : 1f;
                int translateX = getResources().getDimensionPixelSize(R.dimen.button_side);
                int translateY = getResources().getDimensionPixelSize(R.dimen.pinned_inflate_translate_y);
                // For example, a button side of 48 px gives a start offset of 64 px, negated when
                // docked left, and the vertical start offset is a third of
                // pinned_inflate_translate_y.
                float translateX1 = translateX * (4f/3f);
                float translateX2 = direction * translateX1;
                float translateY2 = translateY * (1f/3f);
                long staggerDelay = 16;

                OvershootInterpolator interpolator = new OvershootInterpolator();

                // Every recent slot is animated, including hidden ones, with a 16 ms stagger, so
                // slot 9 starts at 144 ms.
                for (int i = 0; i < recentIcons.length; ++i) {
                    ImageView img = recentIcons[i];
                    img.setTranslationX(translateX2);
                    img.setTranslationY(translateY2);
                    img.setAlpha(0);
                    img.animate()
                            .setInterpolator(interpolator)
                            .setDuration(200)
                            .setStartDelay(i * staggerDelay)
                            .translationXBy(-translateX2)
                            .translationYBy(-translateY2)
                            .alpha(1);
                }

                // pinned icons start animating after the last recent icon
                long recentsDelayMax = staggerDelay * recentIcons.length;

                // A pinned icon's delay is its flat index times 2 ms plus 160 ms; for example row
                // 1, col 2 gives 7 times 2 plus 160, which is 174 ms, and the last slot starts at
                // 198 ms.
                for (int row = 0; row < pinnedIcons.length; ++row) {
                    for (int col = 0; col < pinnedIcons[row].length; ++col) {
                        ImageView img = pinnedIcons[row][col];
                        // Only slots holding a link are animated; blank slots stay invisible.
                        if (img.getTag() != null) {
                            img.setTranslationX(translateX2);
                            img.setTranslationY(translateY2);
                            img.setAlpha(0);
                            img.animate()
                                    .setInterpolator(interpolator)
                                    .setDuration(200)
                                    .setStartDelay((row * pinnedIcons[row].length + col) * 2L + recentsDelayMax)
                                    .translationXBy(-translateX2)
                                    .translationYBy(-translateY2)
                                    .alpha(1);
                        }
                    }
                }
            }
        }

        // While a query is active the root stops closing on tap, so taps on the results list do
        // not dismiss the overlay.
        if (hasQuery) {
            rootLayout.setClickable(false);
            panelLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
            PrefsUtils.putBooleanDefault("edge_has_used_keyboard", true);
            keyboardHint.setVisibility(View.GONE);

            // The full char array is passed with its own length as the query length.
            resultsAdapter.setQuery(queryChars, queryChars.length);
        }
    }

    /**
     * Shared by every pinned and recent icon: it launches the Link stored in the tag and records
     * the open. A search is recorded only when the text field holds text, so a query typed on the
     * key grid is not counted here.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View img) {
            Object tag = img.getTag();
            if (tag instanceof Link) {
                Link link = (Link)tag;
                link.launchLink();
                LinkActions.recordOpen(link);
                if (searchInput.getText().length() > 0) {
                    LinkActions.recordSearch(link);
                }
            } else {
                // Reached when a blank or removed slot is clicked, since those tags are null.
                DebugLog.logError("OverlayActivity", "ERROR: link not found in tag: tag=%s", tag);
            }
        }
    };

    /**
     * Shows the soft keyboard for the text field or hides it from this window; any exception from
     * the input method manager is logged and not thrown.
     */
    private void setKeyboardVisible(boolean visible) {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (visible) {
                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (Throwable e) {
            DebugLog.logStackTrace("OverlayActivity", e);
        }
    }

    /**
     * Each edit to the text field, except the guarded clear in refresh, rebuilds the screen with
     * the recent-icon animation requested.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            refresh(false, true);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private BroadcastReceiver linkDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Link data changes rebuild the screen without animations.
            refresh(false, false);
        }
    };
}
