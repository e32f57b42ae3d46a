package com.quanonia.bc2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric, which is the Android host here, and plays the parts of the
 * device that Robolectric lacks: the GL driver (it calls each GL surface's renderer, with a GL10
 * that answers defaults), free space where the data goes, Wi-Fi, and the system starting the
 * activity that EADownloader asks for. It presses the prompt's button once, as a user would.
 * Not a test: the README's start command runs it, beside the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp
{
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[]{GL10.class}, (aProxy, aMethod, aArgs) -> null);

	/** The GL thread's part: the renderer of the activity's GL surface. */
	public static GLSurfaceView.Renderer renderer(Activity aActivity) throws Exception
	{
		View lView = ((ViewGroup) aActivity.findViewById(android.R.id.content)).getChildAt(0);
		Field lField = GLSurfaceView.class.getDeclaredField("mRenderer");
		lField.setAccessible(true);
		return (GLSurfaceView.Renderer) lField.get(lView);
	}

	/** The device's part: free space where the data goes, and Wi-Fi connected or not. */
	public static void device(long aFreeBytes, boolean aWifi)
	{
		ShadowStatFs.registerStats("/sdcard/bc2", (int) (aFreeBytes / 4096), (int) (aFreeBytes / 4096), (int) (aFreeBytes / 4096));
		Context lContext = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) lContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(aWifi ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, aWifi));
	}

	/** Runs the main looper until aCondition holds, for ten seconds at the most. */
	public static void waitFor(BooleanSupplier aCondition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !aCondition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The system's part: the next activity the app asked for, once it has. */
	public static Intent nextStartedActivity() throws InterruptedException
	{
		Intent[] lIntent = new Intent[1];
		waitFor(() -> (lIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return lIntent[0];
	}

	/** The views of a dialog's window that show text, buttons included. */
	public static List<TextView> texts(Dialog aDialog)
	{
		List<TextView> lTexts = new ArrayList<TextView>();
		collect(aDialog.getWindow().getDecorView(), lTexts);
		return lTexts;
	}

	private static void collect(View aView, List<TextView> aTexts)
	{
		if (aView instanceof TextView && aView.getVisibility() == View.VISIBLE)
			aTexts.add((TextView) aView);
		else if (aView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				collect(((ViewGroup) aView).getChildAt(i), aTexts);
	}

	/** Presses the first button that the dialog shows. */
	public static void press(Dialog aDialog)
	{
		for (TextView lView : texts(aDialog))
			if (lView instanceof Button)
			{
				lView.performClick();
				return;
			}
	}

	@Test
	public void run() throws Exception
	{
		device(1L << 30, true);
		Context lContext = RuntimeEnvironment.getApplication();
		Intent lLaunch = lContext.getPackageManager().getLaunchIntentForPackage(lContext.getPackageName());
		Activity lDownloader = Robolectric.buildActivity(EADownloader.class, lLaunch).setup().get();
		// The renderer is called on this thread, not on a GLSurfaceView thread of its own as on a
		// device.
		renderer(lDownloader).onSurfaceCreated(GL, null);

		Dialog lPrompt = ShadowDialog.getLatestDialog();
		if (lPrompt == null)
			System.out.println("no prompt: the data is in place already");
		else
		{
			for (TextView lText : texts(lPrompt))
				System.out.println("screen: " + lText.getText());
			press(lPrompt);
		}
		Intent lGame = nextStartedActivity();
		for (File lFile : new File("/sdcard/bc2").listFiles())
			System.out.println("data: " + lFile + ", " + lFile.length() + " bytes");
		if (lGame == null)
		{
			System.out.println("no activity started");
			return;
		}
		System.out.println("started: " + lGame.getComponent().getClassName());
		// On a device the system starts this activity. Here it is built from the intent the app
		// asked for.
		Activity lActivity = Robolectric.buildActivity(bc2.class, lGame).setup().get();
		GLSurfaceView.Renderer lRenderer = renderer(lActivity);
		lRenderer.onSurfaceCreated(GL, null);
		lRenderer.onSurfaceChanged(GL, 470, 320);
		for (int i = 0; i < 3; i++)
			lRenderer.onDrawFrame(GL);
		System.out.println("engine received: " + ShadowKarismaBridge.mCalls + ", sound updates: " + ShadowKarismaBridge.mSoundUpdates);
	}
}
