/*
 * Decodes an image from a content URI in two passes. The first pass reads only the dimensions, and
 * the second decodes pixels reduced by a sample factor that brings the image near the requested
 * size. The stream is reopened between passes because the first decode has read it.
 */
package com.dorroria.face.swap.juggler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class SampledBitmapLoader 
{      
  public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) 
  {
      Bitmap bitmap;
 
      BitmapFactory.Options options = new BitmapFactory.Options();
      // In this mode decodeStream returns no bitmap and only fills outWidth and outHeight.
      options.inJustDecodeBounds = true;
      InputStream is=null;
     
      try {
			is=context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
     
      
      BitmapFactory.decodeStream(is, null, options);
 
      // The returned factor is also stored on options, so the second pass decodes at that
      // reduction.
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      
      options.inJustDecodeBounds = false;
     try {	
			if (is != null) is.close();
			is=context.getContentResolver().openInputStream(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
      bitmap = BitmapFactory.decodeStream(is,null, options);
      if (is != null) try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
      
      return bitmap;
  }
 
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
  {
      final int height = options.outHeight;
      final int width = options.outWidth;         
      int inSampleSize = 1;
      Log.d("test","calculateInSampleSize reqquired size "+reqWidth+" "+reqHeight);
      // An image already within both requested sizes keeps factor 1.
      if (height > reqHeight || width > reqWidth) 
      {         
          final int heightRatio = Math.round((float)height / reqHeight);
          final int widthRatio = Math.round((float)width / reqWidth);
          
          // The smaller ratio is taken, e.g. 4000x1600 against 800x800 gives widthRatio 5 and
          // heightRatio 2, so the factor is 2.
          if(heightRatio<widthRatio)
          {
              inSampleSize=heightRatio;
          }
          else
          {
              inSampleSize=widthRatio;
          }
          
    
      }
      options.inSampleSize=inSampleSize;
      Log.d("test", "samplesize  "+options.inSampleSize);
      return options.inSampleSize;
  }
 
}
