/*
 * Shows the download screens for game data over a title bitmap and reports the outcome to an
 * IDownloadActivity listener. The constructor loads the title image and records itself as the last
 * instance made. The data file, the free-space check and the listener's result all use the folder
 * given to setAssetPath. init moves to the UI thread and either reports -1 at once, when a file of
 * the expected length already exists, or opens screen 0. setState swaps one CustomView for the
 * next, and state 2 starts a background download whose outcome comes back on the UI thread as -1
 * or as screen 3.
 */
package com.renmelor.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the download screens over the title image: 0 the prompt, 2 the download, 3 its failure,
 * 4 not enough space, 6 no Wi-Fi. The download address and size come from the settings
 * download_url and download_size.
 */
public class DownloadActivity {
	/***************************************************************************
	 *** Members
	 **************************************************************************/
	private static final String TAG = "DownloadActivity";
	/**
	 * Last instance built; getMainActivity hands it out, and each newer DownloadActivity replaces
	 * it.
	 */
	private static DownloadActivity mMainActivity = null;

	/**
	 * Title image; it stays null when the asset cannot be opened or decoded.
	 */
	public Bitmap bmpBg;
	private Activity mActivity;
	private Context mContext;
	private IDownloadActivity mListener;
	private CustomView mView = null;
	private String mAssetPath;
	/***************************************************************************
	 *** Public Function
	 **************************************************************************/
	public DownloadActivity(Activity activity, String titleImage) {
		mActivity = activity;
		mMainActivity = this;
		try {
			InputStream lIS = activity.getAssets().open(titleImage);
			bmpBg = BitmapFactory.decodeStream(lIS);
			lIS.close();
		} catch (IOException e) {
			// A missing title image is only logged, and the object stays usable with bmpBg null.
			Log.e(TAG, "Cannot open " + titleImage + ": " + e);
		}
	}

	public DownloadActivity(Activity activity) {
		this(activity, "title.png");
	}

	public static DownloadActivity getMainActivity() {
		return mMainActivity;
	}

	public void setAssetPath(String path, boolean create) {
		mAssetPath = path;
		File lDir = new File(path);
		// Creates the folder and any missing parents only when asked to and only when it is not
		// yet a directory.
		if (create && !lDir.isDirectory())
			lDir.mkdirs();
	}

	/**
	 * Runs on the GL thread once the surface exists, so the screens are shown on the UI thread.
	 */
	public void init(Activity activity, Context context, IDownloadActivity listener, GL10 gl) {
		// Replaces the activity given to the constructor; the screens, the settings and the
		// download all use these three from now on.
		mActivity = activity;
		mContext = context;
		mListener = listener;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Data already in place skips every screen and reports -1 to the listener.
				if (isDownloaded())
					startGameActivity(-1);
				else
					setState(0);
			}
		});
	}

	public void onResume() {
		if (mView != null)
			mView.resume();
	}

	public void setState(int state) {
		Log.d(TAG, "setState " + state);
		// The old screen is cleaned first, so a MessageView's dialog is dismissed before the next
		// screen appears.
		if (mView != null)
			mView.clean();
		// Only 0, 2, 3, 4 and 6 build a new screen.
		switch (state) {
		case 0:
			mView = new DownloadMsgView(mContext);
			break;
		case 2:
			mView = new CustomView(mContext);
			startDownload();
			break;
		case 3:
			mView = new DownloadFailedView(mContext);
			break;
		case 4:
			// The required size is put into text 3, giving "The game data needs <size> of free
			// space..."; the Exit button passes nextState 0, which MessageView reads as quit.
			mView = new MessageView(mContext, Language.getString(2),
					Language.getString(3, new String[]{getRequiredSpaceForDownload()}), Language.getString(4), 0);
			break;
		case 6:
			// The No Wi-Fi warning's button goes on to state 2, the download itself; cancelling
			// the warning quits.
			mView = new MessageView(mContext, Language.getString(6), Language.getString(7), Language.getString(5), 2);
			break;
		}
		// init() first: it sets LinearLayout params that the content frame would not take.
		mView.init();
		mActivity.setContentView(mView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void startGameActivity(int result) {
		// Every screen ends by calling this; the listener gets the folder set by setAssetPath
		// together with the code.
		mListener.onResult(mAssetPath, result);
	}

	public String getApplicationName() {
		return mActivity.getPackageManager().getApplicationLabel(mActivity.getApplicationInfo()).toString();
	}

	public String getRequiredSpaceForDownload() {
		return Formatter.formatFileSize(mActivity, getDownloadSize());
	}

	public boolean isSpaceAvailableForDownload() {
		StatFs lStat = new StatFs(mAssetPath);
		// The cast widens before multiplying: 1,000,000 free blocks of 4096 bytes make
		// 4,096,000,000, beyond int's 2,147,483,647, so an int product would wrap.
		return (long) lStat.getAvailableBlocks() * lStat.getBlockSize() >= getDownloadSize();
	}

	public boolean isWifiAvailable() {
		ConnectivityManager lManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lInfo = lManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Missing Wi-Fi network info, or info that is not connected, counts as no Wi-Fi; other
		// network types are not looked at.
		return lInfo != null && lInfo.isConnected();
	}
	/***************************************************************************
	 *** Private Function
	 **************************************************************************/
	private int getSettingId(String name, String type) {
		// Looks the setting up by name in this package's resources; getIdentifier gives 0 when no
		// such resource exists, and reading id 0 throws Resources.NotFoundException.
		return mActivity.getResources().getIdentifier(name, type, mActivity.getPackageName());
	}

	private String getDownloadUrl() {
		return mActivity.getString(getSettingId("download_url", "string"));
	}

	private long getDownloadSize() {
		// An int resource, widened to long for the size comparisons.
		return mActivity.getResources().getInteger(getSettingId("download_size", "integer"));
	}

	private File getDownloadFile() {
		String lUrl = getDownloadUrl();
		// The file takes the address's last path part, so an address ending in /bc2.dat gives
		// bc2.dat in the asset folder; with no slash, -1 + 1 = 0 keeps the whole string.
		return new File(mAssetPath, lUrl.substring(lUrl.lastIndexOf('/') + 1));
	}

	private boolean isDownloaded() {
		// Exact match only: a missing file has length 0, and both a shorter and a longer file
		// count as not downloaded.
		return getDownloadFile().length() == getDownloadSize();
	}

	/**
	 * Fetches the data off the UI thread; a short or failed download leads to state 3.
	 */
	private void startDownload() {
		new Thread() {
			public void run() {
				boolean lDone = false;
				try {
					HttpURLConnection lConnection = (HttpURLConnection) new URL(getDownloadUrl()).openConnection();
					InputStream lIS = lConnection.getInputStream();
					OutputStream lOS = new FileOutputStream(getDownloadFile());
					// Copies in 64 KiB chunks; read returns -1 at the end of the stream, which
					// ends the loop.
					byte[] lBuffer = new byte[65536];
					int lRead;
					while ((lRead = lIS.read(lBuffer)) > 0)
						lOS.write(lBuffer, 0, lRead);
					lOS.close();
					lIS.close();
					lConnection.disconnect();
					// Success is judged by the final file length, not by the transfer, so a body
					// one byte short leaves lDone false.
					lDone = isDownloaded();
				} catch (IOException e) {
					// Any IOException leaves lDone false, so the failure screen follows.
					Log.e(TAG, "Download failed: " + e);
				}
				// lDone is reassigned above, so the inner Runnable needs this final copy to
				// capture it.
				final boolean lResult = lDone;
				// The outcome goes to the UI thread because setState builds views and sets the
				// content.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (lResult)
							startGameActivity(-1);
						else
							setState(3);
					}
				});
			}
		}.start();
	}

	/**
	 * Plain message for states 4 and 6: its button leads to nextState (0 quits), cancelling quits.
	 */
	private class MessageView extends CustomView {
		AlertDialog dialog;

		public MessageView(Context context, String title, String text, String button, final int nextState) {
			super(context);
			dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(text).setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog, for example with back, reports 0 to the
							// listener just as the Exit button does.
							startGameActivity(0);
						}
					})
					.setPositiveButton(button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// nextState 0 means quit rather than the prompt screen, so a
							// MessageView never leads back to state 0.
							if (nextState == 0)
								startGameActivity(0);
							else
								setState(nextState);
						}
					}).create();
		}

		public void init() {
			super.init();
			dialog.show();
		}

		public void clean() {
			super.clean();
			// Dismissed here so the dialog does not stay on screen over the next state's view.
			dialog.dismiss();
		}

		public void resume() {
			// Shows the same dialog again, with its title, text and listeners unchanged.
			dialog.show();
		}
	}
}
