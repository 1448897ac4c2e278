/*
 * Stand-in for a class of the host: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
 * class, which the Android 15 (SDK 35) runtime it runs on lacks, so WallpaperManager fails to load
 * without it. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
