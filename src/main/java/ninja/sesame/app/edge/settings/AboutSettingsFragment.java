/*
 * Shows the About screen. onCreateView inflates a view binding, fills the app-name text and makes
 * the privacy-policy text open a document in a viewing activity. onDestroyView drops the binding
 * and clears viewCache, so the binding is only usable between those two callbacks.
 */
package ninja.sesame.app.edge.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.DebugLog;
import app.ui.binding.AboutFragmentBinding;
import app.util.StringUtils;

import ninja.sesame.app.edge.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AboutSettingsFragment extends BaseSettingsFragment {
    private final String logTag = "About";
    private boolean loggingEnabled;
    private AboutFragmentBinding binding;

    /**
     * Throws NullPointerException instead of returning null when called before onCreateView or
     * after onDestroyView.
     */
    private AboutFragmentBinding getBinding() {
        AboutFragmentBinding binding = this.binding;
        Objects.requireNonNull(binding);
        return binding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AboutFragmentBinding.inflate(inflater, container, false);
        // The format resource receives two arguments: the app name string and a fixed version
        // string.
        getBinding().appNameText.setText(getString(R.string.settings_prefs_aboutAppName,getString(R.string.app_name),"3.7.0"));

        getBinding().txtPrivacyPolicy.setOnClickListener((View view) -> openDocument(this, view));

        setTitle2(getString(R.string.app_fragName_about));
        setHomeUpEnabled(true);
        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field keeps the fragment from holding destroyed views while it stays on the
        // back stack.
        binding = null;
        clearViewCache();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Builds a VIEW intent for a fixed document address and sets fixed launch flags. It logs the
     * intent only when loggingEnabled is set, then starts the activity from the fragment.
     */
    private static final void openDocument(AboutSettingsFragment fragment, View it) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://docs.google.com/document/d/example-document-id/edit?usp=sharing"));
        intent.setFlags(1342177280);
        if (fragment.loggingEnabled) {
            DebugLog.logTagged(fragment.logTag, "Starting " + StringUtils.intentToString(intent));
        }
        fragment.startActivity(intent);
    }
}
