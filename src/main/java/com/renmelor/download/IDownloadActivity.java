package com.renmelor.download;

/**
 * Implemented by the activity that hosts the download; it gets the asset path and the result,
 * -1 when the data is in place, 0 when the user quit.
 */
public interface IDownloadActivity {
	/**
	 * Cancelling any message dialog also gives result 0.
	 */
	public void onResult(String assetPath, int result);
}
