/*
 * Robolectric tests of the look-and-feel screens. One follows a widget search bar style to a
 * placed widget through the APPWIDGET_UPDATE broadcast; another picks an icon pack in its dialog.
 * Others set the bar colour from a wallpaper swatch and from typed hex, pick a theme, and switch
 * between a solid and a wallpaper background. The last stores the blur radius and builds the
 * blurred wallpaper copy with its palette. That test registers WallpaperManagerShadow for its
 * wallpaper calls, and each test sets its prefs first, since screens read them on open.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.core.App;
import app.edge.lookfeel.LookFeelColorsFragment;
import app.edge.lookfeel.LookFeelMainFragment;
import app.edge.lookfeel.LookFeelOptionsFragment;
import app.edge.lookfeel.LookFeelUtils;
import app.util.ImageUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.activities.DialogLauncherActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.omni.WallpaperUpdateController;
import ninja.sesame.app.edge.omni.WidgetReceiver;

@RunWith(RobolectricTestRunner.class)
public class LookFeelTest extends ScreensTestBase {

    @Test
    public void widgetStyleReachesThePlacedWidget() {
        // Starts "solid", so choosing outline is a change both the pref and the widget must show.
        PrefsUtils.putStringDefault("widget_search_bar_style", "solid");
        AppWidgetManager awm = AppWidgetManager.getInstance(App.context);
        int widgetId = 4711;
        // Binds id 4711 to WidgetReceiver, so there is a placed widget to update; the update's id
        // list is checked for it.
        shadowOf(awm).bindAppWidgetId(widgetId, new ComponentName(App.context, WidgetReceiver.class));

        LookFeelMainFragment main = open(SettingsActivity.SCREEN_LOOK_AND_FEEL, null);
        click(main.getView().findViewById(R.id.settings_widgetLookFeel));
        // Clicking the widget row opens the options fragment, found here by its tag.
        LookFeelOptionsFragment options = (LookFeelOptionsFragment) settings.getSupportFragmentManager().findFragmentByTag(SettingsActivity.FRAG_LOOK_FEEL_OPTIONS);
        click(options.getView().findViewById(R.id.vgWidgetOutline));
        assertEquals("outline", LookFeelUtils.getSearchBarStyle(App.context, true));
        ViewGroup preview = options.getView().findViewById(R.id.vgPreviewBarContainer);
        // The preview's first child is tagged with the style it draws.
        assertEquals("outline", preview.getChildAt(0).getTag());

        // leaving the screen asks the placed widget to redraw, which it does in the new style
        settings.getSupportFragmentManager().popBackStackImmediate();
        idle();
        Intent update = null;
        // Keeps the last APPWIDGET_UPDATE among the recorded broadcasts, so the update sent on
        // leaving wins.
        for (Intent sent : shadowOf((Application) App.context).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) update = sent;
        }
        assertEquals(WidgetReceiver.class.getName(), update.getComponent().getClassName());
        assertEquals(widgetId, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // Robolectric only records the broadcast, so the receiver is run by hand to redraw the
        // widget in its new style.
        new WidgetReceiver().onReceive(App.context, update);
        assertEquals("outline", shadowOf(awm).getViewFor(widgetId).getTag());
    }

    @Test
    public void iconPackChosenInItsDialog() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "org.example.iconpack";
        ri.activityInfo.name = "org.example.iconpack.Main";
        ri.nonLocalizedLabel = "Example icons";
        // A resolve entry for the "org.adw.launcher.THEMES" intent lists the package as an icon
        // pack; the AppMeta gives it a label.
        shadowOf(App.context.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), ri);
        Link.AppMeta pack = new Link.AppMeta("org.example.iconpack");
        pack.displayLabel = "Example icons";
        App.syncManager.put(pack);
        // Cleared so the chosen pack is the only way the pref can name org.example.iconpack.
        PrefsUtils.putStringDefault("selected_icon_pack", "");

        LookFeelMainFragment main = open(SettingsActivity.SCREEN_LOOK_AND_FEEL, null);
        click(main.getView().findViewById(R.id.settings_iconPack));
        Intent dialogIntent = shadowOf(settings).getNextStartedActivity();
        // The dialog activity is built from its recorded intent, as in a launch.
        DialogLauncherActivity dialog = Robolectric.buildActivity(DialogLauncherActivity.class, dialogIntent).setup().get();
        ListView packs = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Two entries, with the example pack at index 1.
        assertEquals(2, packs.getCount());
        shadowOf(packs).performItemClick(1);
        idle();
        assertEquals("org.example.iconpack", PrefsUtils.getStringDefault("selected_icon_pack", null));
        assertTrue(dialog.isFinishing());
        SettingsItemView row = main.getView().findViewById(R.id.settings_iconPack);
        // After the choice the row's details show the pack's label.
        assertEquals("Example icons", row.getDetails().toString());
    }

    @Test
    public void hexEntryAndWallpaperSwatchesSetTheBarColour() {
        // Alpha 0x80 on white; a swatch keeps this alpha and takes its RGB, so vibrant 0xFF112233
        // gives 0x80112233.
        LookFeelUtils.setSearchBarColor(App.context, false, 0x80FFFFFF);
        // The int 0xFF112233 is written into the JSON as the decimal -15654349. The palette has
        // this one entry, so the second swatch has no colour.
        PrefsUtils.putStringDefault("omni_wallpaper_palette", "{\"vibrant\":" + 0xFF112233 + "}");
        Bundle args = new Bundle();
        args.putBoolean("isWidget", false);
        args.putBoolean("isIconColor", false);
        LookFeelColorsFragment colors = open(SettingsActivity.FRAG_COLOR_PICKER, args);
        View root = colors.getView();

        // a wallpaper swatch takes its RGB and keeps the transparency; an empty one only says so
        click(root.findViewById(R.id.vgWallpaperColor0));
        assertEquals(0x80112233, LookFeelUtils.getSearchBarColor(App.context, false));
        click(root.findViewById(R.id.vgWallpaperColor1));
        assertEquals(App.context.getString(R.string.lookFeel_colors_wallpaperColorsUnavailToast), ShadowToast.getTextOfLatestToast());
        assertEquals(0x80112233, LookFeelUtils.getSearchBarColor(App.context, false));

        // typed hex is applied as typed, without the '#' too; text that is no colour changes nothing
        click(root.findViewById(R.id.edHexColor));
        AlertDialog hex = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) hex.findViewById(R.id.edHexColor)).setText("FF3366CC");
        click(hex.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0xFF3366CC, LookFeelUtils.getSearchBarColor(App.context, false));
        click(root.findViewById(R.id.edHexColor));
        hex = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) hex.findViewById(R.id.edHexColor)).setText("#12345G");
        click(hex.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0xFF3366CC, LookFeelUtils.getSearchBarColor(App.context, false));
    }

    @Test
    @Config(shadows = WallpaperManagerShadow.class)
    public void themeAndBackground() throws Exception {
        // a wallpaper of two colours, red on the left and blue on the right
        Bitmap wallpaper = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(wallpaper).drawRect(new Rect(512, 0, 1024, 512), blue);
        WallpaperManager.getInstance(App.context).setBitmap(wallpaper);
        // Emptied so the non-zero vibrantLight at the end shows a palette freshly worked out from
        // the wallpaper.
        PrefsUtils.putStringDefault("omni_wallpaper_palette", "{}");

        Bundle args = new Bundle();
        args.putBoolean("isWidget", false);
        LookFeelOptionsFragment options = open(SettingsActivity.FRAG_LOOK_FEEL_OPTIONS, args);
        click(options.getView().findViewById(R.id.itmThemesLabel));
        // Item 3 is the Material dark theme, which also sets the bar colour to 0xFF212121.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        assertEquals(0xFF212121, LookFeelUtils.getSearchBarColor(App.context, false));
        assertEquals("Material dark", LookFeelUtils.getThemeLabel(App.context, false));

        // Starts on the wallpaper, so the click on the solid option is a change.
        LookFeelUtils.setOmniBackgroundUseWallpaper(App.context, true);
        click(options.getView().findViewById(R.id.txtBackgroundLabel));
        View bg = settings.getSupportFragmentManager().findFragmentByTag(SettingsActivity.FRAG_BACKGROUND).getView();
        assertNotNull(bg);
        click(bg.findViewById(R.id.vgSolidColorBackground));
        assertFalse(LookFeelUtils.isWallpaperBackgroundUsed(App.context));
        assertEquals(View.VISIBLE, bg.findViewById(R.id.vgSolidColorOptions).getVisibility());
        assertEquals(View.GONE, bg.findViewById(R.id.vgWallpaperOptions).getVisibility());

        // back to the wallpaper: the blur radius is stored when the slider is let go
        click(bg.findViewById(R.id.vgWallpaperBackground));
        assertTrue(LookFeelUtils.isWallpaperBackgroundUsed(App.context));
        SeekBar blur = bg.findViewById(R.id.seekBlur);
        // The stored radius is progress / 100, so 1250 gives 12.5. Before the slider is released
        // the stored value still reads 25.
        blur.setProgress(1250);
        assertEquals(25f, LookFeelUtils.getBlurRadius(App.context), 0.001f);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        assertEquals(12.5f, LookFeelUtils.getBlurRadius(App.context), 0.001f);

        // at 2x the blurred copy's longest side is 256 px; across the middle the colours mix
        click(bg.findViewById(R.id.itmBlurMulti));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Waits for the background work that blurs the wallpaper and stores the copy and its
        // palette.
        StartSyncs.await();
        Bitmap blurred = ImageUtils.loadCachedBitmap(App.context, WallpaperUpdateController.BLURRED_WALLPAPER);
        assertEquals(256, blurred.getWidth());
        // 1024 by 512 scaled to a longest side of 256 keeps the 2:1 shape: 256 by 128.
        assertEquals(128, blurred.getHeight());
        // The centre pixel of the copy, where the red half meets the blue half, so the blur gives
        // it both colours.
        int middle = blurred.getPixel(128, 64);
        assertTrue(Color.red(middle) > 50 && Color.blue(middle) > 50);
        assertTrue(new org.json.JSONObject(PrefsUtils.getStringDefault("omni_wallpaper_palette", "{}")).getInt("vibrantLight") != 0);
    }
}
