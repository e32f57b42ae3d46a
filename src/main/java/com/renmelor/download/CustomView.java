/*
 * Base layout for the download screens. init applies full-width vertical layout parameters and
 * installs a background that draws the main activity's bitmap centered. Subclasses override init,
 * clean and resume, call super first, and build their content with the static addButton helper.
 */
package com.renmelor.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class CustomView extends LinearLayout implements IDownloadView{
	/***************************************************************************
	 *** Members
	 **************************************************************************/
	protected static final float TEXT_BODY_SIZE  = 16;
	/**
	 * The handler stays null in this class.
	 */
	protected Handler mHandler = null;
	protected Context context;
	/***************************************************************************
	 *** Public Function
	 **************************************************************************/
	public CustomView(Context context) {
		super(context);
		this.context=context;
	}
	public void init(){
		showBackground();
	}
	public void clean(){
		
	}
	public void resume(){}
	
	protected void showBackground() {
		// FILL_PARENT width with WRAP_CONTENT height; children stack vertically from the top.
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.TOP);
		
	    BackGround bg = new BackGround();
	    setBackgroundDrawable(bg);
	}
	
	/**
	 * Draws the bitmap held by the main activity on each draw call, so changing that bitmap
	 * changes every view using this background.
	 */
	class BackGround extends Drawable {
        public BackGround() {}

        @Override
        public void draw(Canvas canvas) {
        	// With a null bitmap nothing is drawn. Otherwise each offset is half the size
        	// difference, so on a 480-pixel-wide canvas a 320-pixel bitmap starts at x = 80, and a
        	// bitmap wider than the canvas gets a negative offset and is cropped equally on both
        	// sides.
        	if(DownloadActivity.getMainActivity().bmpBg!=null)
        		canvas.drawBitmap(DownloadActivity.getMainActivity().bmpBg,
                (canvas.getWidth() - DownloadActivity.getMainActivity().bmpBg.getWidth()) >> 1,
                (canvas.getHeight() - DownloadActivity.getMainActivity().bmpBg.getHeight()) >> 1,
                null);
        }
        @Override
        public void setAlpha(int alpha) {
        }
        @Override
        public void setColorFilter(ColorFilter cf) {
        }
        @Override
        public int getOpacity() {
            // Alpha and color filters are ignored, so the opacity is reported as UNKNOWN.
            return PixelFormat.UNKNOWN;
        }
    }
	
	public static Button addButton(
			Context parent, 
			LinearLayout view,
			String label) {
		Button btn = new Button(parent);
		// Weight 1.0 makes buttons added to the same horizontal row share its width equally.
		LayoutParams param = new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT, 
				1.0f);
		btn.setLayoutParams(param);
		btn.setPadding(15, 15, 15, 15);
		btn.setTextSize(TEXT_BODY_SIZE);
		btn.setText(label);
		view.addView(btn);
		return btn;
	}
}
