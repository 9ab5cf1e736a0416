/*
 * Attribute id arrays for reading styled attributes; each array position is the index that a
 * reader passes to the returned TypedArray. Inserting or reordering an attribute shifts the
 * positions of the ones after it, so each reader's indexes must change along with the array.
 */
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

    /** An app's shortcut XML, intent tag: 0 targetPackage, 1 mimeType, 2 action, 3 data, 4 targetClass. */
    public static final int[] intentAttrs = {
            android.R.attr.targetPackage, android.R.attr.mimeType, android.R.attr.action,
            android.R.attr.data, android.R.attr.targetClass};

    /** An app's shortcut XML, categories tag: 0 name. */
    public static final int[] categoriesAttrs = {android.R.attr.name};

    /**
     * An app's shortcut XML, shortcut tag: 0 icon, 1 enabled, 2 shortcutId, 3 shortcutShortLabel,
     * 4 shortcutLongLabel, 5 shortcutDisabledMessage.
     */
    public static final int[] shortcutAttrs = {
            android.R.attr.icon, android.R.attr.enabled, android.R.attr.shortcutId,
            android.R.attr.shortcutShortLabel, android.R.attr.shortcutLongLabel,
            android.R.attr.shortcutDisabledMessage};
}
