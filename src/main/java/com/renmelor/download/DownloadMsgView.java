/*
 * Shows a cancelable dialog that asks before a download. Its message is formatted with the
 * application name and the required space. init builds the dialog and shows it, and resume shows
 * it again only if it exists. Cancelling starts the game activity with 0, while the button sends
 * the main activity to state 4, 2 or 6, depending on free space and Wi-Fi.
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

public class DownloadMsgView extends CustomView {
	/***************************************************************************
	 *** Members
	 **************************************************************************/
	Dialog dialog;
	LinearLayout mainLayout;
	Button lskBtn;
	/***************************************************************************
	 *** Public Function
	 **************************************************************************/
	public DownloadMsgView(Context context) {
		super(context);
		this.context=context;
	}
	public void init(){
		super.init();
		createContent(this);
		showContent(this);
	}

	public void clean() {
		super.clean();
		try{
			// Any exception from dismiss, including a null dialog when init has not run, is
			// swallowed.
			dialog.dismiss();
		}catch(Exception e){}
	}
	
	public void resume() {
		// The null check lets resume be called before init without failing.
		if(dialog!=null)
			showContent(this);
	}

	/***************************************************************************
	 *** Private Function
	 **************************************************************************/
	private void createContent(View viewParent) {
		dialog = new Dialog(context);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelable, but not by touching outside, so only explicit cancels reach the cancel
		// listener.
		dialog.setTitle(Language.getString(0));
		
		mainLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				1.0f);
		mainLayout.setLayoutParams(lp);
		mainLayout.setOrientation(VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		
		LinearLayout middleLayout = new LinearLayout(context);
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
		
		
		// Language string 1 is filled with two arguments, the application name and then the
		// required space, both read from the main activity when the content is built.
		textView.setText(Language.getString(1,
				new String[]{DownloadActivity.getMainActivity().getApplicationName(),
							 DownloadActivity.getMainActivity().getRequiredSpaceForDownload()}));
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
		
		// The only button; its weight of 1.0 makes it span the bottom row.
		lskBtn = addButton(context,layoutSoftkey,Language.getString(5));
		// Resulting tree: mainLayout holds middleLayout, which wraps the scrolling message, above
		// the button row.
		middleLayout.addView(scrollView);
		mainLayout.addView(middleLayout);
		mainLayout.addView(layoutSoftkey);
	}
	private void showContent(View viewParent) {
		// Listeners are replaced on each showContent call, so resume does not stack duplicate
		// handlers.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DownloadActivity.getMainActivity().startGameActivity(0);
			}
		});
		lskBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg) {
				dialog.dismiss();
				// Space is checked before Wi-Fi. Without enough space the state is 4 whatever the
				// network. With enough space the state is 2 when Wi-Fi is available, and 6
				// otherwise.
				if(!DownloadActivity.getMainActivity().isSpaceAvailableForDownload())
					DownloadActivity.getMainActivity().setState(4);				 
				else if(DownloadActivity.getMainActivity().isWifiAvailable())
					DownloadActivity.getMainActivity().setState(2);
				 else
					 DownloadActivity.getMainActivity().setState(6);							 
			}
		});
		// Sets mainLayout as the dialog content again and shows the dialog; this runs on every
		// init and resume call.
		dialog.setContentView(mainLayout);
		dialog.show();
	}
}
