/*
 * Shows every app-type link, sorted by label, as a list with one checkbox per row, where a checked
 * box means the app's active flag is off. reloadApps gathers the links from App.syncManager, sorts
 * them and hands them to AppListAdapter, which copies them and rebinds every row. Tapping a row
 * flips the active flag of the Link.AppMeta held by that row. Between onStart and onStop a
 * receiver reloads the list on each link-data update broadcast. onStop then broadcasts a request
 * to store persistent data, tagged with this fragment's name.
 */
package ninja.sesame.app.edge.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import icons.IconUris;
import app.links.LinkUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import app.util.TypefaceUtils;

public class BlacklistFragment extends BaseSettingsFragment {

    private RecyclerView recyclerView;

    /**
     * Gets the holder from the view tag set in onCreateViewHolder, flips the app's active flag and
     * shows the checkbox as its inverse; for example, active true becomes false and the box
     * becomes checked.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppViewHolder holder = (AppViewHolder) view.getTag();
            holder.app.active = !holder.app.active;
            holder.checkBox.setChecked(!holder.app.active);
        }
    };

    /**
     * Any failure during a reload is caught and only logged, so a bad update does not crash the
     * receiver.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadApps();
            } catch (Throwable e) {
                DebugLog.logStackTrace("BlacklistFrag", e);
            }
        }
    };

    /**
     * Needs recyclerView and its AppListAdapter, both set in onCreateView, which the fragment
     * lifecycle runs before onStart and onResume.
     */
    private void reloadApps() {
        List links = App.syncManager.gatherAllLinks(Link.Type.APP_META);
        Collections.sort(links, LinkUtils.labelOrder);

        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
        adapter.setApps(links);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadApps();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so update broadcasts only reach the list
        // while the fragment is started.
        App.broadcastManager.registerReceiver(dataReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        reloadApps();
        // Each start shows the list from the top again.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.broadcastManager.unregisterReceiver(dataReceiver);

        // Sent after unregistering, so this request is the last broadcast the fragment makes while
        // stopping.
        Intent intent = new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
        intent.putExtra("ninja.sesame.app.extra.DATA", "BlacklistFragment");
        App.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View layout = inflater.inflate(R.layout.settings_blacklist_frag, container, false);

        recyclerView = (RecyclerView) layout.findViewById(R.id.settings_appsRecycler);
        // reloadApps casts the adapter back to AppListAdapter, so setting an adapter of another
        // type here would make that cast fail.
        recyclerView.setAdapter(new AppListAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        {
            String title = getResources().getString(R.string.app_fragName_blacklist);
            setTitle2(title);
        }
        setHomeUpEnabled(true);

        TypefaceUtils.applyTypeface(layout, AppResources.lightFont);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The app field is reassigned on every bind, so a recycled row's click always acts on the app
     * it currently shows.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {

        public Link.AppMeta app;
        public ImageView icon;
        public TextView label;
        public CheckBox checkBox;

        public AppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.imgIcon);
            this.label = (TextView) view.findViewById(R.id.txtLabel);
            this.checkBox = (CheckBox) view.findViewById(R.id.chkSelected);
        }
    }

    private class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {

        /**
         * setApps copies the given links into this list instead of keeping the caller's list.
         */
        private List <Link.AppMeta> apps = new ArrayList<>();

        public void setApps(List <Link.AppMeta> newApps) {
            apps.clear();
            apps.addAll(newApps);
            // Rebinds every row, so checkbox states always match the current active flags after a
            // reload.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public int getItemViewType(int index) {
            // The view type is itself the row layout id, which onCreateViewHolder inflates; even
            // rows get the light layout and odd rows the dark one, so index 3 is dark.
            boolean even = (index % 2 == 0);
            return even ? R.layout.settings_blacklist_item_light : R.layout.settings_blacklist_item_dark;
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int index) {
            holder.app = apps.get(index);
            Uri iconUri = IconUris.toUri(holder.app.getIconUri());
            // The placeholder icon shows until Picasso finishes loading the app's icon.
            Picasso.get().load(iconUri).placeholder(R.drawable.ic_green_android).into(holder.icon);
            holder.label.setText(holder.app.getDisplayLabel());
            holder.checkBox.setChecked(!holder.app.active);
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(type, parent, false);
            view.setOnClickListener(itemClickListener);
            TypefaceUtils.applyTypeface(view, AppResources.lightFont);
            AppViewHolder holder = new AppViewHolder(view);
            // The tag is how the shared click listener finds this holder and its app.
            view.setTag(holder);
            return holder;
        }
    }
}
