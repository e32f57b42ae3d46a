/*
 * Shows a cancelable dialog with a scrolling message and one button after a download has failed.
 * init builds the layouts through createContent and then opens the dialog through showContent.
 * resume reuses that dialog, so init must run first. Cancelling the dialog starts the game
 * activity with 0, and the button moves the main activity to state 2.
 */
package com.renmelor.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DownloadFailedView extends CustomView {
	/***************************************************************************
	 *** Members
	 **************************************************************************/
	Dialog dialog;
	LinearLayout mainLayout;
	Button lskBtn;
	/***************************************************************************
	 *** Public Function
	 **************************************************************************/
	public DownloadFailedView(Context context) {
		super(context);
		this.context = context;
	}
	public void init(){
		super.init();
		// createContent must run before showContent, because showContent dereferences dialog,
		// lskBtn and mainLayout.
		createContent(this);
		showContent(this);
	}
	
	public void clean() {
		super.clean();
		try{
			// Any exception from dismiss, including a null dialog when init has not run, is
			// swallowed so that clean always returns.
			dialog.dismiss();
		}catch (Exception e) {}
	}
	
	public void resume() {
		// There is no null check here, so calling resume before init fails on the null dialog.
		showContent(this);
	}
	
	/***************************************************************************
	 *** Private Function
	 **************************************************************************/
	private void createContent(View viewParent) {
		dialog = new Dialog(context);
		// Cancelable but not on outside touches, so the cancel listener runs only for explicit
		// cancels such as the back key.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Title and body text are looked up by index in Language; the indices are fixed in code.
		dialog.setTitle(Language.getString(11));
		
		mainLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1.0f);
		mainLayout.setLayoutParams(lp);
		mainLayout.setOrientation(VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		
		LinearLayout middleLayout = new LinearLayout(context);
		// The lp variable is reused, and each child gets a fresh FILL_PARENT by WRAP_CONTENT
		// params object with weight 1.0.
		lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1.0f);
		middleLayout.setLayoutParams(lp);
		middleLayout.setOrientation(VERTICAL);
		middleLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		ScrollView scrollView = new ScrollView(context);
		lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1.0f);
		scrollView.setLayoutParams(lp);
		scrollView.setForegroundGravity(Gravity.CENTER_VERTICAL);
		
		TextView textView = new TextView(context);
		textView.setClickable(false);
		textView.setCursorVisible(false);
		textView.setPadding(10, 10, 10, 10);
		textView.setTextSize(TEXT_BODY_SIZE);
		textView.setText(Language.getString(12));
		scrollView.addView(textView);
		
		LinearLayout layoutSoftkey = new LinearLayout(context);
		lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1.0f);
		layoutSoftkey.setLayoutParams(lp);
		layoutSoftkey.setPadding(5, 0, 5, 5);
		layoutSoftkey.setOrientation(HORIZONTAL);
		layoutSoftkey.setGravity(Gravity.BOTTOM);
		
		// The single button sits in a horizontal bottom row, and its weight fills the row.
		lskBtn = addButton(context,layoutSoftkey,Language.getString(14));
		
		
		// Resulting tree: mainLayout holds middleLayout (ScrollView with the message) above the
		// button row.
		middleLayout.addView(scrollView);
		mainLayout.addView(middleLayout);
		mainLayout.addView(layoutSoftkey);

	}
	
	private void showContent(View viewParent) {
		// Listeners are set again on every showContent call, which replaces the previous ones
		// rather than adding to them.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DownloadActivity.getMainActivity().startGameActivity(0);
			}
		});
		lskBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg) {
				dialog.dismiss();
				DownloadActivity.getMainActivity().setState(2);
			}
		});
		dialog.setContentView(mainLayout);
		dialog.show();
		
	}
}
