/*
 * Shows one sign-in row in the inherited list until the fragment knows the user has granted Reddit
 * access. The hasUserAuth flag is set from the "hasUserAuth" fragment argument in onCreateView, or
 * from the "reddit_auth_granted" preference in reloadLinks, which can only turn it on. The
 * anonymous adapter reads that flag through isAuthenticated. It reports one item while
 * unauthenticated and none afterwards, and its button starts RedditCtrl.openRedditAuth.
 * onCreateView installs the adapter with setAdapter only while the flag is false.
 */
package ninja.sesame.app.edge.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DebugLog;
import app.util.PrefsUtils;

import reddit.RedditCtrl;

import ninja.sesame.app.edge.R;

public class RedditSignInFragment extends LinksConfigFragment {
	public RedditSignInFragment() {
		hasUserAuth = false;
		// Built in the constructor so the adapter already exists when onCreateView decides whether
		// to install it; it reads hasUserAuth on each call rather than copying it.
		redditAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

			private class SignInViewHolder extends RecyclerView.ViewHolder {
				public Button signInButton;

				public SignInViewHolder(View v) {
					super(v);
					this.signInButton = v.findViewById(R.id.settings_config_btnAdd);
				}
			}

			@Override
			public int getItemCount() {
				// Example: hasUserAuth false gives one sign-in row; true gives zero rows.
				return !isAuthenticated(RedditSignInFragment.this) ? 1 : 0;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final SignInViewHolder signInHolder = (SignInViewHolder) holder;
				// Hides the row if authentication turned true after the item count was taken.
				if (isAuthenticated(RedditSignInFragment.this)) {
					signInHolder.itemView.setVisibility(View.GONE);
					return;
				}
				else {
					signInHolder.itemView.setVisibility(View.VISIBLE);
					signInHolder.signInButton.setText(R.string.settings_linksConfigReddit_signIn);
					signInHolder.signInButton.setOnClickListener(signInClickListener);
				}
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// viewType is the layout id returned by getItemViewType, so it is inflated
				// directly.
				final View v = LayoutInflater.from(RedditSignInFragment.this.getActivity())
					.inflate(viewType, parent, false);
				return new SignInViewHolder(v);
			}

			// The layout resource doubles as the view type.
			@Override
			public int getItemViewType(int position) {
				return R.layout.settings_item_linksconfig_add_reddit;
			}

			private View.OnClickListener signInClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SettingsActivity a = (SettingsActivity) RedditSignInFragment.this.getActivity();
					// A detached fragment has no activity, so the click is ignored; the cast
					// assumes the host is a SettingsActivity.
					if (a == null) {
						return;
					}

					// Any failure while opening the auth flow is logged instead of reaching the
					// click handler's caller.
					try {
						RedditCtrl.openRedditAuth(a);
					}
					catch (Throwable tr) {
						DebugLog.logStackTrace("LinksConfig.Reddit", tr);
					}
				}
			};
		};
	}

	private RecyclerView.Adapter<RecyclerView.ViewHolder> redditAdapter;

	private boolean hasUserAuth;
	private static boolean isAuthenticated(RedditSignInFragment fragment) {
		return fragment.hasUserAuth;
	}

	@Override
	protected void reloadLinks() {
		final String existingGrantedKey = PrefsUtils.getStringDefault("reddit_auth_granted", null);
		final boolean newHasUserAuth = existingGrantedKey != null;
		// OR-ing means a missing preference (null) never clears a flag already set to true.
		hasUserAuth = hasUserAuth || newHasUserAuth;

		super.reloadLinks();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = super.onCreateView(inflater, container, savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			// An absent key leaves the current flag untouched, so a value set by reloadLinks
			// survives.
			if (args.containsKey("hasUserAuth")) {
				hasUserAuth = args.getBoolean("hasUserAuth", false);
			}
		}

		// When authenticated, setAdapter is not called here, and the sign-in row never appears.
		if (!hasUserAuth) {
			setAdapter(redditAdapter);
		}

		return rootView;
	}

}
