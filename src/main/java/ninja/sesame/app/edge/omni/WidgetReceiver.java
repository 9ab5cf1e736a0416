/*
 * Redraws the app's search-bar widgets when an app-widget update broadcast arrives; any other
 * action is ignored. It checks the widget ids, builds click PendingIntents for search, settings,
 * voice command and a widget menu, and reads the look settings. From the bar style it picks the
 * size, corner shape, background drawable and layout. It then renders the tinted background and
 * icons into bitmaps on one RemoteViews and applies it to all given ids. Any failed check or
 * resource load returns before updateAppWidget, so the widgets keep their previous look.
 */
package ninja.sesame.app.edge.omni;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.edge.lookfeel.LookFeelUtils;
import app.links.BitmapUtils;
import app.util.SystemUtils;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class WidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an empty action ends the call before any work is done.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        try {
            String action = intent.getAction();
            // Only ACTION_APPWIDGET_UPDATE has a case. Any other action falls out of the switch
            // and nothing is updated.
            switch (action) {
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                    if (intent.getExtras() == null) {
                        DebugLog.logError("OmniWidgetRcvr", "action %s has no extras", action);
                        return;
                    }

                    if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                        DebugLog.logError("OmniWidgetRcvr", "action %s missing extra %s", action, AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        return;
                    }

                    // The ids arrive as an int array extra. Both null and a zero-length array fail
                    // ArrayUtils.isEmpty, so either one stops the update.
                    int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    if (ArrayUtils.isEmpty(appWidgetIds)) {
                        DebugLog.logError("OmniWidgetRcvr", "action %s has empty extra %s", action, AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        return;
                    }

                    // Intents that we'll attach to icon views
                    Intent windowRedirectIntent = new Intent(context, MainActivity.class).setAction("ninja.sesame.app.action.OPEN_SETTINGS");
                    // Each PendingIntent has its own request code, from 180 to 183, so
                    // FLAG_UPDATE_CURRENT refreshes only its own entry. Each reassignment of
                    // windowRedirectIntent builds a new Intent, so the ones already passed to
                    // getActivity are not changed.
                    PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 180, windowRedirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    windowRedirectIntent = new Intent(context, MainActivity.class).setAction("ninja.sesame.app.action.OPEN_SEARCH");
                    PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 181, windowRedirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    // The voice target is an implicit ACTION_VOICE_COMMAND intent for whichever
                    // app handles it, not one of this app's activities.
                    windowRedirectIntent = new Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent assistantPendingIntent = PendingIntent.getActivity(context, 182, windowRedirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    windowRedirectIntent = new Intent(context, WidgetMenuActivity.class).setAction("ninja.sesame.app.action.SHOW_WIDGET_MENU").addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("ninja.sesame.app.extra.DATA", "OmniWidgetRcvr");
                    PendingIntent menuPendingIntent = PendingIntent.getActivity(context, 183, windowRedirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    // Read the search bar look settings
                    String searchBarStyle = LookFeelUtils.getSearchBarStyle(context, true);
                    // The settings are read once per broadcast. The style switch below may
                    // override the three visibility flags and the intents.
                    int searchBarColor = LookFeelUtils.getSearchBarColor(context, true);
                    int iconColor = LookFeelUtils.getSearchBarIconColor(context, true);
                    int cornerRadius = LookFeelUtils.getSearchBarCornerRadius(context, true);
                    boolean settingsIconVisible = LookFeelUtils.isSettingsIconVisible(context, true);
                    boolean assistantIconVisible = LookFeelUtils.isAssistantIconVisible(context, true);
                    boolean menuIconVisible = LookFeelUtils.isDotMenuIconVisible(context, true);

                    // Size, corners, background and layout for the chosen style
                    int imageWidth;
                    int imageHeight;
                    float[] cornerRadii;
                    int imageBgId;
                    int layoutId;

                    // Every named style uses the bar height dimension. Solid, outline and clear
                    // take their width from the x of SystemUtils.getSize2, while tab uses its own
                    // width dimension.
                    switch (searchBarStyle) {
                        case "solid":
                            imageWidth = SystemUtils.getSize2(context, null).x;
                            imageHeight = context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarHeight);
                            // The eight values are four corners given as x,y radius pairs, in the
                            // order top-left, top-right, bottom-right, bottom-left. Filling all
                            // eight with cornerRadius rounds every corner equally.
                            cornerRadii = new float[8];
                            Arrays.fill(cornerRadii, cornerRadius);
                            imageBgId = R.drawable.search_widget_bg_solid;
                            layoutId = R.layout.widget_search_bar_solid;
                            break;
                        case "outline":
                            imageWidth = SystemUtils.getSize2(context, null).x;
                            imageHeight = context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarHeight);
                            cornerRadii = new float[8];
                            Arrays.fill(cornerRadii, cornerRadius);
                            imageBgId = R.drawable.search_widget_bg_stroke;
                            layoutId = R.layout.widget_search_bar_outline;
                            break;
                        case "tab":
                            imageWidth = context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarTabWidth);
                            imageHeight = context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarHeight);
                            cornerRadii = new float[8];
                            // Tab rounds only the right-hand corners. For example, a cornerRadius
                            // of 16 gives {0,0,16,16,16,16,0,0}, leaving the left edge square.
                            cornerRadii[0] = 0;
                            cornerRadii[1] = 0;
                            cornerRadii[2] = cornerRadius;
                            cornerRadii[3] = cornerRadius;
                            cornerRadii[4] = cornerRadius;
                            cornerRadii[5] = cornerRadius;
                            cornerRadii[6] = 0;
                            cornerRadii[7] = 0;

                            // Hide the assistant and menu icons in this mode; the settings icon opens search
                            assistantIconVisible = menuIconVisible = false;
                            // With both icons hidden, their intents are cleared.
                            // settingsPendingIntent becomes the search intent, so the remaining
                            // icon and the bar fire the same PendingIntent.
                            assistantPendingIntent = menuPendingIntent = null;
                            settingsPendingIntent = searchPendingIntent;

                            imageBgId = R.drawable.search_widget_bg_tab;
                            layoutId = R.layout.widget_search_bar_tab;
                            break;
                        case "clear":
                            imageWidth = SystemUtils.getSize2(context, null).x;
                            imageHeight = context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarHeight);
                            cornerRadii = new float[8];
                            Arrays.fill(cornerRadii, cornerRadius);
                            // -1 marks no background, so the drawing block below is skipped and no
                            // background bitmap is set. The bar and icons are still wired.
                            imageBgId = -1;
                            layoutId = R.layout.widget_search_bar_clear;
                            break;
                        default:
                            // Unknown style: no background, no layout, no click targets, all icons shown
                            imageWidth = -1;
                            imageHeight = -1;
                            cornerRadii = new float[8];
                            searchPendingIntent = null;
                            settingsPendingIntent = null;
                            assistantPendingIntent = null;
                            menuPendingIntent = null;
                            imageBgId = -1;
                            layoutId = -1;
                            settingsIconVisible = true;
                            assistantIconVisible = true;
                            menuIconVisible = true;
                            break;
                    }

                    // One RemoteViews is built for the chosen layout and later applied to every id
                    // in appWidgetIds.
                    RemoteViews views = new RemoteViews("ninja.sesame.app.edge", layoutId);

                    // Draw the background image unless the style has none
                    if (imageBgId != -1) {
                        Drawable background = ResourcesCompat.getDrawable(context.getResources(), imageBgId, null);
                        // The background must be a GradientDrawable to take setCornerRadii and
                        // setStroke. Any other type, or null, fails instanceof, logs and returns
                        // without updating.
                        if (!(background instanceof GradientDrawable)) {
                            DebugLog.logError("OmniWidgetRcvr", "failed to inflate background gradient drawable: id=%d, drawable=%s", imageBgId, background);
                            return;
                        }

                        // mutate() gives this drawable its own state, so the corner, stroke and
                        // tint changes are not shared with other users of the same resource.
                        background = background.mutate();
                        ((GradientDrawable) background).setCornerRadii(cornerRadii);
                        // The bounds match the bitmap made below, so the shape fills it exactly.
                        // For example, a width of 1080 and a height of 144 give a 1080x144 canvas
                        // drawn corner to corner.
                        background.setBounds(0, 0, imageWidth, imageHeight);

                        // Outline puts searchBarColor on a stroke of the stroke-width dimension
                        // and keeps the drawable's own fill. Solid and tab instead tint the whole
                        // drawable.
                        if (searchBarStyle.equals("outline")) {
                            ((GradientDrawable) background).setStroke(
                                    context.getResources().getDimensionPixelSize(R.dimen.omni_searchBarStrokeWidth),
                                    searchBarColor
                            );
                        } else {
                            background = DrawableCompat.wrap(background);
                            DrawableCompat.setTint(background, searchBarColor);
                        }

                        // ARGB_8888 keeps an alpha channel, so pixels outside the rounded shape,
                        // which are never drawn, stay transparent.
                        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(bmp);
                        background.draw(c);

                        views.setImageViewBitmap(R.id.omni_backgroundImage, bmp);
                    }
                    // The whole bar fires the search intent. In the default style this value is
                    // null.
                    views.setOnClickPendingIntent(R.id.omni_bar, searchPendingIntent);

                    // Apply search bar icons
                    if (!settingsIconVisible) {
                        // A hidden icon has its bitmap cleared as well as being set GONE, so no
                        // earlier image is left in the view.
                        views.setImageViewBitmap(R.id.imgSettingsIcon, null);
                        views.setViewVisibility(R.id.imgSettingsIcon, View.GONE);
                    } else {
                        Drawable settingsIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sesame_search_badge, null);
                        // A failed load ends the call after the background was already set on
                        // views. Nothing is applied, because updateAppWidget is never reached.
                        if (settingsIcon == null) {
                            DebugLog.logError("OmniWidgetRcvr", "failed to inflate ic_sesame_search_badge: id=%d", R.drawable.ic_sesame_search_badge);
                            return;
                        }
                        // The drawable is mutated before wrapping, so the iconColor tint stays on
                        // this instance. It is then drawn into a bitmap, since the widget receives
                        // bitmaps rather than drawables.
                        settingsIcon = DrawableCompat.wrap(settingsIcon.mutate());
                        DrawableCompat.setTint(settingsIcon, iconColor);

                        Bitmap bmp = BitmapUtils.drawableToBitmap(settingsIcon);

                        views.setViewVisibility(R.id.imgSettingsIcon, View.VISIBLE);
                        views.setImageViewBitmap(R.id.imgSettingsIcon, bmp);
                        // In tab style this is the search intent, set in the switch.
                        views.setOnClickPendingIntent(R.id.imgSettingsIcon, settingsPendingIntent);
                    }
                    // The assistant and menu icons follow the same hide-or-draw steps as settings,
                    // each with its own drawable and PendingIntent. In tab style both take the
                    // hidden branch.
                    if (!assistantIconVisible) {
                        views.setImageViewBitmap(R.id.imgAssistantIcon, null);
                        views.setViewVisibility(R.id.imgAssistantIcon, View.GONE);
                    } else {
                        Drawable assistantIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_google_assistant_white, null);
                        if (assistantIcon == null) {
                            DebugLog.logError("OmniWidgetRcvr", "failed to inflate ic_google_assistant_white: id=%d", R.drawable.ic_google_assistant_white);
                            return;
                        }
                        assistantIcon = DrawableCompat.wrap(assistantIcon.mutate());
                        DrawableCompat.setTint(assistantIcon, iconColor);

                        Bitmap bmp = BitmapUtils.drawableToBitmap(assistantIcon);

                        views.setViewVisibility(R.id.imgAssistantIcon, View.VISIBLE);
                        views.setImageViewBitmap(R.id.imgAssistantIcon, bmp);
                        views.setOnClickPendingIntent(R.id.imgAssistantIcon, assistantPendingIntent);
                    }
                    if (!menuIconVisible) {
                        views.setImageViewBitmap(R.id.imgMenuIcon, null);
                        views.setViewVisibility(R.id.imgMenuIcon, View.GONE);
                    } else {
                        Drawable menuIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_menu_dots, null);
                        if (menuIcon == null) {
                            DebugLog.logError("OmniWidgetRcvr", "failed to inflate ic_menu_dots: id=%d", R.drawable.ic_menu_dots);
                            return;
                        }
                        menuIcon = DrawableCompat.wrap(menuIcon.mutate());
                        DrawableCompat.setTint(menuIcon, iconColor);

                        Bitmap bmp = BitmapUtils.drawableToBitmap(menuIcon);

                        views.setViewVisibility(R.id.imgMenuIcon, View.VISIBLE);
                        views.setImageViewBitmap(R.id.imgMenuIcon, bmp);
                        views.setOnClickPendingIntent(R.id.imgMenuIcon, menuPendingIntent);
                    }

                    // The same views go to every id in the array and replace each widget's
                    // previous RemoteViews as a whole.
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
                    break;
                }
            }
        } catch (Throwable t) {
            // Any Throwable from the steps above, such as a resource that cannot be loaded, is
            // logged, and the widgets are left as they were.
            DebugLog.logStackTrace("OmniWidgetRcvr", t);
        }
    }
}
