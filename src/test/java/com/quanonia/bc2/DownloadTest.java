/*
 * Drives the download flow under Robolectric, from the launch of EADownloader, through its
 * dialogs, to the start of bc2. Each test sets the free space and Wi-Fi state through StartApp,
 * builds the activity, and may run a local HTTP server on the port and path of the download_url
 * setting. setUp empties the data folder so that no test sees another test's file, and tearDown
 * frees the port. shown() reads a dialog's text, and a finished download is checked through the
 * next started activity and the data file's length.
 */
package com.quanonia.bc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.renmelor.download.DownloadActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * EADownloader, from its launch through the download screens to the game's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * The tests expect the downloaded data here, and wholeDownloadSkipsPrompt writes this file by
	 * hand.
	 */
	private static final File DATA = new File("/sdcard/bc2/bc2.dat");
	private Context mContext;
	private HttpServer mServer;
	/**
	 * The test thread writes it and the server thread reads it, so a change made between attempts
	 * reaches the next response.
	 */
	private volatile int mServed;

	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		for (File lFile : DATA.getParentFile().exists() ? DATA.getParentFile().listFiles() : new File[0])
			lFile.delete();
	}

	@After
	public void tearDown()
	{
		if (mServer != null)
			mServer.stop(0);
	}

	private int setting(String aName, String aType)
	{
		return mContext.getResources().getIdentifier(aName, aType, mContext.getPackageName());
	}

	/** The content server on the download address, serving mServed bytes. */
	private void serve(int aLength) throws Exception
	{
		mServed = aLength;
		URL lUrl = new URL(mContext.getString(setting("download_url", "string")));
		// Binds to the loopback address on the setting's port, so the download reaches this server
		// rather than the network.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", lUrl.getPort()), 0);
		mServer.createContext(lUrl.getPath(), aExchange -> {
			// Each request gets mServed zero bytes with a matching length header, so a value one
			// short of size() produces a short file.
			aExchange.sendResponseHeaders(200, mServed);
			try (OutputStream lOS = aExchange.getResponseBody()) { lOS.write(new byte[mServed]); }
		});
		mServer.start();
	}

	private int size()
	{
		return mContext.getResources().getInteger(setting("download_size", "integer"));
	}

	private EADownloader launch(long aFreeBytes, boolean aWifi) throws Exception
	{
		StartApp.device(aFreeBytes, aWifi);
		EADownloader lActivity = Robolectric.buildActivity(EADownloader.class).setup().get();
		// Calls the renderer's onSurfaceCreated by hand with StartApp.GL, so the start-up that
		// waits for a surface runs inside the test.
		StartApp.renderer(lActivity).onSurfaceCreated(StartApp.GL, null);
		return lActivity;
	}

	private static String shown()
	{
		// Joins the text of every TextView in the latest dialog, one per line, so a failed
		// assertion prints all of the dialog's text.
		StringBuilder lText = new StringBuilder();
		for (TextView lView : StartApp.texts(ShadowDialog.getLatestDialog()))
			lText.append(lView.getText()).append('\n');
		return lText.toString();
	}

	private static void assertGameStarted(EADownloader aActivity) throws Exception
	{
		Intent lIntent = StartApp.nextStartedActivity();
		assertEquals(bc2.class.getName(), lIntent.getComponent().getClassName());
		// Starting bc2 is not enough: the downloader must also finish and kill its own process.
		assertTrue(aActivity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void launchShowsPromptWithNameAndSize() throws Exception
	{
		// 1L << 30 is 1,073,741,824 free bytes.
		launch(1L << 30, true);
		String lText = shown();
		assertTrue(lText, lText.contains("bc2") && lText.contains("100 kB"));
		assertEquals(800, DownloadActivity.getMainActivity().bmpBg.getWidth());
	}

	@Test
	public void titleImageFollowsScreenWidth() throws Exception
	{
		RuntimeEnvironment.setQualifiers("w480dp-h320dp");
		launch(1L << 30, true);
		assertEquals(480, DownloadActivity.getMainActivity().bmpBg.getWidth());
		RuntimeEnvironment.setQualifiers("w479dp-h320dp");
		launch(1L << 30, true);
		// One dp narrower than 480 drops to the 400-pixel-wide title image.
		assertEquals(400, DownloadActivity.getMainActivity().bmpBg.getWidth());
		RuntimeEnvironment.setQualifiers("w800dp-h480dp");
		launch(1L << 30, true);
		assertEquals(800, DownloadActivity.getMainActivity().bmpBg.getWidth());
	}

	@Test
	public void downloadFetchesDataAndStartsGame() throws Exception
	{
		serve(size());
		EADownloader lActivity = launch(1L << 30, true);
		StartApp.press(ShadowDialog.getLatestDialog());
		assertGameStarted(lActivity);
		assertEquals(size(), DATA.length());
	}

	@Test
	public void promptLeadsToNoSpaceOrNoWifi() throws Exception
	{
		// With no free bytes, the prompt's button leads to the space warning instead of a
		// download.
		launch(0, true);
		StartApp.press(ShadowDialog.getLatestDialog());
		assertTrue(shown(), shown().contains("Not enough space"));

		serve(size());
		EADownloader lActivity = launch(1L << 30, false);
		StartApp.press(ShadowDialog.getLatestDialog());
		assertTrue(shown(), shown().contains("No Wi-Fi"));
		// The No Wi-Fi button goes on to the download, which succeeds because of the server
		// started above.
		StartApp.press(ShadowDialog.getLatestDialog());
		assertGameStarted(lActivity);
	}

	@Test
	public void shortDownloadFailsAndRetryDownloads() throws Exception
	{
		serve(size() - 1);
		EADownloader lActivity = launch(1L << 30, true);
		Dialog lPrompt = ShadowDialog.getLatestDialog();
		StartApp.press(lPrompt);
		// The download runs on its own thread, so the test waits until the failure dialog replaces
		// the prompt.
		StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != lPrompt);
		assertTrue(shown(), shown().contains("Download failed"));
		// The retry is served the full size, so the file length matches and the game starts.
		mServed = size();
		StartApp.press(ShadowDialog.getLatestDialog());
		assertGameStarted(lActivity);
	}

	@Test
	public void wholeDownloadSkipsPrompt() throws Exception
	{
		DATA.getParentFile().mkdirs();
		try (OutputStream lOS = new FileOutputStream(DATA)) { lOS.write(new byte[size()]); }
		EADownloader lActivity = launch(1L << 30, true);
		// A file of exactly size() bytes means no dialog is ever built.
		assertNull(ShadowDialog.getLatestDialog());
		assertGameStarted(lActivity);
	}

	@Test
	public void cancelAndBackQuit() throws Exception
	{
		EADownloader lActivity = launch(1L << 30, true);
		ShadowDialog.getLatestDialog().cancel();
		StartApp.waitFor(lActivity::isFinishing);
		assertTrue(lActivity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		lActivity = launch(1L << 30, true);
		lActivity.onBackPressed();
		assertTrue(lActivity.isFinishing());
	}

	@Test
	public void focusShowsScreenAgain() throws Exception
	{
		EADownloader lActivity = launch(1L << 30, true);
		Dialog lPrompt = ShadowDialog.getLatestDialog();
		// Dismissed directly; regaining focus must show the very same dialog object again.
		lPrompt.dismiss();
		lActivity.onWindowFocusChanged(true);
		assertTrue(lPrompt.isShowing());
	}
}
