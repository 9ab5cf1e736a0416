/*
 * Holds default values for settings, several read from resources and screen sizes at class load.
 * Loading therefore needs App.context and AppConstants to be ready. The static block works out the
 * edge tab's position and size ratios and the default edge colour. It also picks the default
 * keyboard.
 */
package ninja.sesame.app.edge.settings;

import android.graphics.Color;

import app.core.App;
import app.core.AppConstants;

import ninja.sesame.app.edge.R;

public class SettingsDefaults {
    public static final String dailyCronRequestId = null;
    public static final String searchBarTheme = null;
    public static final String iconPack = null;

    public static final String keyboardTypeKey = null;
    /**
     * Assigned only in the static block, which picks "sesameKeyboard" when the resource array
     * lists it.
     */
    public static String defaultKeyboard; // see static{}

    public static final String widgetBarTheme = null;
    public static final int iconTintColor
        = androidx.core.content.ContextCompat.getColor(App.context, R.color.omni_iconTintColor);
    /**
     * Black at alpha 128 of 255, about half opaque.
     */
    public static final int shadowColor = Color.argb(128, 0, 0, 0);
    public static final int widgetCornerRadius
        = AppConstants.searchBarHeight;
    public static final int searchBarCornerRadius
        = widgetCornerRadius;
    public static final int inactiveIconTintColor
        = androidx.core.content.ContextCompat.getColor(App.context, R.color.omni_iconTintColor);

    public static final float tabTextOffset;
    public static final float tabWidthRatio;
    public static final float tabHeightRatio;

    public static final int defaultEdgeColor;

    static {
        final int longSide = AppConstants.longSide;
        // Example: longSide 1920 and a tab height of 200 give sideGap = 480 - 200 = 280.
        final int sideGap = longSide / 4 - App.context.getResources().getDimensionPixelSize(R.dimen.edge_tabDefaultHeight);
        // With those numbers, tabTop = 140 + 960 = 1100. The integer division longSide / 2 drops
        // the half pixel when longSide is odd.
        final float tabTop = (sideGap / 2.0F) + (longSide / 2);
        // 1100 / 1920 is about 0.573, the tab's top as a fraction of the long side.
        final float textOffset = tabTop / longSide;

        tabTextOffset = textOffset;
        // Width is scaled by the short side and height by the long side, so each ratio fits its
        // own screen axis.
        tabWidthRatio = (float) App.context.getResources().getDimensionPixelSize(R.dimen.edge_tabDefaultWidth)
            / (float) AppConstants.shortSide;
        tabHeightRatio = (float) App.context.getResources().getDimensionPixelSize(R.dimen.edge_tabDefaultHeight)
            / (float) AppConstants.longSide;

        defaultEdgeColor = App.context.getResources().getColor(R.color.edge_defaultColor);

        // choose best default keyboard
        // we prefer to use Sesame Keyboard if possible
        String[] keyboardValues = App.context.getResources().getStringArray(R.array.settings_keyboardValues);
        int targetIndex = 0;
        // If the array lacks "sesameKeyboard", its first entry is used, so an empty array would
        // throw ArrayIndexOutOfBoundsException.
        if(org.apache.commons.lang3.ArrayUtils.contains(keyboardValues, "sesameKeyboard")) {
            defaultKeyboard = "sesameKeyboard";
        } else {
            defaultKeyboard = keyboardValues[targetIndex];
        }
    }
}
