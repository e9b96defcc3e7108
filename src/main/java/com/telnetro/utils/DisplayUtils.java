/*
 * Bitmap and size helpers for views: density scaling, aspect-preserving resizing, file decoding,
 * and a grayscale copy drawn through a zero-saturation color filter.
 */
package com.telnetro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.File;

public class DisplayUtils {

	public static int dpToPx(int dp, Context context) {
		// Rounded to the nearest pixel: 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * A width or height of 0 follows the other one, keeping the aspect ratio.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		// A 200x100 bitmap asked for width 50 gets height 25; with both sizes 0, height becomes 1
		// and width then becomes 2.
		if (height == 0) height = Math.max(1, Math.round((float) width * bitmap.getHeight() / bitmap.getWidth()));
		if (width == 0) width = Math.max(1, Math.round((float) height * bitmap.getWidth() / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap getBitmapFromFile(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static Bitmap convertMonochroom(Bitmap bitmap) {
		// A new ARGB_8888 bitmap the size of the source; the source is left unchanged.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
