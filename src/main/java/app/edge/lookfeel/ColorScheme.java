/*
 * A plain holder of eight colour ints in public fields; each field starts at zero until a reader
 * fills it.
 */
package app.edge.lookfeel;

/**
 * The eight colours taken from the wallpaper, as LookFeelUtils.loadWallpaperPalette reads them
 * back. A zero entry means the wallpaper gave no colour of that kind.
 */
public class ColorScheme {
    public int vibrant;
    public int vibrantDark;
    public int vibrantLight;
    public int muted;
    public int mutedDark;
    public int mutedLight;
    public int invertedVibrant;
    public int invertedMuted;
}
