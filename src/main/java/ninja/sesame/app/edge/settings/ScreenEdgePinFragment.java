/*
 * Settings screen where the user pins apps to a 4 by 5 grid: apps are dragged from a scrolling
 * list onto grid cells, pins are dragged between cells, or onto a removal overlay to unpin them.
 * Touch listeners start platform drag-and-drop with the Link as local state; drag listeners on the
 * cells and overlay update the shared cells array and write the whole grid as JSON to the
 * "edge_pinned_apps" preference on each drop. The grid is refilled from that preference in
 * onResume, and the app list is rebuilt from a local broadcast received between onStart and
 * onStop. onCreateView must run before any of this, since it fills cells and the view fields every
 * listener uses.
 */
package ninja.sesame.app.edge.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import icons.IconUris;
import app.core.App;
import app.core.AppConstants;
import app.core.AppResources;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;
import app.links.LinkUtils;
import app.util.PrefsUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

public class ScreenEdgePinFragment extends BaseSettingsFragment {

    private static final String logTag = "ScreenEdgePinFrag";

    /**
     * Position tag "row,col" of the cell a pin was lifted from, set by cellTouchListener so the
     * overlay listener can put the pin back when the drag ends without an accepted drop.
     */
    private String draggedTag = null;
    private RecyclerView appsRecycler = null;
    private ImageView dummyImage = null;
    private ViewGroup removalOverlay = null;
    /**
     * Indexed [row][col] and filled in onCreateView from tagged ImageViews in the grid layout;
     * serializeCells reads every slot, so each one must have a matching view.
     */
    private PinCell[][] cells = new PinCell[4][5];
    /**
     * Tells a scroll from a drag. For the first 100 ms after a press, moves only record the
     * largest distance travelled; the first move after that starts a drag whatever the distance.
     * Example: press at t=0, move at t=150 ms starts a drag even if the finger barely moved.
     */
    private View.OnTouchListener appTouchListener = new View.OnTouchListener() {
        private long downTime = -1;
        private float downX;
        private float downY;
        private float maxMove;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    downX = e.getRawX();
                    downY = e.getRawY();
                    maxMove = 0;
                    dragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        return true;
                    }

                    long now = System.currentTimeMillis();
                    // Example: a 3 px move at t=50 ms with a touch slop of 8 returns false; a 10
                    // px move returns true.
                    if (now - downTime <= 100) {
                        float x1 = e.getRawX();
                        float y1 = e.getRawY();
                        float moveDist = (float)Math.hypot(x1 - downX, y1 - downY);
                        maxMove = Math.max(moveDist, maxMove);
                        // dragging is false whenever this line runs, because a true value returned
                        // earlier, so only maxMove decides the result.
                        return dragging || maxMove >= AppConstants.touchSlop;
                    }

                    // The tag is the AppViewHolder set in onCreateViewHolder, and holder.app is
                    // the app most recently bound to this row.
                    AppViewHolder holder = (AppViewHolder)v.getTag();
                    dummyImage.setImageURI(holder.app.getIconUri());
                    // The AppComponent is passed as local state; the drop listeners read it back
                    // and cast it to Link.
                    v.startDrag(null, new View.DragShadowBuilder(dummyImage), holder.app, 0);
                    dragging = true;
                    dummyImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    return true;
            }

            return true;
        }
    };
    /**
     * A move on an occupied cell lifts its pin: the cell is emptied at once, the removal overlay
     * appears, and a drag carrying the Link begins. A move on an empty cell returns false and
     * starts nothing.
     */
    private View.OnTouchListener cellTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;

                case MotionEvent.ACTION_MOVE:
                    PinCell cell = cellForView(v);
                    if (cell.link == null) {
                        return false;
                    }

                    // The overlay listener is attached only for drags that begin on a cell, and it
                    // is detached again at ACTION_DRAG_ENDED.
                    removalOverlay.setVisibility(View.VISIBLE);
                    removalOverlay.setOnDragListener(overlayDragListener);
                    draggedTag = (String)v.getTag();
                    // The removal changes memory only; preferences are written only when a drop
                    // happens.
                    Link link = removeLink(cell);
                    dummyImage.setImageURI(link.getIconUri());
                    v.startDrag(null, new View.DragShadowBuilder(dummyImage), link, 0);
                    return true;
            }

            return false;
        }
    };
    /**
     * Returns true for every event, including ACTION_DRAG_STARTED, so the overlay keeps receiving
     * events for the whole drag.
     */
    private View.OnDragListener overlayDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;

                case DragEvent.ACTION_DROP:
                    // The pin was already taken out of cells when it was lifted, so saving the
                    // grid here stores the removal.
                    String cellsJson = serializeCells(cells);
                    PrefsUtils.putStringDefault("edge_pinned_apps", cellsJson);
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Hide the overlay
                    removalOverlay.setVisibility(View.GONE);
                    removalOverlay.setOnDragListener(null);

                    // If we dropped the pin in the wrong place,
                    // re-insert it back where it was taken from.
                    if (e.getResult() == false) {
                        // When no listener accepted the drop, the pin goes back into its original
                        // cell. No save is needed, because the stored grid still contains it;
                        // draggedTag is cleared only on this path.
                        int[] pos = parsePosition(draggedTag);
                        PinCell cell = cells[pos[0]][pos[1]];
                        Link link = (Link)e.getLocalState();
                        loadIcon(link, cell);
                        draggedTag = null;
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Shows hover feedback: the cell grows to 1.33 times its size on enter and shrinks back on
     * exit. On a drop, the dropped link is written into the cell and the grid is saved. Dropping
     * onto an occupied cell overwrites its link, so the earlier pin is no longer in the grid.
     */
    private View.OnDragListener cellDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent e) {
            PinCell cell = cellForView(v);
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    // The hover drawable is set as the image (foreground), while pin icons are set
                    // as the background, so hover does not replace the icon.
                    cell.icon.setImageResource(R.drawable.pin_cell_hover);
                    cell.icon.animate().scaleX(1.33f).scaleY(1.33f).setDuration(200)
                        .setInterpolator(new OvershootInterpolator()).start();
                    cell.icon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    cell.icon.setImageResource(android.R.color.transparent);
                    cell.icon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400)
                        .setInterpolator(new OvershootInterpolator()).start();
                    break;

                case DragEvent.ACTION_DROP:
                    // The scale is reset at once and the running animation is cancelled, because
                    // the new icon is shown right away.
                    cell.icon.setImageResource(android.R.color.transparent);
                    cell.icon.setScaleX(1.0f);
                    cell.icon.setScaleY(1.0f);
                    cell.icon.animate().cancel();

                    Link link = (Link) e.getLocalState();
                    loadIcon(link, cell);

                    // Save to prefs
                    String serialized = serializeCells(cells);
                    PrefsUtils.putStringDefault("edge_pinned_apps", serialized);
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    break;
            }
            return true;
        }
    };

    /**
     * Tries to decode the icon directly through the content resolver; if that decodes to null,
     * Picasso fetches it on a background thread and the background is set in onPostExecute, where
     * a failed fetch sets it to null. cell.link is assigned even when loading throws, so the pin
     * still counts as placed and is serialized.
     */
    @SuppressLint("StaticFieldLeak")
    private static void loadIcon(final Link link, final PinCell cell) {
        try {
            Drawable iconDrawable = Drawable.createFromStream(
                    App.context.getContentResolver().openInputStream(link.getIconUri()), null);
            if (iconDrawable != null) {
                cell.icon.setBackground(iconDrawable);

            } else {
                final AsyncTask<Void, Void, Drawable> downloadTask = new AsyncTask<Void, Void, Drawable>() {
                    @Override
                    protected Drawable doInBackground(Void... places) {
                        try {
                            Uri iconUri = IconUris.toUri(link.getIconUri());
                            // Picasso's get() blocks until the bitmap loads, which is why it runs
                            // in doInBackground.
                            Bitmap bitmap = Picasso.get().load(iconUri).get();
                            return new BitmapDrawable(Resources.getSystem(), bitmap);
                        } catch (Throwable e) {
                            DebugLog.logStackTrace(logTag, e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Drawable result) {
                        cell.icon.setBackground(result);
                    }
                };
                downloadTask.execute();
            }

        } catch (Throwable e) {
            DebugLog.logError(logTag, "ERROR: failed to get icon drawable for app '%s' (iconUri=%s)",
                link.getDisplayLabel(), link.getIconUri());
            DebugLog.logStackTrace(logTag, e);
        }

        cell.link = link;
    }

    /**
     * Shows the empty-cell drawable, clears the cell and returns the link it held, which is null
     * for an empty cell; callers check occupancy first.
     */
    private static Link removeLink(PinCell cell) {
        cell.icon.setBackgroundResource(R.drawable.pin_cell_empty);
        Link link = cell.link;
        cell.link = null;
        return link;
    }

    /**
     * Relies on the view's tag being a "row,col" String, as set in the layout.
     */
    private PinCell cellForView(View v) {
        String tag = (String) v.getTag();
        final int[] pos = parsePosition(tag);
        return cells[pos[0]][pos[1]];
    }

    /**
     * Example: "2,3" gives {2, 3}. Parts are not trimmed, so a tag like "2, 3" makes parseInt
     * throw.
     */
    private int[] parsePosition(String tag) {
        String[] split = tag.split(",");
        return new int[] { Integer.parseInt(split[0]), Integer.parseInt(split[1]) };
    }

    /**
     * Writes only occupied cells, in row-major order, each as an object with row, col and the link
     * id. Example: a single pin at row 1, col 4 gives an array with one object holding 1, 4 and
     * that link's id.
     */
    private static String serializeCells(PinCell[][] cells) {
        JsonArray pins = new JsonArray();
        for (int r = 0; r < cells.length; r++) {
            PinCell[] row = cells[r];
            for (int c = 0; c < row.length; c++) {
                PinCell cell = row[c];
                if (cell.link != null) {
                    JsonObject pin = new JsonObject();
                    pin.addProperty("row", r);
                    pin.addProperty("col", c);
                    pin.addProperty("id", cell.link.getId());
                    pins.add(pin);
                }
            }
        }
        return JsonFormatter.gson.toJson(pins);
    }

    /**
     * Reads the stored pins (defaulting to an empty array) and loads each into its cell. Ids that
     * syncManager no longer returns are skipped, and cells not named in the JSON are left as they
     * are.
     */
    private void loadPinnedApps() {
        String pinnedAppsJson = PrefsUtils.getStringDefault("edge_pinned_apps", "[]");
        JsonArray pins = JsonParser.parseString(pinnedAppsJson).getAsJsonArray();
        for (int i = 0; i < pins.size(); i++) {
            JsonObject pin = pins.get(i).getAsJsonObject();
            int row = pin.get("row").getAsInt();
            int col = pin.get("col").getAsInt();
            String linkId = pin.get("id").getAsString();
            Link link = App.syncManager.get(linkId);
            if (link != null) {
                PinCell cell = cells[row][col];
                loadIcon(link, cell);
            }
        }
    }

    /**
     * Rebuilds the available-apps list with the same label sort as onCreateView; any failure is
     * logged rather than thrown from the receiver.
     */
    private BroadcastReceiver linkUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try {
                List<Link.AppComponent> apps = App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT);
                Collections.sort(apps, LinkUtils.labelOrder);
                AvailableAppsAdapter adapter = (AvailableAppsAdapter) appsRecycler.getAdapter();
                adapter.setApps(apps);
            } catch (Throwable t) {
                DebugLog.logStackTrace(logTag, t);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so pins saved elsewhere appear again when the screen returns.
        loadPinnedApps();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so list updates arrive only while the
        // fragment is started.
        App.broadcastManager.registerReceiver(linkUpdateReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        appsRecycler.getLayoutManager().scrollToPosition(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.broadcastManager.unregisterReceiver(linkUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_frag_screen_edge_pin, parent, false);

        // Init available apps list
        appsRecycler = (RecyclerView) view.findViewById(R.id.pin_availableAppsRecycler);
        List<Link.AppComponent> apps = App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT);
        Collections.sort(apps, LinkUtils.labelOrder);
        appsRecycler.setAdapter(new AvailableAppsAdapter(apps));
        // The available apps are laid out in a grid of 5 columns.
        appsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 5));

        // Removal overlay
        removalOverlay = (ViewGroup) view.findViewById(R.id.pin_removalOverlay);

        // Dummy image for use with shadow builder
        dummyImage = (ImageView) view.findViewById(R.id.pin_dummyImage);

        // Init pinned apps grid
        ViewGroup appGrid = (ViewGroup) view.findViewById(R.id.pin_appGrid);
        // Each ImageView with a String tag becomes a cell at the position its tag gives; views
        // without such a tag are skipped.
        ViewUtils.visitViews(appGrid, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View v) {
                if (v instanceof ImageView && v.getTag() instanceof String) {
                    PinCell cell = new PinCell();
                    cell.icon = (ImageView) v;
                    cell.icon.setOnTouchListener(cellTouchListener);
                    cell.icon.setOnDragListener(cellDragListener);
                    final String tag = (String) v.getTag();
                    final int[] pos = parsePosition(tag);
                    cells[pos[0]][pos[1]] = cell;
                }
            }
        });

        // ActionBar
        setTitle2(getResources().getString(R.string.app_fragName_edgePin));
        setHomeUpEnabled(true);

        // Init fonts and we're done
        TypefaceUtils.applyTypeface(view, AppResources.regularFont);
        TypefaceUtils.applyTypeface(view.findViewById(R.id.pin_txtDragApps), AppResources.boldFont);
        return view;
    }

    /**
     * Pairs a grid view with its pinned link; a null link means the cell is empty.
     */
    private static class PinCell {
        public ImageView icon = null;
        public Link link = null;
    }

    // Adapter for the apps available for pinning
    private class AvailableAppsAdapter extends RecyclerView.Adapter<AppViewHolder> {

        /**
         * setApps clears this list and copies the given elements into it, so the caller's list is
         * not kept.
         */
        private List<Link.AppComponent> apps = Collections.synchronizedList(new ArrayList<Link.AppComponent>());

        public AvailableAppsAdapter(List<Link.AppComponent> apps_) {
            setApps(apps_);
        }

        public void setApps(List<Link.AppComponent> apps_) {
            apps.clear();
            apps.addAll(apps_);
            notifyDataSetChanged();
        }

        // Returns the number of items
        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            final Link.AppComponent app = apps.get(position);
            holder.app = app;
            Uri iconUri = IconUris.toUri(app.getIconUri());
            Picasso.get().load(iconUri).placeholder(R.drawable.ic_green_android).into(holder.icon);
            holder.name.setText(holder.app.getDisplayLabel());
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
            // The view type is the layout resource returned by getItemViewType, so it can be
            // inflated directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            view.setOnTouchListener(appTouchListener);
            TypefaceUtils.applyTypeface(view, AppResources.lightItalicFont);

            AppViewHolder holder = new AppViewHolder(view);
            // Tagged with the holder so appTouchListener can find which app the touched row shows.
            view.setTag(holder);
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.settings_li_pin_avail_app;
        }
    }

    /**
     * app is reassigned on each bind, because recycled views are reused for other positions.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        public Link.AppComponent app;
        public ImageView icon;
        public TextView name;

        public AppViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.imgIcon);
            name = (TextView) view.findViewById(R.id.txtName);
        }
    }
}
