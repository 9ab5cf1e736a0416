/*
 * Resource id constants: int arrays of attribute ids for dialog, window, alert dialog, view stub,
 * text appearance and theme styleables, plus plain index constants. Callers read individual
 * entries of these arrays by position, and the index constants name those positions.
 */
package ui.resources;

public final class StyleableIds {

  /**
   * The sixIndex constants cover positions 0 to 5, the pairIndex ones 0 to 1 and the quadIndex
   * ones 0 to 3.
   */
  public static final int sixIndex0 = 0;

  public static final int sixIndex1 = 1;

  public static final int sixIndex2 = 2;

  public static final int sixIndex3 = 3;

  public static final int sixIndex4 = 4;

  public static final int sixIndex5 = 5;

  public static final int pairIndex0 = 0;

  public static final int pairIndex1 = 1;

  public static final int quadIndex0 = 0;

  public static final int quadIndex1 = 1;

  public static final int quadIndex2 = 2;

  public static final int quadIndex3 = 3;

  /**
   * The six-, two- and four-element arrays match the ranges of the sixIndex, pairIndex and
   * quadIndex constants; the other arrays have 5, 7, 10, 12 and 1 entries.
   */
  public static final int[] styleableId$androidappcompatDialogWindowFix = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static final int[] styleableId$androidappcompatDialogWindow = new int[]{16842960, 16843161};
  public static final int[] styleableId$androidappcompatAppCompatWindow = new int[]{16843161, 16843849, 16843850, 16843851};
  public static final int[] styleableId$androidappcompatAlertDialog = new int[]{16843173, 16843551, 16844359, 2130968617, 2130968953};
  public static final int[] styleableId$androidappcompatViewStubCompat = new int[]{2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891};
  public static final int[] styleableId$androidappcompatTextAppearance = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968883, 2130968892, 2130968893, 2130968894, 2130969332};
  public static final int[] styleableId$androidappcompatAppCompatTheme = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
  public static final int[] styleableId$androidappcompatAlertDialogLayout = new int[]{16843173, 16844052};
  public static final int[] styleableId$androidappcompatAppCompatWindowFix = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static final int[] styleableId$androidappcompatAppCompatDialogWindow = new int[]{16843161};

}
