/*
 * A relative layout holding one wrap-content image button with view id 11, which LeadDialog looks
 * up by that id to give it a close image and click handler.
 */
package com.garberio.network;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public final class CloseButtonLayout extends RelativeLayout {
	ImageButton closeButton;
	public CloseButtonLayout(Context context) {
		super(context);
		closeButton = new ImageButton(context);
		closeButton.setId(11);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButton.setLayoutParams(lp);
		addView(closeButton);
	}
}
