package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Test host stand-in: Robolectric 4.18.1's ShadowWallpaperManager declares members of this API 36
 * type, which android-all 35 lacks, so WallpaperManager cannot load in tests without it. Only the
 * member the shadow calls; nothing in the launcher uses it.
 */
public final class WallpaperDescription {

    public SparseArray<?> getCropHints() {
        return new SparseArray<>();
    }
}
