/*
 * Holds the integer resource id of the app icon drawable.
 */
package ui.resources;

public final class DrawableIds {

  public static final int drawableId$_app_icon = 2131230816;

}
