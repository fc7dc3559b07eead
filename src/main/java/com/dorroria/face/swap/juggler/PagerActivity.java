/*
 * Shows help images in a swipeable pager. onCreate inflates the help layout, keeps the activity as
 * the context for new views, and attaches an adapter that builds one ImageView per page from the
 * drawable ids in imageResIds.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

public class PagerActivity extends Activity {

	private ViewPager pager;
	/**
	 * Must not exceed the length of imageResIds, because instantiateItem indexes that array by
	 * page position.
	 */
	private static int pageCount=2;
	private ImagePagerAdapter adapter;
	int[] imageResIds = { R.drawable.helping_screen_1, R.drawable.helping_screen_2};
	private Context context;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		context=this;
		adapter = new ImagePagerAdapter();
		pager = (ViewPager) findViewById(R.id.awesomepager);
		pager.setAdapter(adapter);
	} 
	private final class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageCount;
		}
 
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own ImageView, since instantiateItem returns the view it
			// adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(imageResIds[position]);
			
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public void finishUpdate(View arg0) 
		{
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) 
		{
		}

		@Override
		public Parcelable saveState() 
		{
			// Returning null keeps no pager state, so restoreState has nothing to read back.
			return null;
		}

		@Override
		public void startUpdate(View arg0) 
		{
		}
	}
}
