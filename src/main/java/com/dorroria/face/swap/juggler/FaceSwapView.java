/*
 * Shows a photo on which two face rectangles are drawn as ovals with edge handles, and lets
 * touches resize or drag them. Swapping then cuts each rectangle's region out of the photo, shapes
 * it with a mask and adds it as a sticker where the other face was. In swap mode touches and
 * pinches move, select and scale stickers instead. The photo, the view size and the handle bitmaps
 * are static so FaceRect can read them: onMeasure sets the size that loadImage and FaceRect use,
 * loadImage fills faceRects, and swapFaces turns them into faceItems.
 */
package com.dorroria.face.swap.juggler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public final class FaceSwapView extends View {

	 int launcherResId=R.drawable.ic_launcher;
	 /**
	  * Shared with FaceRect, which clamps rectangles to its size; loadImage replaces it with the
	  * detected or cropped photo.
	  */
	 static Bitmap image;
	 static Bitmap backupImage;
	/**
	 * Set by onMeasure; FaceRect uses them to block drags, and loadImage uses their ratio for the
	 * crop height, so the view must be measured before either runs.
	 */
	static float viewWidth;
	static float viewHeight;
	ScaleGestureDetector scaleDetector;
	Context context;
	float downX,downY;
	/**
	 * Running pinch scale shared by all stickers, kept within 0.5 to 2.0 by ScaleListener.
	 */
	float scale=1.0f;
	/**
	 * Drawn at each rectangle edge; horizontalHandle's height is also the touch radius for every
	 * handle hit, and its size is FaceRect's minimum width and height.
	 */
	static Bitmap verticalHandle,horizontalHandle;
	ArrayList<FaceRect>faceRects=new ArrayList<FaceRect>();
	ArrayList<BitmapSticker> faceItems=new ArrayList<BitmapSticker>();
	/**
	 * selectedIndex is the sticker hit on the last touch down, or -1 when none was.
	 */
	int selectedIndex=-1,activeIndex=-1;
	/**
	 * False while rectangles are being adjusted; swapFaces or swapFacesFiltered sets it, after
	 * which drawing and touches deal only with stickers.
	 */
	boolean swapMode;
	
	public FaceSwapView(Context context) {
		super(context);
		this.context=context;
		image = BitmapFactory.decodeResource(context.getResources(),launcherResId);
		backupImage = BitmapFactory.decodeResource(context.getResources(),launcherResId);
		verticalHandle=BitmapFactory.decodeResource(context.getResources(), R.drawable.vertical_scroll);
		horizontalHandle=BitmapFactory.decodeResource(context.getResources(), R.drawable.horizontal_scroll);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
   @Override
   protected final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if(image!=null)
      canvas.drawBitmap(image, 0, 0, null);
      if(!swapMode)
      {
    	  for(int i=0;i<faceRects.size();i++)
    	  {
    		  FaceRect faceRect=faceRects.get(i);
    		  Paint stroke=new Paint();
     	   	  stroke.setColor(Color.RED);
     	   	  stroke.setStyle(Paint.Style.STROKE);
     	   	  stroke.setStrokeWidth(3);
     	   	  // The oval fills the rectangle, and the handles are centred on the midpoints of its
     	   	  // four edges, the same points onTouchEvent tests.
     	   	  RectF	rect=new RectF(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);
     	   	  canvas.drawOval(rect, stroke);
     	   	  
     	   	  canvas.drawBitmap(horizontalHandle, faceRect.left-horizontalHandle.getWidth()/2, (faceRect.top+faceRect.bottom)/2.0f-horizontalHandle.getHeight()/2, null);
     	   	  canvas.drawBitmap(horizontalHandle, faceRect.right-horizontalHandle.getWidth()/2, (faceRect.top+faceRect.bottom)/2.0f-horizontalHandle.getHeight()/2, null);
     	   	  
     	   	  canvas.drawBitmap(verticalHandle, (faceRect.right+faceRect.left)/2.0f-verticalHandle.getWidth()/2, faceRect.top-verticalHandle.getHeight()/2, null);
     	   	  canvas.drawBitmap(verticalHandle, (faceRect.right+faceRect.left)/2.0f-verticalHandle.getWidth()/2, faceRect.bottom-verticalHandle.getHeight()/2, null);
    	  }
      }
      else
      {
    	  for(int i=0;i<faceItems.size();i++)
    	  {
    		  BitmapSticker sticker=faceItems.get(i);
    		  // Rotation and scale are applied about the sticker's centre and undone by restore,
    		  // so the outline drawn in unscaled coordinates turns and grows with the bitmap.
    		  canvas.save();
    		  canvas.rotate(sticker.rotation, sticker.centerX, sticker.centerY);
    		  canvas.scale(sticker.scale, sticker.scale, sticker.centerX, sticker.centerY);
    		 
    		  canvas.drawBitmap(sticker.bitmap, (float) (sticker.centerX-sticker.bitmap.getWidth()*0.5), (float) (sticker.centerY-sticker.bitmap.getHeight()*0.5), sticker.borderPaint);
    		  if(sticker.selected)
    			  canvas.drawRect((float) (sticker.centerX-sticker.bitmap.getWidth()*0.5), (float) (sticker.centerY-sticker.bitmap.getHeight()*0.5), (float) (sticker.centerX+sticker.bitmap.getWidth()*0.5), (float) (sticker.centerY+sticker.bitmap.getHeight()*0.5), sticker.strokePaint);
    		  canvas.restore();
    	  }
      }
   }
   
   @Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   Log.d("check", "InstaView onMeasure()" + " "+ widthMeasureSpec + ","+ heightMeasureSpec);
	   // Ignores the measure specs and takes the full screen width and 80% of its height, e.g. a
	   // 1080x1920 screen gives 1080x1536.
	   setMeasuredDimension(EditScreen.screenWidth, (int)(EditScreen.screenHeight*0.8));
	   viewWidth=EditScreen.screenWidth;
	   viewHeight=(float) (EditScreen.screenHeight*0.8);
	}
  
   @Override
   public final boolean onTouchEvent(MotionEvent ev) {
      boolean handled = false;
      // Every event reaches the pinch detector first, so a two-finger gesture both scales and
      // still runs the cases below.
      scaleDetector.onTouchEvent(ev);
      switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
    	  // a touch down is always consumed
    	  handled=true;
    	  downX=ev.getX();
  		  downY=ev.getY();
  		  if(!swapMode)
  		  {
  		  for (int i = 0; i <faceRects.size(); i++) 
  		  {
  			 FaceRect faceRect=faceRects.get(i);
  			 // Each rectangle is tested on its own, so overlapping rectangles can be selected
  			 // together. Handles are checked left, top, right, then bottom, and the first edge
  			 // midpoint within the handle height wins; only if none is close is a touch inside the
  			 // bounds taken as a drag.
  			 double leftSide=Math.sqrt(Math.pow(faceRect.left-downX, 2)+Math.pow(((faceRect.top+faceRect.bottom)/2.0f)-downY, 2));
  			 if(leftSide<=horizontalHandle.getHeight())
  			 {
  				faceRect.leftSelected=true;
  				faceRect.handleSelected=true;
  			 }
  			 else
  			 {
  				 double topSide=Math.sqrt(Math.pow(((faceRect.left+faceRect.right)/2.0f)-downX, 2)+Math.pow(faceRect.top-downY, 2));
  	  			 if(topSide<=horizontalHandle.getHeight())
  	  			 {
  	  				faceRect.topSelected=true;
  	  				faceRect.handleSelected=true;
  	  			 }
  	  			 else
  	  			 {
  	  				 double rightSide=Math.sqrt(Math.pow(faceRect.right-downX, 2)+Math.pow(((faceRect.top+faceRect.bottom)/2.0f)-downY, 2));
  	  				 if(rightSide<=horizontalHandle.getHeight())
  	  	  			 {
  	  					faceRect.rightSelected=true;
  	  					faceRect.handleSelected=true;
  	  	  			 }
  	  				 else
  	  	  			{
  	  					 double bottomSide=Math.sqrt(Math.pow(((faceRect.left+faceRect.right)/2.0f)-downX, 2)+Math.pow(faceRect.bottom-downY, 2));
  		  	  			 if(bottomSide<=horizontalHandle.getHeight())
  		  	  			 {
  		  	  				faceRect.bottomSelected=true;
  		  	  				faceRect.handleSelected=true;
  		  	  			 }
  		  	  			 else
  		  	  			 {
  		  	  				 if((downX>faceRect.left && downX<faceRect.right) && (downY<faceRect.bottom && downY>faceRect.top))
  		  	  					 faceRect.dragging=true;
  		  	  			 }
  	  	  			}
  	  			}
  			 }
  		  	
         }
  		}
  		else
  		{
  		  for (int i = 0; i <faceItems.size(); i++) 
  		  { 
  			BitmapSticker sticker=faceItems.get(i);
  			  // Hit testing uses the unrotated bounds scaled by the sticker's scale, e.g. a
  			  // 200-wide bitmap at scale 1.5 centred at x 400 is hit for x between 250 and 550.
  			  sticker.selected=((downX>(sticker.centerX-sticker.bitmap.getWidth()*sticker.scale*0.5)&&
		  			 downX<(sticker.centerX+sticker.bitmap.getWidth()*sticker.scale*0.5))&&
		  			 (downY>(sticker.centerY-sticker.bitmap.getHeight()*sticker.scale*0.5)&&
		  			 downY<(sticker.centerY+sticker.bitmap.getHeight()*sticker.scale*0.5)));
  			
  			Log.d("FaceSwap", "selected "+sticker.selected);
  			// The first sticker in list order that is hit wins: all others are deselected and the
  			// event is consumed at once. If none is hit, the loop has already cleared every flag.
  			if(faceItems.get(i).selected)
  			{
  				selectedIndex=i;
  				for(int j=0;j<faceItems.size();j++)
  				{
  					if(j!=selectedIndex)
						{
  						faceItems.get(j).selected=false;
						}
  				}
  			 return true;
  			}
         }
  		  selectedIndex=-1;
  		  Log.d("faceswap", "selected face "+selectedIndex);
         
  		}
  		
         break;

      case MotionEvent.ACTION_MOVE:
    	   if(!swapMode)
    	   {
    		   for (int i = 0; i <faceRects.size(); i++) 
    		   {
    			   // The delta is since the previous event because downX and downY are reset at
    			   // the end of this case; rectangles with no flag set are only clamped.
    			   faceRects.get(i).moveBy(ev.getX()-downX,ev.getY()-downY);
           		}
    		   if(activeIndex!=-1)
       			faceRects.get(activeIndex).moveBy(ev.getX()-downX,ev.getY()-downY);
    	   }
    	   else
    	   {
    		   for(int i=0;i<faceItems.size();i++)
    		   {
    			   if(faceItems.get(i).selected)
    			   {
    				   Log.d("FaceSwap", "selected "+i);
    				   BitmapSticker item=faceItems.get(i);
    				   float dx=ev.getX()-downX;
    				   float dy=ev.getY()-downY;
    				   Log.d("FaceSwap", "dx "+dx+" dy "+dy);
    				   item.centerX=item.centerX+dx;
    				   item.centerY=item.centerY+dy;
    				   
    				   // The centre, not the edges, is clamped to the view, so part of a sticker
    				   // can hang off an edge.
    				   item.centerX=item.centerX<0?0:(item.centerX>viewWidth?viewWidth:item.centerX);
    	       		   item.centerY=item.centerY<0?0:(item.centerY>viewHeight?viewHeight:item.centerY);
    			   }
    		   }
    	   }
         downX=ev.getX();
   		 downY=ev.getY();
   		 invalidate();
         break;

      case MotionEvent.ACTION_UP:
    	  if(!swapMode)
  		  {
  		  for (int i = 0; i <faceRects.size(); i++) 
  		  {
  			 FaceRect faceRect=faceRects.get(i);
  			// Clearing every flag means later moves change nothing until a new touch down selects
  			// again.
  			faceRect.leftSelected=false;
  			faceRect.topSelected=false;
  			faceRect.rightSelected=false;
  			faceRect.bottomSelected=false;
  			faceRect.dragging=false;
  			faceRect.handleSelected=false;
  		  }
  		  }
         downX=ev.getX();
   		 downY=ev.getY();
   		 invalidate();
         break;

      case MotionEvent.ACTION_POINTER_UP:
    	  // Moves follow pointer 0. When it lifts, the next finger takes its index, so downX/downY
    	  // move to that finger.
    	  if(ev.getActionIndex()==0)
    	  {
    		  downX=ev.getX(1);
    		  downY=ev.getY(1);
    	  }
         break;
      }	
      
      return handled || super.onTouchEvent(ev);
   }
   
   private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      @Override
      public final boolean onScale(ScaleGestureDetector detector) {
         // Each factor multiplies the running scale, e.g. 1.8 times 1.25 gives 2.25, clamped to
         // 2.0. Only the first selected sticker takes it, and because scale is shared, a newly
         // selected sticker jumps to the current value on its first pinch.
         scale *= detector.getScaleFactor();
         scale = Math.max(0.5f, Math.min(scale, 2.0f));
         if(swapMode)
         {
        	 for(int i=0;i<faceItems.size();i++)
        	 {
        		 if(faceItems.get(i).selected)
        		 {
        		   BitmapSticker sticker=faceItems.get(i);
        		   sticker.scale=scale;
        		   Log.d("FaceSwap", "scaleFactor "+sticker.scale);
        		   invalidate();
        		   break;
        		 }
        	 }
        	
         }
         return true;
      }
      
   }
   
  /**
   * Sets an absolute angle in degrees, as canvas.rotate uses in onDraw; does nothing outside swap
   * mode or with no sticker selected.
   */
  final void rotateSelected(float rotation)
   {
	   if(!swapMode)
		   return;
	   if(selectedIndex!=-1)
	   {
	    BitmapSticker item=faceItems.get(selectedIndex);
	    item.rotation=rotation;
	    invalidate();
	   }
   }
   
   /**
    * Turns the selected face a quarter turn further, through rotateSelected.
    */
   final void rotateFace()
   {
	   if(selectedIndex!=-1)
		   rotateSelected(faceItems.get(selectedIndex).rotation+90);
   }

   /**
    * Each branch appends two rectangles to faceRects, which swapFaces relies on; the rectangles
    * are not cleared first.
    */
   final void loadImage(Bitmap img)
   {
	   System.gc();
	   image=img;
	   FaceDetector.Face fcs[]=new FaceDetector.Face[2];
	   int h = img.getHeight();
	   // android.media.FaceDetector only accepts RGB_565 bitmaps of even width, hence a greyscale
	   // copy in that format, one column narrower when the width is odd.
	   Bitmap bufferedImage = Bitmap.createBitmap(img.getWidth() / 2 * 2, h, Bitmap.Config.RGB_565);
	   Canvas canv=new Canvas(bufferedImage);
	   Paint paint=new Paint();
       ColorMatrix matrix = new ColorMatrix();
       matrix.setSaturation(0);
       
       ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
       paint.setColorFilter(cf);
       canv.drawBitmap(img, 0,0,paint);
	   // Capped at two faces to match the array; count is how many slots were filled.
	   FaceDetector faceDetector = new FaceDetector(bufferedImage.getWidth(), bufferedImage.getHeight(), 2);
       int count=faceDetector.findFaces(bufferedImage, fcs);
       System.gc();
       
	   Log.d("FaceSwap", "No. of facedetected "+count);
	   
	   if(count>=2)
	   {
	   FaceDetector.Face face1 = fcs[0];
       PointF eyesMP1 = new PointF();
       face1.getMidPoint(eyesMP1);
       float eyeDistance1=face1.eyesDistance();
       Log.d("FaceSwap", "eye distance "+eyeDistance1);
       Log.d("FaceSwap", "face confidence  "+face1.confidence());
       
       FaceDetector.Face face2 = fcs[1];
       PointF eyesMP2 = new PointF();
       face2.getMidPoint(eyesMP2);
       float eyeDistance2=face2.eyesDistance();
       Log.d("FaceSwap", "eye distance "+eyeDistance2);
       Log.d("FaceSwap", "face confidence  "+face2.confidence());
       
       // The crop spans both faces with two eye distances of margin: left and top come from
       // whichever midpoint is smaller, right from the larger, clipped to the image. E.g.
       // midpoints at x 300 and 600 with eye distances 50 and 60 give startX 200, endX 720, width
       // 520.
       float startX=eyesMP1.x<eyesMP2.x?(eyesMP1.x-2*eyeDistance1):(eyesMP2.x-2*eyeDistance2);
       startX=startX>0?startX:0;
       float startY=eyesMP1.y<eyesMP2.y?(eyesMP1.y-2*eyeDistance1):(eyesMP2.y-2*eyeDistance2);
       startY=startY>0?startY:0;
       float endX=eyesMP1.x>eyesMP2.x?(eyesMP1.x+2*eyeDistance1):(eyesMP2.x+2*eyeDistance2);
       endX=endX>image.getWidth()?image.getWidth():endX;
       float width=endX-startX;
       // Height follows the view's aspect ratio, e.g. width 520 on a 1080x1536 view gives about
       // 740, cut short at the image bottom.
       float height=(viewHeight*width)/viewWidth;
       height=height +startY<image.getHeight()?height:image.getHeight()-startY;
       
       Matrix m=new Matrix();
       // Scales the crop up to the original width, e.g. 1000 / 520 is about 1.92; the rectangles
       // below are mapped with the same offset and factor.
       float scaleFactor=image.getWidth()/width;
       m.setScale(scaleFactor, scaleFactor);
       Log.d("FaceSwap", "original image old W "+img.getWidth()+" H "+img.getHeight());
       Log.d("FaceSwap", "original image new X "+startX+" Y " +startY+" W "+width+" H "+height);
       image=Bitmap.createBitmap(image, (int)startX, (int)startY, (int)width, (int)height,m, true);
       
       // A face rectangle spans one eye distance either side of the eye midpoint and 1.7 eye
       // distances above and below it.
       FaceRect face1Rect=new FaceRect((eyesMP1.x-startX-eyeDistance1)*scaleFactor, (eyesMP1.y-startY-1.7f*eyeDistance1)*scaleFactor, (eyesMP1.x-startX+eyeDistance1)*scaleFactor, (eyesMP1.y-startY+1.7f*eyeDistance1)*scaleFactor);
       faceRects.add(face1Rect);
       FaceRect face2Rect=new FaceRect((eyesMP2.x-startX-eyeDistance2)*scaleFactor, (eyesMP2.y-startY-1.7f*eyeDistance2)*scaleFactor, (eyesMP2.x-startX+eyeDistance2)*scaleFactor, (eyesMP2.y-startY+1.7f*eyeDistance2)*scaleFactor);
       faceRects.add(face2Rect);
       invalidate();
	   }
	   else if(count==1)
	   {
		FaceDetector.Face face1 = fcs[0];
	    PointF eyesMP1 = new PointF();
	    face1.getMidPoint(eyesMP1);
	    float eyeDistance1=face1.eyesDistance();
	    Log.d("FaceSwap", "eye distance "+eyeDistance1);
	    Log.d("FaceSwap", "face confidence  "+face1.confidence());
	    // No crop here: the detected face keeps image coordinates, and a fixed rectangle over 10
	    // to 45% of the width and 10 to 70% of the height becomes the second.
	    FaceRect face1Rect=new FaceRect(eyesMP1.x-eyeDistance1, (float)(eyesMP1.y-eyeDistance1*1.7), eyesMP1.x+eyeDistance1, (float)(eyesMP1.y+eyeDistance1*1.7));
 	    faceRects.add(face1Rect);
  	    Log.d("faceswap","view W "+viewWidth+" H "+viewHeight);
  	    Log.d("faceswap","rectangle "+(viewWidth*0.1f)+" "+(image.getWidth()*0.10f)+" "+(image.getHeight()*0.45f)+" "+(viewHeight*0.70f));
 	    faceRects.add(new FaceRect(image.getWidth()*0.10f,image.getHeight()*0.10f,image.getWidth()*0.45f,image.getHeight()*0.70f));
 	    invalidate();
	   }
	   else
	   {
   	      // With no face found, two fixed rectangles are placed over the left and right parts of
   	      // the image for the user to adjust.
   	      faceRects.add(new FaceRect(image.getWidth()*0.10f,image.getHeight()*0.10f,image.getWidth()*0.45f,image.getHeight()*0.70f));
   	      faceRects.add(new FaceRect(image.getWidth()*0.60f,image.getHeight()*0.10f,image.getWidth()*0.90f,image.getHeight()*0.70f));
   	      invalidate();
	   }
   }
   	
   /**
    * Deselects stickers and empties faceRects but keeps the stickers, selectedIndex and swapMode.
    */
   final void clearFaces()
   {
	  for(int i=0;i<faceItems.size();i++)
	  {
		  faceItems.get(i).selected=false;
	  }
	  faceRects.clear();
      invalidate();
   }
   
   /**
    * On first use it cuts the region under rectangle 1, masks it and adds it at rectangle 0's
    * top-left, then does the reverse, so each face lands where the other was; this needs at least
    * two rectangles. Later calls exchange the two stickers' bitmaps, each rescaled to the size the
    * other had.
    */
   final void swapFaces()
   {
	   if(!swapMode)
	   {
	   int x=(int)faceRects.get(1).left>0?(int)faceRects.get(1).left:0;
	   int y=(int)faceRects.get(1).top>0?(int)faceRects.get(1).top:0;
	   // The crop is clipped to the image's far edge, e.g. image width 800, left 700, width 150
	   // gives 850 > 800, so width 100; x and y are floored at 0.
	   int width=((int)faceRects.get(1).left+faceRects.get(1).getWidth())<=image.getWidth()?faceRects.get(1).getWidth():image.getWidth()-(int)faceRects.get(1).left;
	   int height=((int)faceRects.get(1).top+faceRects.get(1).getHeight())<=image.getHeight()?faceRects.get(1).getHeight():image.getHeight()-(int)faceRects.get(1).top;
	   faceItems.add(new BitmapSticker(applyFaceMask(Bitmap.createBitmap(image,x,y , width, height)),faceRects.get(0).left, faceRects.get(0).top));
	   x=(int)faceRects.get(0).left>0?(int)faceRects.get(0).left:0;
	   y=(int)faceRects.get(0).top>0?(int)faceRects.get(0).top:0;
	   width=((int)faceRects.get(0).left+faceRects.get(0).getWidth())<=image.getWidth()?faceRects.get(0).getWidth():image.getWidth()-(int)faceRects.get(0).left;
	   height=((int)faceRects.get(0).top+faceRects.get(0).getHeight())<=image.getHeight()?faceRects.get(0).getHeight():image.getHeight()-(int)faceRects.get(0).top;
	   faceItems.add(new BitmapSticker(applyFaceMask(Bitmap.createBitmap(image,x,y , width, height)) ,faceRects.get(1).left,faceRects.get(1).top));
	   faceRects.clear();
	   }
	   else
	   {
		   // bitmap1 keeps sticker 0's old bitmap, and sticker 1's size is read before sticker 1
		   // is replaced.
		   Bitmap bitmap1=faceItems.get(0).bitmap;
		   faceItems.get(0).bitmap=(Bitmap.createScaledBitmap(faceItems.get(1).bitmap, bitmap1.getWidth(),bitmap1.getHeight(),true));
		   faceItems.get(1).bitmap=(Bitmap.createScaledBitmap(bitmap1, faceItems.get(1).bitmap.getWidth(), faceItems.get(1).bitmap.getHeight(),true));
	   }
	   swapMode=true;
	   invalidate();
   }
   
   /**
    * Works as swapFaces but passes each cut face through ImageFilter.applyFilter. In swap mode it
    * filters only the selected sticker instead of exchanging, and shows a toast when none is
    * selected.
    */
   final void swapFacesFiltered()
   {
	   if(!swapMode)
	   {
	   int x=(int)faceRects.get(1).left>0?(int)faceRects.get(1).left:0;
	   int y=(int)faceRects.get(1).top>0?(int)faceRects.get(1).top:0;
	   int width=((int)faceRects.get(1).left+faceRects.get(1).getWidth())<=image.getWidth()?faceRects.get(1).getWidth():image.getWidth()-(int)faceRects.get(1).left;
	   int height=((int)faceRects.get(1).top+faceRects.get(1).getHeight())<=image.getHeight()?faceRects.get(1).getHeight():image.getHeight()-(int)faceRects.get(1).top;
	   Bitmap b1=applyFaceMask(Bitmap.createBitmap(image,x,y , width, height));
	   b1=ImageFilter.applyFilter(b1);
	   	    
	   faceItems.add(new BitmapSticker(b1,faceRects.get(0).left, faceRects.get(0).top));
	   x=(int)faceRects.get(0).left>0?(int)faceRects.get(0).left:0;
	   y=(int)faceRects.get(0).top>0?(int)faceRects.get(0).top:0;
	   width=((int)faceRects.get(0).left+faceRects.get(0).getWidth())<=image.getWidth()?faceRects.get(0).getWidth():image.getWidth()-(int)faceRects.get(0).left;
	   height=((int)faceRects.get(0).top+faceRects.get(0).getHeight())<=image.getHeight()?faceRects.get(0).getHeight():image.getHeight()-(int)faceRects.get(0).top;
	   b1=applyFaceMask(Bitmap.createBitmap(image,x,y , width, height)) ;
	   b1=ImageFilter.applyFilter(b1);   
	   faceItems.add(new BitmapSticker(b1,faceRects.get(1).left,faceRects.get(1).top));
	   faceRects.clear();
	   }
	   else
	   {
		   if(selectedIndex!=-1)
		   {
			Bitmap b=faceItems.get(selectedIndex).bitmap;
			b=ImageFilter.applyFilter(b);
			faceItems.get(selectedIndex).bitmap=b;
		   }
		   else
		   {
			Toast.makeText(context, "Please select face by touching it", Toast.LENGTH_LONG).show();
		   }
		   
	   }
	   swapMode=true;
	   invalidate();
	 
   }

   
 /**
  * Draws the mask stretched to the source size, then the source with SRC_IN, which keeps source
  * pixels only where the mask is opaque, so the face takes the mask's shape on a transparent
  * background.
  */
 private Bitmap applyFaceMask(Bitmap source)
   {
         Bitmap mask=BitmapFactory.decodeResource(getResources(), R.drawable.facemask);
         Bitmap  bmOverlay = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		
         Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(Bitmap.createScaledBitmap(mask, source.getWidth(), source.getHeight(),true), 
		0, 0, null);
		Paint paint=new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
	    return bmOverlay;
   }

/**
 * @return the selectedIndex
 */
final int getSelectedIndex() {
	return selectedIndex;
}

final boolean isSwapMode() {
	return swapMode;
}

}
