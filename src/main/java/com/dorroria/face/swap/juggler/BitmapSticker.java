/*
 * Holds one placed bitmap with its top-left position, a centre derived from its size, and its
 * rotation, scale, matrix, selection flag and a white anti-aliased stroke paint.
 */
package com.dorroria.face.swap.juggler;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class BitmapSticker 
{
	BitmapSticker(Bitmap bitmap,float x, float y)
	{
		this.bitmap=bitmap;
		this.x=x;
		this.y=y;
		// The centre is the top-left corner plus half the bitmap size, e.g. x 10 and width 100
		// give centerX 60.
		centerX=x+0.5f*bitmap.getWidth();
		centerY=y+0.5f*bitmap.getHeight();
		matrix=new Matrix();
		 // draw border paint
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		
		strokePaint.setColor(Color.WHITE);
		strokePaint.setAntiAlias(true);
	}
	
	Bitmap bitmap;
	float x;
	float y;
	float centerX,centerY;
	Paint strokePaint,borderPaint;
	float rotation;
	Matrix matrix;
	boolean selected;
	float scale=1;
}
