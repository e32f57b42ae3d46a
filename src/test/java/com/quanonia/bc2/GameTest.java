/*
 * Checks bc2 and its bridge to the engine under Robolectric: asset copying and frame order, input
 * forwarding, calls the engine makes back into Java, and streamed sound. The engine's calls are
 * read as text records from ShadowKarismaBridge.mCalls, and a listener set in setUp catches every
 * AudioTrack write. setUp wipes the bc2 folder, clears the bridge's owner and records, and builds
 * a fully set-up bc2, so each test starts from a fresh activity. Sound timing relies on
 * ShadowDeviceAudioTrack, whose head moves in real time and counts underruns.
 */
package com.quanonia.bc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The game activity bc2, the engine's calls both ways, and the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private static final File FOLDER = new File("/sdcard/bc2");
	/**
	 * The listener fills it on the audio thread and the test reads it, so every access holds its
	 * lock.
	 */
	private final List<byte[]> mWritten = new ArrayList<byte[]>();
	private ActivityController<bc2> mController;
	private bc2 mActivity;
	private AudioTrack mTrack;

	@Before
	public void setUp()
	{
		for (File lFile : FOLDER.exists() ? FOLDER.listFiles() : new File[0])
			lFile.delete();
		// Makes sure the folder's parent exists before the activity starts; the first test expects
		// the title images in FOLDER right after setup.
		FOLDER.getParentFile().mkdirs();
		// Cleared before each build, as engineOpensUrlAndQuits also does, so no earlier activity
		// is left as the bridge's owner.
		KarismaBridge.mOwnerActivity = null;
		ShadowKarismaBridge.mCalls.clear();
		ShadowAudioTrack.addAudioDataListener((aTrack, aData, aFormat) -> {
			mTrack = aTrack;
			synchronized (mWritten) { mWritten.add(aData); }
		});
		// setup() runs create, start, post-create, resume and visible, so onCreate has already
		// started the audio thread and created the engine context.
		mController = Robolectric.buildActivity(bc2.class).setup();
		mActivity = mController.get();
	}

	private List<String> calls()
	{
		// A copy, so a test's retainAll leaves the recorded list alone and later records do not
		// change what is asserted.
		return new ArrayList<String>(ShadowKarismaBridge.mCalls);
	}

	@Test
	public void startCopiesAssetsAndFramesReachEngine() throws Exception
	{
		// Byte lengths of the two title images expected in the folder once the activity has
		// started.
		assertEquals(1871, new File(FOLDER, "title.png").length());
		assertEquals(939, new File(FOLDER, "title_480.png").length());
		assertTrue(calls().contains("createContext"));

		GLSurfaceView.Renderer lRenderer = StartApp.renderer(mActivity);
		lRenderer.onSurfaceCreated(StartApp.GL, null);
		lRenderer.onSurfaceChanged(StartApp.GL, 10, 10);
		lRenderer.onDrawFrame(StartApp.GL);
		// The first frame after onSurfaceChanged gives the resize record but no render; render
		// comes only with the next frame.
		assertTrue(calls().contains("resize 320 470"));
		assertFalse(calls().contains("render"));
		lRenderer.onDrawFrame(StartApp.GL);
		assertTrue(calls().contains("render"));

		mController.pause().stop().destroy();
		assertTrue(calls().contains("destroyContext"));
	}

	@Test
	public void inputReachesEngine()
	{
		MotionEvent.PointerProperties[] lProperties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		lProperties[0].id = 3;
		lProperties[1].id = 7;
		MotionEvent.PointerCoords[] lCoords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		lCoords[0].x = 10;
		lCoords[0].y = 20;
		lCoords[1].x = 30;
		lCoords[1].y = 40;
		// ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits, so only the second
		// pointer, id 7 at 30,40, should reach the engine.
		int lPointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		mActivity.onTouchEvent(MotionEvent.obtain(0, 0, lPointerDown, 2, lProperties, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
		// A move sends both pointers, each as a record with action 2.
		mActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, lProperties, lCoords, 0, 0, 1, 1, 0, 0, 0, 0));
		// ACTION_UP is 1 and KEYCODE_DPAD_LEFT is 21, so the expected record is "key 1 21".
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// The back down and up go to the activity's own handling and must end in a single
		// backPressed record and no key record.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		mController.windowFocusChanged(false);

		List<String> lCalls = calls();
		// The filter also keeps "touch 5 10.0 20.0 3", so a record for the first pointer on
		// pointer down would make the two lists differ.
		lCalls.retainAll(Arrays.asList("touch 5 30.0 40.0 7", "touch 2 10.0 20.0 3", "touch 2 30.0 40.0 7",
				"key 1 21", "backPressed", "focus 0", "touch 5 10.0 20.0 3"));
		assertEquals(Arrays.asList("touch 5 30.0 40.0 7", "touch 2 10.0 20.0 3", "touch 2 30.0 40.0 7",
				"key 1 21", "backPressed", "focus 0"), lCalls);
		// Back is left to the engine, so the activity must not finish.
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void soundComesFromEngineAndResumesAfterPause() throws Exception
	{
		KarismaBridge.EnableSound();
		playsWithoutGaps();
		synchronized (mWritten)
		{
			// The first write must not be empty, and its first two bytes must not sum to zero.
			assertTrue(mWritten.get(0).length > 0 && mWritten.get(0)[0] + mWritten.get(0)[1] != 0);
		}
		GLSurfaceView.Renderer lRenderer = StartApp.renderer(mActivity);
		mController.pause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, mTrack.getPlayState());
		mController.resume();
		lRenderer.onSurfaceChanged(StartApp.GL, 10, 10);
		lRenderer.onDrawFrame(StartApp.GL);
		// One surface change after resume is not enough; the track stays paused until the second
		// change and frame.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, mTrack.getPlayState());
		lRenderer.onSurfaceChanged(StartApp.GL, 10, 10);
		lRenderer.onDrawFrame(StartApp.GL);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mTrack.getPlayState());
		playsWithoutGaps();

		// DisableSound and EnableSound change the track's state at once, without waiting for a
		// frame.
		KarismaBridge.DisableSound();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, mTrack.getPlayState());
		KarismaBridge.EnableSound();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mTrack.getPlayState());
	}

	/** Eight more refills come while the track plays, each before the track has run dry. */
	private void playsWithoutGaps() throws Exception
	{
		int lWrites;
		synchronized (mWritten) { lWrites = mWritten.size(); }
		// Waits for more than eight writes beyond the count taken just above.
		StartApp.waitFor(() -> { synchronized (mWritten) { return mWritten.size() > lWrites + 8; } });
		synchronized (mWritten) { assertTrue(mWritten.size() > lWrites + 8); }
		// ShadowDeviceAudioTrack counts an underrun each time its real-time head reaches the end
		// of the written data, so zero means every refill came in time.
		assertEquals(0, mTrack.getUnderrunCount());
	}

	/**
	 * A display with two configs of 8 bits a channel, one without depth and stencil and one with.
	 * The host cannot load the device's EGL, so this answers in its place.
	 */
	private static class TwoConfigsEGL implements EGL10
	{
		final EGLConfig mPlain = new EGLConfig() {}, mDeep = new EGLConfig() {};
		public boolean eglChooseConfig(EGLDisplay aDisplay, int[] aAttribs, EGLConfig[] aConfigs, int aSize, int[] aNum)
		{
			// A null array is a count-only query: only aNum is set, and it is 2 either way.
			if (aConfigs != null)
			{
				aConfigs[0] = mPlain;
				aConfigs[1] = mDeep;
			}
			aNum[0] = 2;
			return true;
		}
		public boolean eglGetConfigAttrib(EGLDisplay aDisplay, EGLConfig aConfig, int aAttrib, int[] aValue)
		{
			boolean lDepth = aAttrib == EGL10.EGL_DEPTH_SIZE || aAttrib == EGL10.EGL_STENCIL_SIZE;
			// Depth and stencil read 24 on mDeep and 0 on mPlain; every other attribute, the
			// colour channels included, reads 8.
			aValue[0] = lDepth ? (aConfig == mDeep ? 24 : 0) : 8;
			return true;
		}
		public int eglGetError() { return EGL10.EGL_SUCCESS; }
		public boolean eglCopyBuffers(EGLDisplay aDisplay, EGLSurface aSurface, Object aPixmap) { return false; }
		public EGLContext eglCreateContext(EGLDisplay aDisplay, EGLConfig aConfig, EGLContext aShare, int[] aAttribs) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay aDisplay, EGLConfig aConfig, int[] aAttribs) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay aDisplay, EGLConfig aConfig, Object aPixmap, int[] aAttribs) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay aDisplay, EGLConfig aConfig, Object aWindow, int[] aAttribs) { return null; }
		public boolean eglDestroyContext(EGLDisplay aDisplay, EGLContext aContext) { return false; }
		public boolean eglDestroySurface(EGLDisplay aDisplay, EGLSurface aSurface) { return false; }
		public boolean eglGetConfigs(EGLDisplay aDisplay, EGLConfig[] aConfigs, int aSize, int[] aNum) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int aReadDraw) { return null; }
		public EGLDisplay eglGetDisplay(Object aNativeDisplay) { return null; }
		public boolean eglInitialize(EGLDisplay aDisplay, int[] aVersion) { return false; }
		public boolean eglMakeCurrent(EGLDisplay aDisplay, EGLSurface aDraw, EGLSurface aRead, EGLContext aContext) { return false; }
		public boolean eglQueryContext(EGLDisplay aDisplay, EGLContext aContext, int aAttrib, int[] aValue) { return false; }
		public String eglQueryString(EGLDisplay aDisplay, int aName) { return null; }
		public boolean eglQuerySurface(EGLDisplay aDisplay, EGLSurface aSurface, int aAttrib, int[] aValue) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay aDisplay, EGLSurface aSurface) { return false; }
		public boolean eglTerminate(EGLDisplay aDisplay) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int aEngine, Object aBindTarget) { return false; }
	}

	@Test
	public void configChooserFallsBackToConfigWithDepth() throws Exception
	{
		Constructor<?> lConstructor = Class.forName("com.quanonia.bc2.DemoGLSurfaceView$ConfigChooser")
				.getDeclaredConstructor(int.class, int.class, int.class, int.class, int.class, int.class);
		// The chooser is a class nested in DemoGLSurfaceView and is built by reflection;
		// setAccessible lets the test call its constructor whatever that constructor's access.
		lConstructor.setAccessible(true);
		GLSurfaceView.EGLConfigChooser lChooser = (GLSurfaceView.EGLConfigChooser) lConstructor.newInstance(5, 6, 5, 0, 16, 8);
		TwoConfigsEGL lEGL = new TwoConfigsEGL();
		// Both configs report 8 for every other attribute, so they differ only in depth and
		// stencil, and the chooser must pick mDeep.
		assertSame(lEGL.mDeep, lChooser.chooseConfig(lEGL, null));
	}

	@Test
	public void openResourceFindsAssetByPrefix()
	{
		// A name prefix is enough: "title_4" finds an asset 669 bytes long, opened through a valid
		// descriptor at a positive offset.
		RawResource lRes = KarismaBridge.OpenResource("title_4");
		assertEquals(0, lRes.status);
		assertEquals(669, lRes.len);
		assertTrue(lRes.offset > 0 && lRes.jfd.valid());
		// A name that matches nothing gives status 1; "images", which the listing shadow reports
		// as a folder name, gives status 2.
		assertEquals(1, KarismaBridge.OpenResource("nothing").status);
		assertEquals(2, KarismaBridge.OpenResource("images").status);
	}

	@Test
	public void engineOpensUrlAndQuits()
	{
		KarismaBridge.OpenURL("http://localhost/news");
		// OpenURL must start an ACTION_VIEW intent for exactly the given address.
		Intent lIntent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lIntent.getAction());
		assertEquals(Uri.parse("http://localhost/news"), lIntent.getData());
		KarismaBridge.ExitApplication();
		assertTrue(mActivity.isFinishing());

		// Cleared again before a second bc2 is built, so onNativeException is checked against that
		// new activity.
		KarismaBridge.mOwnerActivity = null;
		bc2 lActivity = Robolectric.buildActivity(bc2.class).setup().get();
		KarismaBridge.onNativeException("crash");
		assertTrue(lActivity.isFinishing());
	}

	@Test
	public void keyboardAndSliderFollowConfiguration()
	{
		Configuration lConfig = new Configuration(mActivity.getResources().getConfiguration());
		// Hidden navigation with a QWERTY keyboard must read as keyboard closed, slider state 0
		// and keyboard type 1.
		lConfig.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
		lConfig.keyboard = Configuration.KEYBOARD_QWERTY;
		mController.configurationChange(lConfig);
		assertEquals(0, KarismaBridge.GetKeyboardOpened());
		assertEquals(0, KarismaBridge.GetSliderState());
		assertEquals(1, KarismaBridge.GetKeyboardType());

		lConfig.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
		// Visible navigation with a 12-key keyboard turns both states to 1 and gives type 2.
		lConfig.keyboard = Configuration.KEYBOARD_12KEY;
		mController.configurationChange(lConfig);
		assertEquals(1, KarismaBridge.GetKeyboardOpened());
		assertEquals(1, KarismaBridge.GetSliderState());
		assertEquals(2, KarismaBridge.GetKeyboardType());
		// Each change reaches the engine through onConfigurationChanged as a keyboardVisible
		// record.
		assertTrue(calls().containsAll(Arrays.asList("keyboardVisible 0", "keyboardVisible 1")));
		assertFalse(mActivity.isFinishing());
	}
}
