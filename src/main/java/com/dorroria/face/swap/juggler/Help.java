/*
 * Activity that only shows a help dialog without a title, whose background picture depends on the
 * "option" extra, FIRST_SCREEN or SECOND_SCREEN. Closing the dialog in any way, by cancel,
 * dismiss, the close button or back, finishes the activity.
 */
package com.dorroria.face.swap.juggler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class Help extends Activity {
	
	
	/**
	 * Option values sent by EditScreen.showHelp; 0 stands for no option.
	 */
	public static int FIRST_SCREEN = 1;
	public static int SECOND_SCREEN = 2;
	
	int screenOption;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FaceSwap", "option "+getIntent().getIntExtra("option", 0));
		// 0 is the value used when the extra is missing.
		screenOption = getIntent().getIntExtra("option", 0);
		
		if(screenOption == 0) finish();
		// 1 is the only id that onCreateDialog fills in.
		showDialog(1);


	}

	
	@Override
	public void onBackPressed() {
		dismissDialog(1);
		finish();
		super.onBackPressed();
		

	}
	
	/**
	 * Builds the dialog for id 1; any other id returns a bare Dialog. An option that matches
	 * neither constant keeps the layout's own background.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		switch (id) {

		case 1:
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.helpscreen);
			RelativeLayout parent = (RelativeLayout)dialog.findViewById(R.id.parent);
			
			if(screenOption == FIRST_SCREEN){
				parent.setBackgroundResource(R.drawable.helping_screen_1);
			}else if(screenOption == Help.SECOND_SCREEN){
				parent.setBackgroundResource(R.drawable.helping_screen_2);
			}
			
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			// The cancel and dismiss listeners both finish the activity, so a touch outside, back
			// on the dialog or the close button each end Help.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();

				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					finish();

				}
			});

			final Dialog finaldialog = dialog;
			RelativeLayout mainlayout = (RelativeLayout) dialog
					.findViewById(R.id.parent);
			ImageButton cancel = (ImageButton) dialog
					.findViewById(R.id.cancelbtn);

			mainlayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					finaldialog.dismiss();
					finish();

				}
			});

			break;
		}

		return dialog;

	}

}
