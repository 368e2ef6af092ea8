package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which SDK 35
 * lacks, so every WallpaperManager call would fail with NoClassDefFoundError without it.
 */
public final class WallpaperDescription {
}
