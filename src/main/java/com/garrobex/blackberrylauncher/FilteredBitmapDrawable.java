/*
 * Draws a bitmap scaled into its bounds through a Paint whose colour filter reflects the grayscale
 * and dim settings. updateFilter rebuilds that filter: grayscale uses a shared, lazily built
 * desaturating matrix combined with a fixed dim matrix, while dimming alone uses a cached white
 * SRC_ATOP filter per dim level. setColorFilter ignores its argument, so only the filter built
 * here applies.
 */
package com.garrobex.blackberrylauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

public class FilteredBitmapDrawable extends Drawable {
	
	/**
	 * Shared by all instances; grayscaleMatrix is built once, on first grayscale use.
	 */
	private static ColorMatrix grayscaleMatrix;
	private static final ColorMatrix dimMatrix = new ColorMatrix();
	private static final SparseArray<ColorFilter> filterCache = new SparseArray<ColorFilter>();
	
	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int alpha;
	private int dimLevel = 0;
	private boolean grayscale = false;
	
	public FilteredBitmapDrawable(Bitmap bmp) {
		super();
		bitmap = bmp;
		alpha = 255;
		// Bounds default to the bitmap size, so it draws unscaled until they are changed.
		setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}
	
	//------------------------
    // Filter Management
    //------------------------

	private void updateFilter() {

		if(grayscale) {
			
			if(grayscaleMatrix == null) {
				grayscaleMatrix = new ColorMatrix();
				grayscaleMatrix.setSaturation(0.0f);
				
				dimMatrix.set(new float[] {
						0.49019607843f, 0, 0, 0, 130,
						0, 0.49019607843f, 0, 0, 130,
						0, 0, 0.49019607843f, 0, 130,
						0, 0, 0, 1, 0 });
				
				// preConcat makes the fixed dim matrix apply before desaturation.
				grayscaleMatrix.preConcat(dimMatrix);
			}
			
			// With dim level 0 the shared matrix is used as is; otherwise dimMatrix is overwritten
			// with the level's scale and offset and then followed by the grayscale matrix.
			if(dimLevel == 0){
				paint.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
			} else {
				setDimMatrix(dimMatrix, dimLevel);
				dimMatrix.postConcat(grayscaleMatrix);
				paint.setColorFilter(new ColorMatrixColorFilter(dimMatrix));
			}
			
		} else if (dimLevel != 0) {
			// One filter per dim level is cached, with alpha equal to the level.
			ColorFilter filter = filterCache.get(dimLevel);
			if (filter == null) {
				filter = new PorterDuffColorFilter(Color.argb(dimLevel, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
				filterCache.put(dimLevel, filter);
			}
			paint.setColorFilter(filter);
		} else {
			paint.setColorFilter(null);
		}
	}
	
	//------------------------
    // Setters
    //------------------------
	
	private static void setDimMatrix(ColorMatrix dimMatrix, int dimLevel) {
		// Scales RGB by 1 - level/255 and adds the level to each colour offset, e.g. level 51
		// gives mult 0.8 and offset 51, so 0 maps to 51 and 255 stays 255.
		final float mult = 1.0f - dimLevel / 255.0f;
        dimMatrix.setScale(mult, mult, mult, 1.0f);
        final float[] array = dimMatrix.getArray();
        array[4] = dimLevel;
        array[9] = dimLevel;
        array[14] = dimLevel;
	}
	
	public void setGrayscale(boolean isGrayscale) {
		// The filter is rebuilt only when the value changes.
		if (grayscale != isGrayscale) {
			grayscale = isGrayscale;
			updateFilter();
		}
	}
	
	//------------------------
    // Drawing
    //------------------------

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// A null source rect draws the whole bitmap, scaled to the bounds.
		canvas.drawBitmap(bitmap, null, bounds, paint);
	}

	//------------------------
    // Getters
    //------------------------
	
	@Override
	public int getAlpha() {
		return alpha;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return this.getBounds().height();
	}

	@Override
	public int getMinimumWidth() {
		return this.getBounds().width();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the alpha.
		return PixelFormat.TRANSLUCENT;
	}
	
	//------------------------
    // Setters
    //------------------------

	@Override
	public void setAlpha(int a) {
		alpha = a;
		paint.setAlpha(a);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		return;
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		// One flag switches both bitmap filtering and antialiasing.
		paint.setFilterBitmap(filter);
		paint.setAntiAlias(filter);
	}

}
