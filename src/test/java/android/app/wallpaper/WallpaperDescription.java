package android.app.wallpaper;

/** Empty placeholder of an SDK 36 class that Robolectric's wallpaper shadow names, so it loads at SDK 35. */
public class WallpaperDescription {
}
