package com.garrobex.blackberrylauncher.util;

import android.app.ActivityManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.VectorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.garrobex.blackberrylauncher.CircularProgressDrawable;
import com.garrobex.blackberrylauncher.FilteredBitmapDrawable;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utilities related to icons and icon file handling.
 */
public class IconUtils {
    /**
     * Stays -1 until initResources runs. createNormalizedIcon treats iconWidth == -1 as its signal
     * to call it.
     */
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    private static int canvasWidth = -1;
    private static int canvasHeight = -1;
    private static int maxIconSize;
    private static Resources.Theme normalTheme;
    private static Resources.Theme folderTheme;
    /**
     * Shared by every createNormalizedIcon call, which locks on this object before touching it or
     * savedBounds.
     */
    private static final Canvas scratchCanvas = new Canvas();
    private static final Rect savedBounds = new Rect();
    private static final Paint desaturatePaint = new Paint();
    private static final Paint blurPaint = new Paint();
    private static final Paint primaryTintPaint = new Paint();
    private static final Paint secondaryTintPaint = new Paint();

    /**
     * When generating drawables for Launcher icons, we will try to benefit from anti-aliasing
     * if available.
     */
    static {
        // Every draw through scratchCanvas has dithering cleared and bitmap filtering set,
        // whatever the paint asks for.
        scratchCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /* alpha from 0 and 255. Alpha channel of a pixel above this threshold is to be considered edge
       for purposes of detecting opaque edges. */
    private static int alphaThreshold = 128;

    /* Distance from the left and right edges, in 1/96ths of the icon width, at which pixels are
       sampled to detect opaque edges. */
    private static int edgeMarginDp = 2;

    private static int[] debugColors = new int[]{Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Stays -1 until initResources runs. renderWidgetPreview reads these without calling it, so
     * initResources must have run first.
     */
    private static int badgeSize = -1;
    private static int badgeMargin = -1;

    /**
     * Renders a preview of the given widget. If size is non-null, it will receive the
     * width of the preview image without any possible enlargement that may be needed to show
     * a profile badge.
     */
    public static Bitmap renderWidgetPreview(Context context, AppWidgetProviderInfo info,
            int widthInCells, int heightInCells, int maxWidth, int maxHeight, Bitmap recycledBitmap,
            int[] size) {
        Resources r = context.getResources();

        String packageName = info.provider.getPackageName();
        int previewId = info.previewImage;
        int iconId = info.icon;

        // A negative limit means no limit. Zero also ends up unlimited, because every scaling
        // check below also requires the limit to be positive.
        if (maxWidth < 0) maxWidth = Integer.MAX_VALUE;
        if (maxHeight < 0) maxHeight = Integer.MAX_VALUE;

        Drawable drawable = null;

        if (previewId != 0) {
            // 160 is medium density in dpi.
            drawable = info.loadPreviewImage(context, 160);
            if (drawable == null) {
                Logger.warnMessage("Can't load widget preview drawable 0x"
                                + Integer.toHexString(previewId)
                                + " for provider: " + info);
            }
        }

        boolean widgetPreviewExists = (drawable != null);

        int previewWidth = 0;
        int previewHeight = 0;
        if (widgetPreviewExists) {
            previewWidth = drawable.getIntrinsicWidth();
            previewHeight = drawable.getIntrinsicHeight();

            // Log when the intrinsic dimensions are not usable
            if (previewWidth <= 0 || previewHeight <= 0) {
                Logger.debugMessage("PreviewDrawableIntrinsicWidth/Height: "
                        + previewWidth + "/" + previewHeight);
                Logger.debugMessage("Since these are <=0, a preview image will be "
                        + "generated. If something strange is reported, this might be why.");
                Logger.debugMessage("PackageName: " + packageName);
            }
        }

        Bitmap defaultPreview = null;
        float scale = 1;
        // Fallback for a missing preview or one without a usable intrinsic size. In the second
        // case widgetPreviewExists stays true, so the drawable is still what gets drawn later. The
        // tiled bitmap built here then only sets the size.
        if (!widgetPreviewExists || previewWidth <= 0 || previewHeight <= 0) {
            // At least one cell each way, so the bitmap below has positive dimensions.
            widthInCells = Math.max(1, widthInCells);
            heightInCells = Math.max(1, heightInCells);

            // The cast requires widget_tile to be a bitmap resource.
            BitmapDrawable tileBitmap = (BitmapDrawable) ContextCompat.getDrawable(context,
                    R.drawable.widget_tile);
            int tileWidth = tileBitmap.getIntrinsicWidth();
            int tileHeight = tileBitmap.getIntrinsicHeight();
            previewWidth = widthInCells * tileWidth;
            previewHeight = heightInCells * tileHeight;
            // Example: 4x2 cells of 100px tiles give 400x200. With limits 300x100 the factors are
            // 0.75 and 0.5; the smaller wins, so the result is 200x100 and keeps the aspect ratio.
            if (previewWidth > maxWidth && maxWidth > 0) scale = maxWidth / (float) previewWidth;
            if (previewHeight > maxHeight && maxHeight > 0) scale = Math.min(scale,
                    maxHeight / (float) previewHeight);

            if (scale != 1) {
                previewWidth = (int) (scale * previewWidth);
                previewHeight = (int) (scale * previewHeight);
            }
            defaultPreview = Bitmap.createBitmap(previewWidth, previewHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();
            c.setBitmap(defaultPreview);
            tileBitmap.setBounds(0, 0, previewWidth, previewHeight);
            tileBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            tileBitmap.draw(c);
            c.setBitmap(null);
            // The 48px icon is scaled down once the preview's smaller side is under 80px: a 60px
            // side gives 0.75 and a 36px icon. It is centred within one tile's size, not within
            // the whole preview.
            float mult = Math.min((float) Math.min(previewWidth, previewHeight) / 80, 1);
            int highlightX = (int) ((tileWidth - (48 * mult)) / 2);
            int highlightY = (int) ((tileHeight - (48 * mult)) / 2);
            if (iconId != 0) {
                try {
                    // Loading or drawing failures are logged, and the preview keeps its plain
                    // tiles.
                    Drawable icon = loadPackageIcon(context, packageName, iconId);
                    drawIntoBounds(icon, defaultPreview,
                            highlightX, highlightY,
                            (int) (48 * mult), (int) (48 * mult));
                } catch (Resources.NotFoundException e) {
                    Logger.warnMessage(String.format("Unable to locate resource %d for "
                                    + "%s", iconId, packageName));
                } catch (IndexOutOfBoundsException e) {
                    Logger.errorMessage(String.format("Unable to load resource %d for "
                            + "%s", iconId, packageName));
                }
            }
        }

        // Receives the width after fallback scaling but before the width clamp and any badge
        // enlargement below.
        if (size != null) {
            size[0] = previewWidth;
        }

        // Only a real preview can still exceed maxWidth here, because the fallback was already
        // fitted. Height follows the same factor, so 600x300 with maxWidth 400 becomes 400x200.
        if (previewWidth > maxWidth && maxWidth > 0) {
            scale = maxWidth / (float) previewWidth;
            previewWidth = (int) (scale * previewWidth);
            previewHeight = (int) (scale * previewHeight);
        }

        // The recycled bitmap is used unless badge room forces a new one. It may be wider than the
        // preview, which is then centred.
        Bitmap preview = recycledBitmap;
        // A preview for another user profile must be at least badgeSize plus badgeMargin on each
        // side to hold the badge. Enlarging either side makes a fresh bitmap instead of the
        // recycled one.
        if (!info.getProfile().equals(android.os.Process.myUserHandle())) {
            boolean needsExtraHorizontalSpace = false;
            if (previewHeight < badgeSize + badgeMargin) {
                previewHeight = badgeSize + badgeMargin;
                needsExtraHorizontalSpace = true;
            }
            if (previewWidth < badgeSize + badgeMargin) {
                previewWidth = badgeSize + badgeMargin;
                needsExtraHorizontalSpace = true;
            }
            if (needsExtraHorizontalSpace) {
                preview = Bitmap.createBitmap(
                        previewWidth,
                        previewHeight,
                        Bitmap.Config.ARGB_8888);
            }
        }
        // Bitmap.createBitmap throws on a non-positive width or height, so the values are logged
        // just before the call.
        if (preview == null) {
            if (previewWidth <= 0 || previewHeight <= 0) {
                Logger.errorMessage("Bad news. Preview width or height is invalid. "
                        + "We're going to crash, but here is some info. Help!");
                Logger.errorMessage("Prev W/H: " + previewWidth + "/" + previewHeight);
                Logger.errorMessage("MaxPrevW: " + maxWidth + "  Scale: " + scale);
                Logger.errorMessage("PackageName: " + packageName);
            }
            preview = Bitmap.createBitmap(previewWidth, previewHeight,
                    Bitmap.Config.ARGB_8888);
        }

        // Centres horizontally only; the preview is always drawn from the top. A 300px bitmap
        // holding a 200px preview gives x = 50.
        int x = (preview.getWidth() - previewWidth) / 2;
        if (widgetPreviewExists) {
            drawIntoBounds(drawable, preview, x, 0, previewWidth, previewHeight);
        } else {
            Canvas c = new Canvas();
            Rect from = new Rect();
            Rect to = new Rect();
            c.setBitmap(preview);
            from.set(0, 0, defaultPreview.getWidth(), defaultPreview.getHeight());
            to.set(x, 0, previewWidth + x, previewHeight);
            Paint p = new Paint();
            // Filtering smooths the resize from the tile bitmap to the target rect.
            p.setFilterBitmap(true);
            c.drawBitmap(defaultPreview, from, to, p);
            c.setBitmap(null);
        }

        if (!info.getProfile().equals(android.os.Process.myUserHandle())) {
            int width = preview.getWidth();
            int height = preview.getHeight();
            Rect badgeLocation;
            int layoutDirection = context.getResources().getConfiguration().getLayoutDirection();
            // The badge goes into the bottom corner at the end of the reading direction, inset by
            // badgeMargin: bottom-right for left-to-right, bottom-left otherwise.
            if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                badgeLocation = new Rect(
                        width - badgeSize - badgeMargin,
                        height - badgeSize - badgeMargin,
                        width - badgeMargin,
                        height - badgeMargin);
            } else {
                badgeLocation = new Rect(
                        badgeMargin,
                        height - badgeSize - badgeMargin,
                        badgeMargin + badgeSize,
                        height - badgeMargin);
            }
            BitmapDrawable previewDrawable = new BitmapDrawable(context.getResources(), preview);
            Drawable badged = context.getPackageManager().getUserBadgedDrawableForDensity(
                    previewDrawable, info.getProfile(), badgeLocation, 0);
            // If badging yields anything other than a BitmapDrawable, the unbadged preview is
            // returned.
            if (badged instanceof BitmapDrawable) {
                return ((BitmapDrawable) badged).getBitmap();
            } else {
                return preview;
            }
        } else {
            return preview;
        }
    }

    /**
     * Scale the given icon for a shortcut. Returns the bitmap unchanged if it was unable to scale
     * it.
     *
     * @param context context containing the size of the icon.
     * @param icon the bitmap of the icon.
     * @return a bitmap scaled to the size specified in shortcut_icon_size dimens.
     */
    public static Bitmap scaleToShortcutSize(Context context, Bitmap icon) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.shortcut_icon_size);
        // Only shrinks: an icon smaller than the target on either side comes back as the same
        // object. The two axes are scaled separately, so a 192x96 icon with a 48px target becomes
        // 48x48 and loses its aspect ratio.
        if (icon.getWidth() < size || icon.getHeight() < size) {
            return icon;
        }
        float scaleWidth = (float) size / icon.getWidth();
        float scaleHeight = (float) size / icon.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
    }

    /**
     * Converts an icon drawable into a bitmap.
     *
     * @param context context containing the size of the icon.
     * @param drawable the icon drawable to convert; if the drawable is a bitmap, we just scale it.
     * @return the converted bitmap.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return scaleToShortcutSize(context, ((BitmapDrawable)drawable).getBitmap());
        } else {
            // Rendered at intrinsic size. A drawable reporting -1 (no intrinsic size) makes
            // createBitmap throw.
            Bitmap result = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return scaleToShortcutSize(context, result);
        }
    }

    /**
     * Returns a Bitmap of the specified Drawable, centered in a bitmap whose size is defined by
     * the dimension R.dimen.app_icon_size. Icons with opaque left and right edges are shrunk
     * slightly.
     *
     * @param icon The icon to get a thumbnail of.
     *
     * @param context The application's context.
     *
     * @return A thumbnail for the specified icon.
     */
    public static Bitmap createNormalizedIcon(Drawable icon, Context context) {
        // The lock covers scratchCanvas, savedBounds and the lazily set size fields.
        synchronized (scratchCanvas) { // we share the statics :-(
            if (iconWidth == -1) {
                initResources(context);
            }

            int width = iconWidth;
            int height = iconHeight;

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                // Gives the PaintDrawable the full icon box as its intrinsic size, so it fills the
                // square.
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            float aspect;
            // Fits the source inside the icon box and keeps its aspect ratio: a 200x100 source in
            // a 96px box draws at 96x48. Sources without an intrinsic size fill the whole box.
            if (sourceWidth > 0 && sourceHeight > 0) {
                aspect = sourceWidth / (float) sourceHeight;
                if (sourceWidth > sourceHeight) {
                    height = (int) (width / aspect);
                } else if (sourceHeight > sourceWidth) {
                    width = (int) (height * aspect);
                }
            } else {
                aspect = 1;
            }

            int textureWidth = canvasWidth;
            int textureHeight = canvasHeight;

            final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = scratchCanvas;
            canvas.setBitmap(bitmap);

            // The canvas equals the icon box, so these offsets are non-zero only on the short side
            // of a non-square icon.
            int left = (textureWidth - width) / 2;
            int top = (textureHeight - height) / 2;
            // The icon's bounds belong to the caller and are restored before returning.
            savedBounds.set(icon.getBounds());

            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);

            // The API check comes first, so the AdaptiveIconDrawable test is only reached on API
            // 26 and later, where that class exists.
            boolean shouldRecalculateSize =  (!(icon instanceof VectorDrawable)
                    && !(LauncherUtils.atLeastApi26
                        && icon instanceof AdaptiveIconDrawable));
            // Icons other than vector and adaptive ones are shrunk while their left and right
            // edges are opaque, down to 80% of their width.

            if (shouldRecalculateSize && sourceWidth > 0 && sourceHeight > 0) {
                // With edgeMarginDp 2, a 96px canvas gives 2px and a 192px canvas 4px. Below 48px
                // the integer division yields 0, and the clamps below take over.
                int marginPx = edgeMarginDp * textureWidth / 96;

                // Size before any shrinking.
                float maxWidth = width;
                float maxHeight = height;
                float shrinkBy = 1;

                int leftEdge;
                int rightEdge;
                // Edges are sampled before each redraw, so the last redraw is kept without being
                // rechecked. Shrinking stops once either sample is at or below the threshold, or
                // once width falls under 80%. At 2px per pass, a 96px icon can end at 76px, just
                // below 76.8.
                do {
                    // Test one pixel near the left edge and one near the right edge, both at the
                    // vertical center.
                    int xFarIndex = bitmap.getWidth() - 1;

                    // Clamp the below numbers, so that they are at least 0 and at most the
                    // highest index, or the pixels wrap around.
                    int xNearIndex = Math.max(0, Math.min(xFarIndex, marginPx - 1));
                    // For a 96px canvas the samples land at x = 1 and x = 94, each with one pixel
                    // between it and its edge.
                    int xFarEdgeX = Math.min(xFarIndex, Math.max(0, textureWidth - marginPx));

                    leftEdge = bitmap.getPixel(
                            xNearIndex, textureHeight / 2);
                    rightEdge = bitmap.getPixel(
                            xFarEdgeX, textureHeight / 2);

                    if (Color.alpha(leftEdge) > alphaThreshold
                            && Color.alpha(rightEdge) > alphaThreshold) {
                        if (sourceWidth >= sourceHeight) {
                            // Icon is landscape or square
                            float shrink = shrinkBy * 2;
                            height = (int) (maxHeight - shrink);
                            width = (int) (maxWidth - shrink * aspect);
                        } else if (sourceHeight > sourceWidth) {
                            // Icon is portrait
                            float shrink = shrinkBy * 2;
                            height = (int) (maxHeight - shrink * aspect);
                            width = (int) (maxWidth - shrink);
                        }

                        left = (textureWidth - width) / 2;
                        top = (textureHeight - height) / 2;

                        // Erase so the next re-draw is clean.
                        bitmap.eraseColor(0);

                        // Redraw into the bitmap.
                        icon.setBounds(left, top, left + width, top + height);
                        icon.draw(canvas);
                    }

                    shrinkBy = shrinkBy + 1;
                } while (Color.alpha(leftEdge) > alphaThreshold
                        && Color.alpha(rightEdge) > alphaThreshold
                        && width / maxWidth >= .8);
            }

            // Detaching the bitmap stops the shared canvas from holding it or drawing into it on
            // the next call.
            icon.setBounds(savedBounds);
            canvas.setBitmap(null);

            return bitmap;
        }
    }

    /**
     * Take a view and return a Bitmap of it scaled with the given scale. If the return value is
     * null, we were unable to take the screenshot.
     *
     * @param view The view to take a screenshot of.
     * @param scale The scale to scale the view by before rendering it.
     * @return A screenshot of the given view.
     */
    public static Bitmap viewToBitmap(View view, float scale) {
        Bitmap screenshot = null;
        if (view != null) {
            // The drawing cache is switched on only for this capture and switched off again below.
            view.setDrawingCacheEnabled(true);
            Bitmap cachedBitmap = view.getDrawingCache();
            // With no cached bitmap, the view is drawn into a bitmap of its own size instead. A
            // view with zero width or height yields null.
            if (cachedBitmap == null) {
                int width = view.getWidth();
                int height = view.getHeight();
                if (width > 0 && height > 0) {
                    screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    if (screenshot != null) {
                        Canvas canvas = new Canvas(screenshot);
                        view.draw(canvas);
                    }
                }
                if (screenshot == null) {
                    Logger.errorMessage("Failed to get view's cached bitmap, "
                            + "and couldn't create our own.");
                }
            } else {
                screenshot = Bitmap.createBitmap(cachedBitmap);
            }
            view.setDrawingCacheEnabled(false);

            // Scale the bitmap by the provided scale (if necessary) before returning it.
            if (scale > 0 && scale != 1 && screenshot != null) {
                int scaleWidth = (int) (screenshot.getWidth() * scale);
                int scaleHeight = (int) (screenshot.getHeight() * scale);
                if (scaleWidth > 0 && scaleHeight > 0) {
                    screenshot = Bitmap.createScaledBitmap(screenshot, scaleWidth, scaleHeight,
                            true);
                }
            }
        }
        return screenshot;
    }

    /**
     * Returns a Drawable of the specified resourceId for the ideal density of launcher icons.
     *
     * @param context Context to get display metrics from and to find theme with
     * @param packageResources resources for the package containing this resource
     * @param resourceId resourceId of the Drawable to load
     * @return a Drawable for the specified resourceId, or the default application icon if the
     * resource could not be loaded.
     */
    public static Drawable getDrawableForDensity(
            Context context, Resources packageResources, int resourceId) {
        // Uses the launcher's large-icon density, which may differ from the display density.
        int density = ((ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE)).
                getLauncherLargeIconDensity();

        Drawable icon = null;
        try {
            // normalTheme is null until initResources has run.
            icon = packageResources.getDrawableForDensity(
                    resourceId,
                    density,
                    normalTheme);
        } catch (Resources.NotFoundException e) {
            /* fallthrough */
        }

        // If the requested resource could not be loaded, return the default app icon.
        return icon != null ? icon : getDefaultAppIcon(context);
    }

    /**
     * Loads the given icon resource from the given package, or the default app icon.
     */
    public static Drawable loadPackageIcon(Context context,
            String packageName, int resourceId) {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(
                    packageName);
        } catch (PackageManager.NameNotFoundException e) {
            /* fallthrough */
        }

        // A resource id of 0 or an unknown package falls back to the default app icon.
        return (resources == null || resourceId == 0)
                ? getDefaultAppIcon(context)
                : getDrawableForDensity(context, resources, resourceId);
    }

    /**
     * Normalizes the given bitmap to the launcher icon size and wraps it in a drawable.
     *
     * @param bitmap   The bitmap to normalize
     * @param context  The context used to retrieve the resources
     * @return The normalized icon drawable
     */
    public static Drawable bitmapToIconDrawable(Bitmap bitmap, Context context) {
        Resources resources = context.getResources();
        final Drawable drawable = new BitmapDrawable(resources, bitmap);

        Bitmap icon = IconUtils.createNormalizedIcon(drawable, context);
        return new BitmapDrawable(resources, icon);
    }

    /**
     * Wraps the bitmap, disabled, in a progress drawable styled by the folder or normal preload
     * theme. Both themes are null until initResources runs.
     */
    public static Drawable createThemedIcon(Bitmap bitmap, boolean folder) {
        FilteredBitmapDrawable newDrawable = new FilteredBitmapDrawable(bitmap);
        newDrawable.setGrayscale(true);

        return new CircularProgressDrawable(newDrawable, folder ? folderTheme : normalTheme);
    }

    public static Drawable createFolderIcon(PanelCollection folder) {
        Context context = LauncherApplication.getAppContext();
        Resources resources = context.getResources();

        int iconSize = resources.getDimensionPixelSize(R.dimen.shortcut_icon_size);
        int iconCornerRadius = resources.getDimensionPixelSize(R.dimen.dimen_background_rounded_corners_radius);

        Bitmap overlayBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, R.color.folder_icon_background));

        canvas.drawRoundRect(
                        0,
                        0,
                        iconSize,
                        iconSize,
                        iconCornerRadius,
                        iconCornerRadius,
                        paint);

        // Collects icons across every panel in order; only the first four are drawn.
        ArrayList<Drawable> shortcutIcons = new ArrayList<Drawable>();
        if (folder != null) {
            for (int i = 0; i < folder.getChildCount(); ++i) {
                GridPanel panel = folder.getPanel(i);
                if (panel != null) {
                    for(LauncherItem item : panel) {
                        Drawable icon = item.getIconOrDefault();
                        if (icon != null) {
                            shortcutIcons.add(icon);
                        }
                    }
                }
            }
        }

        // Worked numbers for a 100px icon: margin 40 and iconRowSize 5, so the four 40px icons sit
        // at (5,5), (55,5), (5,55) and (55,55). That leaves 5px outside and 10px between them.
        int count = shortcutIcons.size() >= 4 ? 4 : shortcutIcons.size();
        int margin = (int)((float)iconSize * 0.4f);
        int iconRowSize = (iconSize - (margin * 2)) / 4;

        int x = 0;
        int y = 0;

        for (int i = 0; i < count; i++) {
            Drawable icon = shortcutIcons.get(i);
            // Item icons are shared, so their bounds are put back after drawing.
            Rect currentBounds = icon.copyBounds();
            if (i == 0) {
                x = iconRowSize;
                y = iconRowSize;
            } else if (i == 1) {
                x = iconSize - iconRowSize - margin;
                y = iconRowSize;
            } else if (i == 2) {
                x = iconRowSize;
                y = iconSize - iconRowSize - margin;
            } else if (i == 3) {
                x = iconSize - iconRowSize - margin;
                y = iconSize - iconRowSize - margin;
            }
            icon.setBounds(new Rect(x, y, x + margin, y + margin));

            icon.draw(canvas);

            // Restore the icon's original bounds
            icon.setBounds(currentBounds);
        }

        BitmapDrawable bmd = new BitmapDrawable(LauncherApplication.getAppContext().getResources(), overlayBitmap);

        // always do this when new Canvas(bitmap)
        canvas.setBitmap(null);

        return bmd;
    }

    public static void initResources(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;

        // getDimension is truncated here, while other sizes use getDimensionPixelSize. The canvas
        // equals the icon size, so normalized icons get no padding.
        iconHeight = iconWidth = (int) resources.getDimension(R.dimen.app_icon_size);
        canvasHeight = canvasWidth = iconWidth;

        badgeSize = resources.getDimensionPixelSize(R.dimen.profile_badge_size);
        badgeMargin = resources.getDimensionPixelSize(R.dimen.profile_badge_margin);

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.2f);
        desaturatePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        desaturatePaint.setAlpha(136);

        // The blur radius is 5dp in pixels, so 15px at density 3.
        blurPaint.setMaskFilter(new BlurMaskFilter(5 * density, BlurMaskFilter.Blur.NORMAL));

        primaryTintPaint.setColor(0xFFFFC300);
        secondaryTintPaint.setColor(0xFFFF8E00);

        // Each call builds fresh themes and replaces any from an earlier call.
        normalTheme = resources.newTheme();
        normalTheme.applyStyle(R.style.PreloadIcon, true);

        folderTheme = resources.newTheme();
        folderTheme.applyStyle(R.style.PreloadIcon_Folder, true);
    }

    /**
     * Draws the given drawable into the given bitmap at the given bounds, disregarding its
     * intrinsic size.
     */
    public static void drawIntoBounds(Drawable drawable, Bitmap bitmap,
            int x, int y, int width, int height) {
        drawScaledInto(drawable, bitmap, x, y, width, height, 1);
    }

    /**
     * Draws the given drawable into the given bitmap rescaled by the scale parameter.
     */
    private static void drawScaledInto(Drawable drawable, Bitmap bitmap,
            int x, int y, int width, int height, float scale) {
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            // The scale applies to the bounds too, so the drawable lands at x*scale, y*scale.
            // drawIntoBounds passes 1.
            canvas.scale(scale, scale);
            Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(x, y, x + width, y + height);
            drawable.draw(canvas);
            drawable.setBounds(oldBounds);
            canvas.setBitmap(null);
        }
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        // Bytes per ARGB pixel, used to size the output buffer.
        int ICON_BUFFER_LENGTH_FACTOR = 4;

        // Uses the raw pixel size as initial capacity, e.g. 96x96x4 = 36,864 bytes, so PNG output
        // usually fits without the stream growing.
        final int iconBufferLength = bitmap.getWidth() *
                bitmap.getHeight() * ICON_BUFFER_LENGTH_FACTOR;

        final ByteArrayOutputStream stream = new ByteArrayOutputStream(iconBufferLength);
        try {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

            return stream.toByteArray();
        } catch (IOException e) {
            Logger.warnMessage("Could not write icon");
            // Callers get null when the write fails.
            return null;
        }
    }

    public static byte[] drawableToPngBytes(Drawable icon) {
        byte[] iconBytes = null;
        if (icon != null) {
            Context context = LauncherApplication.getInstance().getCurrentActivity();
            Bitmap bitmap;
            // Without a context, bitmap drawables are also rendered at intrinsic size rather than
            // scaled to shortcut size.
            if (context != null && icon instanceof BitmapDrawable) {
                bitmap = scaleToShortcutSize(context, ((BitmapDrawable)icon).getBitmap());
            } else {
                int drawableWidth = icon.getIntrinsicWidth();
                int drawableHeight = icon.getIntrinsicHeight();

                // createBitmap sits outside the try, so a drawable without an intrinsic size still
                // throws here. Only drawing failures give null.
                bitmap = Bitmap.createBitmap(
                        drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
                try {
                    drawIntoBounds(icon, bitmap,
                            0, 0, drawableWidth, drawableHeight);
                } catch (Exception e) {
                    // If drawing fails, leave iconBytes as null.
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                iconBytes = bitmapToPngBytes(bitmap);
            }
        }
        return iconBytes;
    }

    public static BitmapDrawable drawableToBitmapDrawable(Context context, Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(context, drawable);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns the default application icon drawable at the launcher icon density.
     *
     * @param context Context to get display metrics from and to find theme with
     * @return a Drawable for the default application icon
     */
    public static Drawable getDefaultAppIcon(Context context) {
        return getDrawableForDensity(context, Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    // Returns a disabled FilteredBitmapDrawable for the given drawable. A BitmapDrawable is
    //  wrapped in a new FilteredBitmapDrawable; a FilteredBitmapDrawable is disabled in place.
    //  Any other drawable yields null.
    public static Drawable createDisabledIcon(Drawable baseDrawable) {
        FilteredBitmapDrawable disabledIcon = null;

        if(baseDrawable instanceof BitmapDrawable) {
            final Bitmap originalBitmap = ((BitmapDrawable) baseDrawable).getBitmap();
            disabledIcon = new FilteredBitmapDrawable(originalBitmap);
            disabledIcon.setGrayscale(true);
        } else if(baseDrawable instanceof FilteredBitmapDrawable) {
            disabledIcon = (FilteredBitmapDrawable) baseDrawable;
            disabledIcon.setGrayscale(true);
        }

        if(disabledIcon == null) {
            Logger.warnMessage("Could not create disable icon:" + baseDrawable);
            return disabledIcon;
        } else {
            return disabledIcon;
        }
    }
}
