package com.dorroria.face.swap.juggler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Tones a face in sepia. The colours of the given bitmap are the input, so filtering an already
 * filtered face deepens the tone.
 */
public final class ImageFilter {

	/**
	 * Returns a new ARGB_8888 bitmap of the same size; the transparency of the source is kept.
	 */
	static Bitmap applyFilter(Bitmap source) {
		Bitmap filtered = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(filtered);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrix sepia = new ColorMatrix();
		sepia.setScale(1.0f, 0.9f, 0.7f, 1.0f);
		matrix.postConcat(sepia);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(source, 0, 0, paint);
		return filtered;
	}
}
