package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.AppResources;
import ui.BaseFragment;
import ui.CalligraphyTypefaceSpan;

import ninja.sesame.app.edge.R;

/**
 * Subclasses set the title and home-up flag, typically in onCreateView; onStart applies them to the
 * settings toolbar.
 */
public abstract class BaseSettingsFragment extends BaseFragment {
    private CharSequence title = "";
    private boolean homeUpEnabled = false;

    protected void setHomeUpEnabled(boolean homeUp) {
        homeUpEnabled = homeUp;
    }

    protected void setTitle2(CharSequence title) {
        // Null becomes an empty string, so the SpannableString in onStart always gets a value.
        this.title = (title == null) ? "" : title;
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);

        Activity activity = getActivity();
        View content = activity.findViewById(android.R.id.content);
        // If the content view or toolbar is missing, the title and action bar are left untouched.
        if (content == null) return;

        Toolbar toolbar = content.findViewById(R.id.settings_toolbar);
        if (toolbar == null) return;
        SpannableString titleStr = new SpannableString(title);
        CalligraphyTypefaceSpan regularSpan = new CalligraphyTypefaceSpan(AppResources.regularFont);
        // The span covers the full title, so the whole title uses the regular font.
        titleStr.setSpan(regularSpan, 0, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(titleStr);

        Activity a = getActivity();
        if ((a instanceof AppCompatActivity)) {
            AppCompatActivity appBarActivity = (AppCompatActivity) a;
            appBarActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appBarActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(homeUpEnabled);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item goes back through the activity; every other item goes to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
