/*
 * Stores the look-and-feel settings for the search bar and its background in preferences, and
 * turns those settings back into views. Most getters and setters take an isWidget flag. The flag
 * picks between a "widget_" key and an "omni_" key, each with its own default; the background
 * colour, wallpaper use and blur values have only "omni_" keys. inflatePreviewSearchBar reads the
 * settings back to build a preview bar. applyWallpaperColorSwatches paints swatches from the
 * ColorScheme that loadWallpaperPalette parses from a stored JSON string, and applySearchBarTheme
 * writes a preset's colours before its name. The view-building and palette methods catch any
 * Throwable and log it rather than pass it on.
 */
package app.edge.lookfeel;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.omni.WallpaperUpdateController;
import ninja.sesame.app.edge.omni.WidgetReceiver;
import ninja.sesame.app.edge.settings.SettingsDefaults;

import org.json.JSONObject;

import app.core.DebugLog;
import app.util.ColorUtils;
import app.util.ImageUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

/**
 * Holds only static methods. Each setter writes the same preference key its matching getter reads,
 * and the getter's default applies until that key is first written.
 */
public class LookFeelUtils {

    /**
     * Read back by getBackgroundColor, which falls back to SettingsDefaults.defaultEdgeColor. The
     * preview shows this colour only when the wallpaper background is off.
     */
    public static void setOmniBackgroundColor(Context context, int color) {
        PrefsUtils.putInt2(context, "omni_background_color", color);
    }

    /**
     * When true, inflatePreviewSearchBar shows the cached blurred wallpaper and ignores the
     * background colour. The getter defaults to true.
     */
    public static void setOmniBackgroundUseWallpaper(Context context, boolean useWallpaper) {
        PrefsUtils.putBoolean2(context, "omni_background_use_wallpaper", useWallpaper);
    }

    /**
     * Stores only the name. applySearchBarTheme calls this last, after writing the colours.
     */
    public static void setSearchBarTheme(Context context, boolean isWidget, String themeName) {
        if (isWidget) {
            PrefsUtils.putString2(context, "widget_search_bar_theme", themeName);
        } else {
            PrefsUtils.putString2(context, "omni_search_bar_theme", themeName);
        }
    }

    /**
     * Fills eight wallpaper swatch views from a ColorScheme. Entry i of the colour array goes to
     * the container with id vgWallpaperColor i, so both arrays must keep the same order and hold
     * eight items for the fixed loop. currentColor decides which swatch shows the check mark.
     */
    public static void applyWallpaperColorSwatches(
        Context context, ViewGroup viewContainer, ColorScheme colorScheme, int currentColor,
        View.OnClickListener swatchColorClickListener, View.OnClickListener noColorClickListener
    ) {
        try {
            final int[] colors = new int[]{
                colorScheme.vibrant, colorScheme.vibrantDark, colorScheme.vibrantLight, colorScheme.muted, colorScheme.mutedDark, colorScheme.mutedLight, colorScheme.invertedVibrant, colorScheme.invertedMuted,
            };
            final ViewGroup[] swatchContainers = new ViewGroup[]{
                viewContainer.findViewById(R.id.vgWallpaperColor0), viewContainer.findViewById(R.id.vgWallpaperColor1),
                viewContainer.findViewById(R.id.vgWallpaperColor2), viewContainer.findViewById(R.id.vgWallpaperColor3),
                viewContainer.findViewById(R.id.vgWallpaperColor4), viewContainer.findViewById(R.id.vgWallpaperColor5),
                viewContainer.findViewById(R.id.vgWallpaperColor6), viewContainer.findViewById(R.id.vgWallpaperColor7),
            };
            // Used as the icon tint where the swatch behind the icon is pure white or empty.
            final int whiteTintColor = context.getResources().getColor(R.color.omni_iconTintColor);
            for (int i = 0; i < 8; i++) {
                final int colorX = colors[i];
                final ViewGroup swatchContainer = swatchContainers[i];
                final ImageView imgIcon = swatchContainer.findViewById(R.id.imgIcon);
                // a zero color marks an empty swatch
                if (colorX != 0) {
                    swatchContainer.setOnClickListener(swatchColorClickListener);
                    // The tag carries the colour as text for the click listener: 0xFF3366CC
                    // becomes "#ff3366cc", since toHexString writes lowercase digits and drops
                    // leading zeros.
                    swatchContainer.setTag("#" + Integer.toHexString(colorX));
                    ViewCompat.setBackgroundTintList(imgIcon, ColorStateList.valueOf(colorX));
                    // Resource 0 clears the icon, so only the swatch that ColorUtils.isSameColor
                    // matches to currentColor keeps a check mark. This also resets views left from
                    // an earlier call.
                    imgIcon.setImageResource(ColorUtils.isSameColor(currentColor, colorX) ? R.drawable.ic_check_in_circle : 0);
                    // Only an opaque white swatch gets the icon tint. Every other swatch clears
                    // its tint, which also undoes a tint left by a previous call.
                    if (colorX == 0xFFFFFFFF) {
                        ImageViewCompat.setImageTintList(imgIcon, ColorStateList.valueOf(whiteTintColor));
                    } else {
                        ImageViewCompat.setImageTintList(imgIcon, null);
                    }
                } else {
                    // An empty swatch gets the "no colour" listener, a block icon and a
                    // transparent background tint. No tag is set for it here.
                    swatchContainer.setOnClickListener(noColorClickListener);
                    imgIcon.setImageResource(R.drawable.ic_block);
                    ImageViewCompat.setImageTintList(imgIcon, ColorStateList.valueOf(whiteTintColor));
                    ViewCompat.setBackgroundTintList(imgIcon, ColorStateList.valueOf(0x00000000));
                }
            }
        } catch (Throwable error) {
            // Any failure, such as a missing swatch view, stops the loop here. Swatches already
            // updated keep their new state.
            DebugLog.logStackTrace("LookFeelUtils", error);
        }
    }

    /**
     * Builds a preview of the current search bar inside viewParent from the stored settings. The
     * background comes first. Then a bar is inflated for the stored style and given its colour,
     * corner radius and icon settings, and it replaces whatever the preview container held.
     */
    public static void inflatePreviewSearchBar(Context context, ViewGroup viewParent, boolean isWidget) {
        System.nanoTime();
        try {
            final ImageView imgPreviewBg = viewParent.findViewById(R.id.imgPreviewBg);
            final View vPreviewColor = viewParent.findViewById(R.id.vPreviewColor);
            final boolean isUsingWallpaper = LookFeelUtils.isWallpaperBackgroundUsed(context);
            if (isUsingWallpaper) {
                // Wallpaper mode shows the cached blurred image and makes the colour overlay fully
                // transparent, so the background colour setting has no visible effect.
                Bitmap wallpaperBitmap = ImageUtils.loadCachedBitmap(context, "blurredWallpaper.png");
                if (imgPreviewBg != null) {
                    imgPreviewBg.setImageBitmap(wallpaperBitmap);
                }
                vPreviewColor.setBackgroundColor(0);
            } else {
                final int backgroundColor = LookFeelUtils.getBackgroundColor(context);
                // a translucent background color lets the wallpaper show through
                if (Color.alpha(backgroundColor) != 255) {
                    // For 0x80000000 the alpha is 128, so the raw wallpaper is loaded under a
                    // half-transparent black overlay. For an opaque colour the load is skipped,
                    // and any image the view already held stays behind the overlay.
                    imgPreviewBg.setImageBitmap(WallpaperUpdateController.loadWallpaperBitmap(context));
                }
                vPreviewColor.setBackgroundColor(backgroundColor);
            }

            final ViewGroup vgPreviewBarContainer = viewParent.findViewById(R.id.vgPreviewBarContainer);
            // For the in-app bar (isWidget false) the style is always "solid", so only widgets
            // reach the other cases.
            final String barStyle = LookFeelUtils.getSearchBarStyle(context, isWidget);
            final int barColor = LookFeelUtils.getSearchBarColor(context, isWidget);
            final int barIconColor = LookFeelUtils.getSearchBarIconColor(context, isWidget);
            final int barCornerRadius = LookFeelUtils.getSearchBarCornerRadius(context, isWidget);
            final boolean isSettingsIconVisible = LookFeelUtils.isSettingsIconVisible(context, isWidget);
            final boolean isAssistantIconVisible = LookFeelUtils.isAssistantIconVisible(context, isWidget);
            final boolean isDotMenuIconVisible = LookFeelUtils.isDotMenuIconVisible(context, isWidget);
            RelativeLayout rlBarContainer = null;
            // A style outside the four cases leaves rlBarContainer null, and the preview keeps its
            // previous bar.
            switch (barStyle) {
                case "solid": {
                    // Inflated without attaching, so the bar can be configured first and then
                    // moved into vgPreviewBarContainer at the end.
                    rlBarContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_search_bar_solid, viewParent, false);
                    final ImageView barBgImage = rlBarContainer.findViewById(R.id.omni_backgroundImage);
                    ImageViewCompat.setImageTintList(barBgImage, ColorStateList.valueOf(barColor));
                    // The eight values are four corners given as x/y radius pairs in the order
                    // top-left, top-right, bottom-right, bottom-left. A radius of 12 rounds every
                    // corner by 12 on both axes.
                    float[] radii = new float[]{
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius
                    };
                    // mutate() gives this view its own drawable state, so new radii do not change
                    // other drawables loaded from the same resource. The casts require the
                    // layout's image to be a GradientDrawable.
                    final GradientDrawable oValue = (GradientDrawable) ((GradientDrawable) barBgImage.getDrawable()).mutate();
                    oValue.setCornerRadii(radii);
                    barBgImage.setImageDrawable(oValue);
                    break;
                }

                case "tab": {
                    rlBarContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_search_bar_tab, viewParent, false);
                    final ImageView barBgImage = rlBarContainer.findViewById(R.id.omni_backgroundImage);
                    ImageViewCompat.setImageTintList(barBgImage, ColorStateList.valueOf(barColor));
                    // only the right-hand corners are rounded
                    float[] radii = new float[]{
                        0, 0,
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius,
                        0, 0
                    };
                    final GradientDrawable oValue = (GradientDrawable) ((GradientDrawable) barBgImage.getDrawable()).mutate();
                    oValue.setCornerRadii(radii);
                    barBgImage.setImageDrawable(oValue);
                    break;
                }

                case "clear": {
                    // The clear style is used as inflated, with no bar colour or corner radius
                    // applied. Only the icon settings below touch it.
                    rlBarContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_search_bar_clear, viewParent, false);
                    break;
                }

                case "outline": {
                    rlBarContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_search_bar_outline, viewParent, false);
                    final ImageView barBgImage = rlBarContainer.findViewById(R.id.omni_backgroundImage);
                    // The outline image is left untinted. The bar colour goes on a stroke one dp
                    // wide, rounded to whole pixels.
                    final GradientDrawable oValue = (GradientDrawable) ((GradientDrawable) barBgImage.getDrawable()).mutate();
                    oValue.setStroke(Math.round(SystemUtils.dpToPx(1.0F)), barColor);
                    float[] radii = new float[]{
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius,
                        barCornerRadius, barCornerRadius
                    };
                    oValue.setCornerRadii(radii);
                    barBgImage.setImageDrawable(oValue);
                    break;
                }
            }

            if (rlBarContainer != null) {
                // All three icons share the icon colour as their tint. GONE is used rather than
                // INVISIBLE, so a hidden icon takes no space.
                final ImageView imgSettingsIcon = rlBarContainer.findViewById(R.id.imgSettingsIcon);
                imgSettingsIcon.setVisibility(isSettingsIconVisible ? View.VISIBLE : View.GONE);
                ImageViewCompat.setImageTintList(imgSettingsIcon, ColorStateList.valueOf(barIconColor));

                final ImageView imgAssistantIcon = rlBarContainer.findViewById(R.id.imgAssistantIcon);
                imgAssistantIcon.setVisibility(isAssistantIconVisible ? View.VISIBLE : View.GONE);
                ImageViewCompat.setImageTintList(imgAssistantIcon, ColorStateList.valueOf(barIconColor));

                final ImageView imgMenuIcon = rlBarContainer.findViewById(R.id.imgMenuIcon);
                imgMenuIcon.setVisibility(isDotMenuIconVisible ? View.VISIBLE : View.GONE);
                ImageViewCompat.setImageTintList(imgMenuIcon, ColorStateList.valueOf(barIconColor));

                // Removing first keeps exactly one bar in the container across repeated calls.
                vgPreviewBarContainer.removeAllViews();
                vgPreviewBarContainer.addView(rlBarContainer);
            }
        } catch (Throwable error) {
            DebugLog.logStackTrace("LookFeelUtils", error);
        }
        System.nanoTime();
    }

    /**
     * Builds but does not send an ACTION_APPWIDGET_UPDATE broadcast aimed at WidgetReceiver. It
     * carries the ids of every placed instance of that widget, so once the caller sends it, all of
     * those instances update.
     */
    public static Intent createWidgetUpdateIntent(Context context) {
        final int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetReceiver.class));
        final Intent intent = new Intent(context, WidgetReceiver.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }

    public static int getSearchBarColor(Context context, boolean isWidget) {
        // Both surfaces default to an opaque white bar.
        return isWidget ? PrefsUtils.getInt2(context, "widget_search_bar_color", 0xFFFFFFFF) : PrefsUtils.getInt2(context, "omni_search_bar_color", 0xFFFFFFFF);
    }

    public static String getSearchBarStyle(Context context, boolean isWidget) {
        // Only widgets store a style; the in-app bar is fixed to "solid". setSearchBarStyle
        // matches this and writes nothing when isWidget is false.
        return isWidget ? PrefsUtils.getString2(context, "widget_search_bar_style", "solid") : "solid";
    }

    /**
     * isTintingIcons picks which colour one picker edits: false gives the bar colour, true gives
     * the icon colour. setSearchBarTint writes to the same choice.
     */
    public static int getSearchBarTint(Context context, boolean isWidget, boolean isTintingIcons) {
        if (!isTintingIcons) {
            return LookFeelUtils.getSearchBarColor(context, isWidget);
        } else {
            return LookFeelUtils.getSearchBarIconColor(context, isWidget);
        }
    }

    public static int getSearchBarCornerRadius(Context context, boolean isWidget) {
        // Each surface has its own default from SettingsDefaults. The value goes straight into the
        // corner radii in inflatePreviewSearchBar.
        return isWidget ? PrefsUtils.getInt2(context, "widget_search_bar_corner_radius", SettingsDefaults.widgetCornerRadius) : PrefsUtils.getInt2(context, "omni_search_bar_corner_radius", SettingsDefaults.searchBarCornerRadius);
    }

    public static boolean isAssistantIconVisible(Context context, boolean isWidget) {
        // The defaults differ by surface: the widget shows the assistant icon unless it is turned
        // off, while the in-app bar hides it.
        return isWidget ? PrefsUtils.getBoolean2(context, "widget_assistant_icon_visible", true) : PrefsUtils.getBoolean2(context, "omni_assistant_icon_visible", false);
    }

    public static boolean isDotMenuIconVisible(Context context, boolean isWidget) {
        // These defaults are the opposite of the assistant icon's: hidden on the widget, shown in
        // the in-app bar.
        return isWidget ? PrefsUtils.getBoolean2(context, "widget_dot_menu_icon_visible", false) : PrefsUtils.getBoolean2(context, "omni_dot_menu_icon_visible", true);
    }

    public static boolean isSettingsIconVisible(Context context, boolean isWidget) {
        return isWidget ? PrefsUtils.getBoolean2(context, "widget_settings_icon_visible", true) : PrefsUtils.getBoolean2(context, "omni_settings_icon_visible", true);
    }

    /**
     * The default icon colour follows the style. Solid and tab bars get omni_buttonTintDark; clear
     * and outline bars get white. The in-app style is always "solid", so an in-app call with no
     * stored icon colour returns omni_buttonTintDark.
     */
    public static int getSearchBarIconColor(Context context, boolean isWidget) {
        final String dotMenuIconStyle = LookFeelUtils.getSearchBarStyle(context, isWidget);
        final boolean solidOrTabStyled = TextUtils.equals(dotMenuIconStyle, "solid") || TextUtils.equals(dotMenuIconStyle, "tab");
        final int defaultIconColor;
        if (solidOrTabStyled) {
            defaultIconColor = ContextCompat.getColor(context, R.color.omni_buttonTintDark);
        } else {
            defaultIconColor = 0xFFFFFFFF;
        }
        return isWidget ? PrefsUtils.getInt2(context, "widget_search_bar_icon_color", defaultIconColor) : PrefsUtils.getInt2(context, "omni_search_bar_icon_color", defaultIconColor);
    }

    /**
     * Blur settings have no widget variant. The multiplier defaults to 4 and the radius to 25.
     */
    public static int getBlurMultiplier(Context context) {
        return PrefsUtils.getInt2(context, "omni_background_wallpaper_blur_multiplier", 4);
    }

    public static float getBlurRadius(Context context) {
        return PrefsUtils.getFloat2(context, "omni_background_wallpaper_blur_radius", 25.0F);
    }

    public static int getBackgroundColor(Context context) {
        return PrefsUtils.getInt2(context, "omni_background_color", SettingsDefaults.defaultEdgeColor);
    }

    public static boolean isWallpaperBackgroundUsed(Context context) {
        return PrefsUtils.getBoolean2(context, "omni_background_use_wallpaper", true);
    }

    /**
     * Returns whatever name was stored, which setSearchBarTheme does not check against THEMES.
     * getThemeLabel maps any unknown name to the "none" label.
     */
    public static String getSearchBarThemeName(Context context, boolean isWidget) {
        if (isWidget) {
            return PrefsUtils.getString2(context, "widget_search_bar_theme", SettingsDefaults.widgetBarTheme);
        } else {
            return PrefsUtils.getString2(context, "omni_search_bar_theme", SettingsDefaults.searchBarTheme);
        }
    }

    public static String getThemeLabel(Context context, boolean isWidget) {
        // Looks up the stored name for the chosen surface first, then maps it to a label.
        return getThemeLabel(LookFeelUtils.getSearchBarThemeName(context, isWidget), context);
    }

    /** The label of a theme name; null or an unknown name gives the "none" label. */
    public static String getThemeLabel(String themeName, Context context) {
        final String currentTheme = StringUtils.nullToEmpty(themeName);
        switch (currentTheme) {
            case "glass": {
                return context.getString(R.string.lookFeel_themes_glassLabel);
            }

            case "glassDark": {
                return context.getString(R.string.lookFeel_themes_glassDarkLabel);
            }

            case "materialLight": {
                return context.getString(R.string.lookFeel_themes_materialLightLabel);
            }

            case "materialDark": {
                return context.getString(R.string.lookFeel_themes_materialDarkLabel);
            }

            case "vibrant": {
                return context.getString(R.string.lookFeel_themes_vibrantLabel);
            }

            case "muted": {
                return context.getString(R.string.lookFeel_themes_mutedLabel);
            }

            default: {
                return context.getString(R.string.all_noneLabel);
            }
        }
    }

    /** The theme names, in the order the theme dialog lists them. */
    public static final String[] THEMES = {"glass", "glassDark", "materialLight", "materialDark", "vibrant", "muted"};

    /**
     * Applies a theme: a preset bar and icon colour, the vibrant and muted ones taken from the
     * wallpaper palette (white when the wallpaper gave none), then stores the theme's name. A
     * colour picked by hand later clears the name again (LookFeelColorsFragment).
     */
    public static void applySearchBarTheme(Context context, boolean isWidget, String themeName) {
        // The palette is loaded for every theme, though only vibrant and muted use it. A failed
        // load yields a new ColorScheme.
        final ColorScheme palette = LookFeelUtils.loadWallpaperPalette(context);
        int barColor;
        // Icons default to white. materialLight sets grey, and the white-bar check below can
        // override either.
        int iconColor = 0xFFFFFFFF;
        switch (StringUtils.nullToEmpty(themeName)) {
            case "glass": barColor = 0x40FFFFFF; break;
            case "glassDark": barColor = 0x40000000; break;
            case "materialLight": barColor = 0xFFFFFFFF; iconColor = 0xFF757575; break;
            case "materialDark": barColor = 0xFF212121; break;
            case "vibrant": barColor = palette.vibrant != 0 ? palette.vibrant : 0xFFFFFFFF; break;
            case "muted": barColor = palette.muted != 0 ? palette.muted : 0xFFFFFFFF; break;
            // An unknown or null name returns before any write, so the stored colours and theme
            // stay as they were.
            default: return;
        }
        // A white bar gets omni_buttonTintDark icons in place of the preset. For example,
        // materialLight's 0xFF757575 is replaced, and vibrant with no palette colour ends up as a
        // white bar with that tint.
        if (barColor == 0xFFFFFFFF) {
            iconColor = ContextCompat.getColor(context, R.color.omni_buttonTintDark);
        }
        // Writes to the same keys the getters read, colours before the name, so a preview built
        // afterwards shows the theme.
        LookFeelUtils.setSearchBarColor(context, isWidget, barColor);
        LookFeelUtils.setSearchBarIconColor(context, isWidget, iconColor);
        LookFeelUtils.setSearchBarTheme(context, isWidget, themeName);
    }

    public static ColorScheme loadWallpaperPalette(Context context) {
        try {
            // A missing or malformed stored value makes parsing fail, and the catch turns that
            // into a new ColorScheme.
            final String serializedPalette = PrefsUtils.getString2(context, "omni_wallpaper_palette", null);
            final JSONObject oData = new JSONObject(serializedPalette);
            final ColorScheme colorScheme = new ColorScheme();
            // optInt gives 0 for a missing key. 0 is the value the swatch and theme code here
            // treat as "no colour".
            colorScheme.vibrant = oData.optInt("vibrant", 0);
            colorScheme.vibrantDark = oData.optInt("vibrantDark", 0);
            colorScheme.vibrantLight = oData.optInt("vibrantLight", 0);
            colorScheme.muted = oData.optInt("muted", 0);
            colorScheme.mutedDark = oData.optInt("mutedDark", 0);
            colorScheme.mutedLight = oData.optInt("mutedLight", 0);
            // fall back to the dark, then the light variant when a swatch is missing
            final int invertVibrantInput = (colorScheme.vibrant != 0 ? colorScheme.vibrant : (colorScheme.vibrantDark != 0 ? colorScheme.vibrantDark : colorScheme.vibrantLight));
            // For example, with vibrant 0 and vibrantDark present, the inverted swatch is the
            // hue-inverted vibrantDark. If all three are 0, it stays 0 and shows as an empty
            // swatch.
            colorScheme.invertedVibrant = invertVibrantInput != 0 ? ColorUtils.invertHue(invertVibrantInput) : 0;
            final int invertMutedInput = (colorScheme.muted != 0 ? colorScheme.muted : (colorScheme.mutedDark != 0 ? colorScheme.mutedDark : colorScheme.mutedLight));
            colorScheme.invertedMuted = invertMutedInput != 0 ? ColorUtils.invertHue(invertMutedInput) : 0;
            return colorScheme;
        } catch (Throwable error) {
            DebugLog.logStackTrace("LookFeelUtils", error);
            return new ColorScheme();
        }
    }

    public static void setSearchBarColor(Context context, boolean isWidget, int color) {
        if (isWidget) {
            PrefsUtils.putInt2(context, "widget_search_bar_color", color);
        } else {
            PrefsUtils.putInt2(context, "omni_search_bar_color", color);
        }
    }

    public static void setSearchBarStyle(Context context, boolean isWidget, String style) {
        // Writes nothing for the in-app bar, whose style getSearchBarStyle fixes at "solid".
        if (isWidget) {
            PrefsUtils.putString2(context, "widget_search_bar_style", style);
        }
    }

    public static void setSearchBarTint(Context context, boolean isWidget, boolean isTintingIcons, int tint) {
        // Mirrors getSearchBarTint: false writes the bar colour, true the icon colour.
        if (!isTintingIcons) {
            LookFeelUtils.setSearchBarColor(context, isWidget, tint);
        } else {
            LookFeelUtils.setSearchBarIconColor(context, isWidget, tint);
        }
    }

    public static void setSearchBarCornerRadius(Context context, boolean isWidget, int cornerRadius) {
        // Stored as an int and used as every rounded corner's radius when the preview is built.
        if (isWidget) {
            PrefsUtils.putInt2(context, "widget_search_bar_corner_radius", cornerRadius);
        } else {
            PrefsUtils.putInt2(context, "omni_search_bar_corner_radius", cornerRadius);
        }
    }

    public static void setAssistantIconVisible(Context context, boolean isWidget, boolean isAssistantIconVisible) {
        if (isWidget) {
            PrefsUtils.putBoolean2(context, "widget_assistant_icon_visible", isAssistantIconVisible);
        } else {
            PrefsUtils.putBoolean2(context, "omni_assistant_icon_visible", isAssistantIconVisible);
        }
    }

    public static void setDotMenuIconVisible(Context context, boolean isWidget, boolean isDotMenuIconVisible) {
        if (isWidget) {
            PrefsUtils.putBoolean2(context, "widget_dot_menu_icon_visible", isDotMenuIconVisible);
        } else {
            PrefsUtils.putBoolean2(context, "omni_dot_menu_icon_visible", isDotMenuIconVisible);
        }
    }

    public static void setSettingsIconVisible(Context context, boolean isWidget, boolean isSettingsIconVisible) {
        if (isWidget) {
            PrefsUtils.putBoolean2(context, "widget_settings_icon_visible", isSettingsIconVisible);
        } else {
            PrefsUtils.putBoolean2(context, "omni_settings_icon_visible", isSettingsIconVisible);
        }
    }

    public static void setSearchBarIconColor(Context context, boolean isWidget, int color) {
        if (isWidget) {
            PrefsUtils.putInt2(context, "widget_search_bar_icon_color", color);
        } else {
            PrefsUtils.putInt2(context, "omni_search_bar_icon_color", color);
        }
    }

    public static void setBlurMultiplier(Context context, int blurMultiplier) {
        // Read back by getBlurMultiplier, which defaults to 4.
        PrefsUtils.putInt2(context, "omni_background_wallpaper_blur_multiplier", blurMultiplier);
    }

    public static void setBlurRadius(Context context, float blurRadius) {
        // Read back by getBlurRadius, which defaults to 25.
        PrefsUtils.putFloat2(context, "omni_background_wallpaper_blur_radius", blurRadius);
    }
}
