/*
 * Stand-in for a class of a newer Android than the one the runs host: Robolectric's
 * WallpaperManager shadow names it, and WallpaperManager fails to start without it.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
