package com.quanonia.bc2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The game: runs the native engine through KarismaBridge in a DemoGLSurfaceView, with the sound
 * streamed by AudioThread, and hands the input to the engine.
 */
public class bc2 extends Activity
{
	public AudioThread mAudioThread;
	private DemoGLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView below; Android throws if a window feature is requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		KarismaBridge.init(this);
		Display display = getWindowManager().getDefaultDisplay();
		KarismaBridge.SetWidthHeightScreen(display.getWidth(), display.getHeight());
		KarismaBridge.createContext();

		mAudioThread = new AudioThread();
		mAudioThread.start();
		mGLView = new DemoGLSurfaceView(this);
		setContentView(mGLView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
		mAudioThread.PauseSound();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The sound comes back from DemoGLSurfaceView once the surface has changed twice.
		mGLView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		KarismaBridge.destroyContext();
		super.onDestroy();
	}

	/**
	 * A move concerns every pointer; the other actions concern only the pointer at the action
	 * index.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int lAction = event.getActionMasked();
		// A second finger down arrives as ACTION_POINTER_DOWN with action index 1, so only pointer
		// 1 is sent; a move with two pointers sends indexes 0 and 1.
		int lFirst = (lAction == MotionEvent.ACTION_MOVE) ? 0 : event.getActionIndex();
		int lLast = (lAction == MotionEvent.ACTION_MOVE) ? event.getPointerCount() - 1 : lFirst;
		// The engine gets the pointer id, which stays with a finger, not the index, which can
		// shift when another finger lifts.
		for (int i = lFirst; i <= lLast; i++)
			KarismaBridge.onTouchEvent(lAction, event.getX(i), event.getY(i), event.getPointerId(i));
		// Every touch counts as handled, so none goes on to the default handling.
		return true;
	}

	/**
	 * Every key but back goes to the engine; back reaches onBackPressed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		// Down (0) and up (1) are both sent with the Android key code, so an up on the left arrow
		// arrives as 1, 21.
		KarismaBridge.sendKeyEvent(event.getAction(), event.getKeyCode());
		return true;
	}

	/**
	 * The engine decides what back does; it quits through KarismaBridge.ExitApplication.
	 */
	@Override
	public void onBackPressed()
	{
		KarismaBridge.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The engine takes focus as 1 or 0.
		KarismaBridge.sendFocusEvent(hasFocus ? 1 : 0);
	}

	/**
	 * Opening or closing a keyboard or slider comes here (the manifest's configChanges).
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		KarismaBridge.setKeyboardVisible(KarismaBridge.GetKeyboardOpened());
	}

	public final void forceQuit()
	{
		Log.e(Constants.TAG, "Quitting");
		// finish() ends only this activity; onDestroy then destroys the engine context.
		finish();
	}

	public void handleNativeError(String aMsg)
	{
		Log.e(Constants.TAG, "Native error: " + aMsg);
		forceQuit();
	}

	public int iAmXPeriaPlay()
	{
		return Build.MODEL.startsWith("R800") ? 1 : 0;
	}

	public int iAmLowerDevice()
	{
		ActivityManager lManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getMemoryClass gives the heap limit in megabytes: 24 or less counts as a lower device,
		// 32 does not.
		return lManager.getMemoryClass() <= 24 ? 1 : 0;
	}

	public int iAmQualcomm()
	{
		return Build.HARDWARE.startsWith("qcom") ? 1 : 0;
	}
}
