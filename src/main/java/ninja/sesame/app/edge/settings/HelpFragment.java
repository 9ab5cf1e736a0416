/*
 * Shows a help page bundled as an app resource in a WebView with a transparent background and the
 * light typeface. The back key steps back through the web view's history before it is allowed to
 * leave the screen.
 */
package ninja.sesame.app.edge.settings;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.core.AppResources;
import app.util.TypefaceUtils;

import ninja.sesame.app.edge.R;

public class HelpFragment extends BaseSettingsFragment {
    public HelpFragment() { }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_frag_help, container, false);

        // points the web view at the bundled help page resource
        String helpUrl = Uri.parse("file:///android_res").buildUpon()
            .appendPath(getResources().getResourceTypeName(2131689472))
            .appendPath(getResources().getResourceEntryName(2131689472))
            .toString();

        WebView wv = (WebView) view.findViewById(R.id.settings_helpWebView);
        // A fully transparent background lets the layout behind the page show through.
        wv.setBackgroundColor(0x00000000);
        wv.loadUrl(helpUrl);

        wv.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled, so one press makes one step back in the
                // history.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    View root = getView();
                    if(root != null) {
                        // The web view is looked up again from the current root, and nothing
                        // happens if the view is already gone.
                        WebView wv = (WebView) root.findViewById(R.id.settings_helpWebView);
                        if(wv != null && wv.canGoBack()) {
                            wv.goBack();
                            return true;
                        }
                    }
                }

                // Returning false leaves the back press to the activity once the web view has no
                // history to go back to.
                return false;
            }
        });

        setTitle2(getResources().getString(R.string.app_fragName_help));
        setHomeUpEnabled(true);

        // apply the light typeface to all views
        TypefaceUtils.applyTypeface(view, AppResources.lightFont);

        return view;
    }
}
