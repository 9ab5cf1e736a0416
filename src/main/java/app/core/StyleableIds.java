package app.core;

import ninja.sesame.app.edge.R;

/**
 * Attribute sets read with obtainStyledAttributes/obtainAttributes. Each array is in ascending id
 * order; the readers use the positions noted beside each.
 */
public final class StyleableIds {
    private StyleableIds() {}

    /** SettingsItemView: 0 details, 1 hasRemove, 2 hasSwitch, 3 checked, 4 labelDecor, 5 label. */
    public static final int[] settingsItemView = R.styleable.SettingsItemView;
}
