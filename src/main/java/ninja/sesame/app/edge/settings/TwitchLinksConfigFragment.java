/*
 * Configures links for Twitch on top of LinksConfigFragment. Until authorized is true, it replaces
 * the adapter with one that shows a single sign-in button. authorized can be set from the
 * "hasUserAuth" argument in onCreateView. reloadLinks only ever turns authorized on, when a
 * "twitch_auth_granted" preference exists. The sign-in button starts Twitch authorization through
 * TwitchController from the hosting SettingsActivity.
 */
package ninja.sesame.app.edge.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import app.twitch.TwitchController;
import app.util.PrefsUtils;

public class TwitchLinksConfigFragment extends LinksConfigFragment {

    private boolean authorized = false;

    @Override
    protected void reloadLinks() {
        String authCode = PrefsUtils.getStringDefault("twitch_auth_granted", null);
        boolean hasUserAuth = (authCode != null);
        // Once true, the flag stays true even if the preference is later removed; for example,
        // false with a saved code becomes true and never goes back.
        authorized = (authorized || hasUserAuth);
        super.reloadLinks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = super.onCreateView(inflater, container, state);
        Bundle parentState = getArguments();
        // An explicit argument overrides the current flag in either direction, including setting
        // it back to false.
        if (parentState != null && parentState.containsKey("hasUserAuth")) {
            authorized = parentState.getBoolean("hasUserAuth", false);
        }

        // Show the sign-in button
        if (!authorized) {
            // The sign-in adapter is set only when not authorized; otherwise the base fragment's
            // adapter is kept.
            setAdapter(adapter4);
        }
        return view;
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter4 = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        class AuthButtonHolder extends RecyclerView.ViewHolder {

            public Button button;

            public AuthButtonHolder(View layout) {
                super(layout);
                button = (Button) layout.findViewById(R.id.settings_config_btnAdd);
            }
        }

        @Override
        public int getItemCount() {
            // Once authorized, the list has no rows; the GONE branch in onBindViewHolder hides the
            // button for that state too.
            return (authorized) ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            AuthButtonHolder buttonHolder = (AuthButtonHolder) holder;
            if (authorized) {
                buttonHolder.itemView.setVisibility(View.GONE);
            } else {
                buttonHolder.itemView.setVisibility(View.VISIBLE);
                buttonHolder.button.setText(R.string.settings_linksConfigTwitch_signIn);
                buttonHolder.button.setOnClickListener(authClickListener);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(type, parent, false);
            return new AuthButtonHolder(layout);
        }

        @Override
        public int getItemViewType(int index) {
            return R.layout.settings_item_linksconfig_add_twitch;
        }

        private View.OnClickListener authClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                // A detached fragment has no activity, so the click does nothing.
                if (activity == null) return;
                try {
                    // Any failure to start authorization is caught and only logged.
                    TwitchController.startAuthActivity(activity, 152);
                } catch (Throwable e) {
                    DebugLog.logStackTrace("LinksConfig.Twitch", e);
                }
            }
        };
    };
}
