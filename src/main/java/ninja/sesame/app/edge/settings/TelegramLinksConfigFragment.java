/*
 * Configures links for Telegram on top of LinksConfigFragment and adds a one-row adapter with a
 * single button. When telegramAuthorized is false the button opens SignInActivity; when it is true
 * it offers to reset authorization. telegramAuthorized is read again from TelegramUtils in
 * onCreateView and at the start of every reloadLinks, so each rebind of the button uses the
 * current state. A confirmed reset deletes the stored auth file, removes Telegram conversation
 * links, queues a static-link refresh and a Telegram sync, and broadcasts a store request and a
 * link-data update.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.background.DeepLinkController;
import app.core.App;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.telegram.SignInActivity;
import ninja.sesame.app.edge.apps.telegram.TelegramCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;
import ninja.sesame.app.edge.models.Link;
import app.util.ViewUtils;

public class TelegramLinksConfigFragment extends LinksConfigFragment {

    private boolean telegramAuthorized;

    /**
     * Always has exactly one row; its view type is the button layout id, which onCreateViewHolder
     * inflates directly.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter3 =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                class AddButtonHolder extends RecyclerView.ViewHolder {

                    public Button button;

                    public AddButtonHolder(View layout) {
                        super(layout);
                        button = (Button) layout.findViewById(R.id.settings_config_btnAdd);
                    }
                }

                @Override
                public int getItemCount() {
                    return 1;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
                    AddButtonHolder buttonHolder = (AddButtonHolder) holder;
                    // The label and action are chosen at bind time, so a change to
                    // telegramAuthorized shows up only when this row is bound again.
                    if (telegramAuthorized) {
                        buttonHolder.button.setText(R.string.settings_linksConfigTelegram_resetTelegramAuth);
                        buttonHolder.button.setOnClickListener(resetClickListener);
                    } else {
                        buttonHolder.button.setText(R.string.settings_linksConfigTelegram_addTelegramConvos);
                        buttonHolder.button.setOnClickListener(signInClickListener);
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View layout = inflater.inflate(type, parent, false);
                    return new AddButtonHolder(layout);
                }

                @Override
                public int getItemViewType(int index) {
                    return R.layout.settings_item_linksconfig_add_telegram;
                }
            };

    @Override
    protected void reloadLinks() {
        // Updated before the base reload so that any rebind it causes sees the current sign-in
        // state.
        telegramAuthorized = TelegramUtils.isSignedIn(getActivity());
        super.reloadLinks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        telegramAuthorized = TelegramUtils.isSignedIn(getActivity());
        setAdapter(adapter3);
        // The adapter and appMeta are both set before the base onCreateView runs.
        appMeta = (Link.AppMeta) App.syncManager.get("org.telegram.messenger");
        return super.onCreateView(inflater, container, state);
    }

    private View.OnClickListener signInClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failure to start the sign-in screen is caught and only logged.
                    try {
                        Context context = getActivity();
                        startActivity(new Intent(context, SignInActivity.class));
                    } catch (Throwable e) {
                        DebugLog.logStackTrace("LinksConfig.Telegram", e);
                    }
                }
            };

    private View.OnClickListener resetClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog can be cancelled, and its negative button only dismisses it.
                    Context context = getActivity();
                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.settings_linksConfigTelegram_resetConfirmTitle)
                            .setMessage(R.string.settings_linksConfigTelegram_resetConfirmMsg)
                            .setCancelable(true)
                            .setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
                            .setPositiveButton(R.string.all_resetButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    // The context is read again when the user confirms, not when
                                    // the dialog was built.
                                    Context context = getActivity();


                                // Delete auth file
                                context.deleteFile("telegram_authKey.json");

                                // Remove conversation links
                                List <Link.DeepLink> deepLinks = App.syncManager.gatherDeepLinks("org.telegram.messenger");
                                // Removes only static-intent links whose URI path has a "contact"
                                // segment plus a "dialog" or "groupChat" segment, in any position;
                                // for example, the path /contact/dialog/42 is removed but
                                // /dialog/42 is kept.
                                for (int i = 0; i < deepLinks.size(); i++) {
                                    Link.DeepLink deepLink = deepLinks.get(i);
                                    if (deepLink.getType() != Link.Type.DEEP_LINK_STATIC_INTENT) continue;
                                    Uri uri = Uri.parse(deepLink.getId());
                                    List <String> segments = uri.getPathSegments();
                                    if (!segments.contains("contact")) continue;
                                    if (!segments.contains("dialog") && !segments.contains("groupChat")) continue;
                                    App.syncManager.removeTree(deepLink.getId());
                                }

                                // Reset auth state and refresh links
                                telegramAuthorized = false;
                                // Both tasks use the serial executor, so the static-link refresh
                                // runs before the Telegram sync.
                                DeepLinkController.StaticLinkUpdateAsync async = new DeepLinkController.StaticLinkUpdateAsync("org.telegram.messenger");
                                async.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                                new TelegramCtrl.SyncTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                                // The store request is sent before the link-data update, and each
                                // broadcast carries a tag naming this screen as its source.
                                Intent intent = new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
                                intent.putExtra("ninja.sesame.app.extra.DATA", "LinksConfig.Telegram");
                                App.broadcastManager.sendBroadcast(intent);

                                intent = new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED");
                                intent.putExtra("ninja.sesame.app.extra.DATA", "LinkConfig.Telegram.resetAuth");
                                App.broadcastManager.sendBroadcast(intent);
                                }
                            }).show();
                }
            };
}
