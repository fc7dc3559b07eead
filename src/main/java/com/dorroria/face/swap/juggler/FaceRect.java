/*
 * Holds one face rectangle in image pixels and which edge handle or drag is active, and turns a
 * touch delta into a resize or a move. FaceSwapView sets the flags on touch down, calls moveBy on
 * each move and clears the flags on touch up. moveBy takes its limits from that view's static
 * handle bitmap, view size and image.
 */
package com.dorroria.face.swap.juggler;

public final class FaceRect
{
	  
	float left=0,top=0,right=0,bottom=0;
	boolean leftSelected,rightSelected,topSelected,bottomSelected,dragging,handleSelected;
	
	public  FaceRect(float left, float top, float right, float bottom) {
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	final int getWidth()
	{
		// Truncates toward zero, so a width of 99.7 reports 99.
		return (int)(right-left);
	}
	
	final int getHeight()
	{
		return (int)(bottom-top);
	}
	/**
	 * Moves the rectangle by the mentioned offset
	 * @param dx
	 * @param dy
	 */
	final void moveBy(float dx,float dy)
	{
		// A handle resize moves both opposite edges by the same amount, so the centre stays fixed,
		// and it runs only if the new size stays above the handle's size; e.g. left 100, right
		// 200, handle width 20, dx 10 gives 120 < 180, so left becomes 110 and right 190.
		if(this.leftSelected)
		{
			if(left+2*dx<right-FaceSwapView.horizontalHandle.getWidth())
			  {
				left+=dx;
				right-=dx;
			  }
		}
		else if(this.rightSelected)
		{
			if(right+2*dx>left+FaceSwapView.horizontalHandle.getWidth())
				 {
					right+=dx;
					left-=dx;
				 }
		}
		else if(this.bottomSelected)
		{
			if(bottom+2*dy>top+FaceSwapView.horizontalHandle.getHeight())
			  {
				top-=dy;
				bottom+=dy;
			  }
		}
		else if(this.topSelected)
		{
			if(top+FaceSwapView.horizontalHandle.getHeight()<bottom-2*dy)
			{
				top+=dy;
				bottom-=dy;
			}
		}
		// In a drag, an axis whose move would cross the view edge is held while the other axis
		// still moves, and if both would cross nothing moves.
		boolean horizontalBlocked=false,verticalBlocked=false;
		if(dragging)
		{
			if(((left+dx)<0||(right+dx)>=FaceSwapView.viewWidth))
				horizontalBlocked=true;
			if(((top+dy)<=0)||(bottom+dy)>=FaceSwapView. viewHeight)
				verticalBlocked=true;
			if(verticalBlocked||horizontalBlocked)
			{
				if(!(verticalBlocked&&horizontalBlocked))
				{
					if(verticalBlocked)
					{
						left+=dx;
						right+=dx;
					}
					else
					{
						top+=dy;
						bottom+=dy;
					}
				}
			}
			else
			{
				left+=dx;
				right+=dx;
				top+=dy;
				bottom+=dy;
			}
				
		}
		// Clamping to the image runs last, so it also limits resizes that pushed an edge past the
		// border.
		if(left<0)
			left=0;
		if(right>FaceSwapView.image.getWidth())
			right=FaceSwapView.image.getWidth();
		if(top<=0)
			top=0;
		if(bottom>FaceSwapView.image.getHeight())
			bottom=FaceSwapView.image.getHeight();
	}
}
