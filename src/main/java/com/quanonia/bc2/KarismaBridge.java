/*
 * Connects the Java side of the game to a native library. The activity calls init once; it stores
 * the owner activity, loads the library and copies the root-level asset files into the native
 * working folder. After that, the static wrappers pass touch, key, focus, sound, resize and render
 * calls to native methods. Native code calls back through the other public static methods to open
 * asset ranges, read keyboard and slider configuration, build a device identity string, open URLs,
 * quit, report errors and control the audio thread. All state is static and shared, and every
 * method that uses mOwnerActivity depends on init having run first.
 */
package com.quanonia.bc2;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class KarismaBridge {
	
	/**
	 * Set once by the first init call and never cleared. The asset, sound, URL, exit,
	 * configuration and error methods all dereference it.
	 */
	public static bc2 mOwnerActivity = null;
    /**
     * Lock held for the whole of each nativeRender call, so code that synchronizes on the same
     * object cannot run while a frame is being rendered.
     */
    public static Object glMutex = new Object();
	//screen size
	public static int mHeight;
	public static int mWidth;
	
	//Asset manager
    private static void ConfigAssets() {
    	// Copies every file at the asset root into the working folder returned by native code. A
    	// file that already exists with the same length as its asset is skipped, so repeated
    	// launches copy only new or changed files.
    	try
    	{
			AssetManager lAssetManager = mOwnerActivity.getApplicationContext().getAssets();
	    	String[] ldirList;
	    	ldirList = lAssetManager.list(""); 
	    	// One 64 KiB buffer is reused for every file copied in this pass.
	    	byte[] lBuffer = new byte[65536];
	    	String lPath = KarismaBridge.getWorkingFolder();
	    	File lDir = new File(lPath);
	    	// mkdir creates only the last path component, so the parent of the working folder must
	    	// already exist.
	    	if(lDir.exists()==false || lDir.isDirectory()==false)
	    	{
    			Log.d("bc2 (java)", String.format("Creating directory %s", lPath));
	    		lDir.mkdir();
	    	}
	    	for(int i=0;i<ldirList.length;i++)
	    	{
	    		String[] lFileList = lAssetManager.list(ldirList[i]);
	    		// AssetManager.list returns no entries for a plain file, so only root-level files
	    		// are copied; subfolders and their contents are skipped.
	    		if(lFileList.length == 0)
	    		{
	    			String src_file = ldirList[i];
	    			String dst_file = src_file;
	    			// Strips the suffix from the destination name only, while the source asset
	    			// keeps its full name; for example "theme.changed.mp3" is written as "theme".
	    			if(dst_file.endsWith(".changed.mp3"))
	    			{
	    				dst_file = dst_file.substring(0, ldirList[i].length()-".changed.mp3".length());
	    			}
	    	    	AssetFileDescriptor lFD = lAssetManager.openFd(src_file);
	    	    	File lFile = new File(lPath,dst_file);
	    	    	// The size check compares the file on disk with the asset's length from its
	    	    	// descriptor; for example, a 1000-byte copy of a 1200-byte asset is copied
	    	    	// again.
	    	    	if(lFile.exists()==false || lFile.length() != lFD.getLength())
	    	    	{
	    	    		Log.d("bc2 (java)", String.format("Copying %s -> %s", src_file, lFile.getAbsolutePath()));
		    	    	InputStream lIS = lAssetManager.open(src_file, AssetManager.ACCESS_STREAMING);
	    	    		OutputStream lOS = new FileOutputStream(lFile);
	    	    		
	    	    		int lRead;
	    	    		do
	    	    		{
	    	    			// The loop stops when read returns -1 at end of stream; a zero-length
	    	    			// read would also stop it.
	    	    			lRead = lIS.read(lBuffer,0,lBuffer.length);
	    	    			if(lRead > 0) lOS.write(lBuffer,0,lRead);
	    	    		} while(lRead > 0);
	    	    		lOS.close();
	    	    		lIS.close();
	    	    	}
	    	    	lFD.close();
	    		}
	    	}
	    	Log.d("bc2 (java)", "Copy of data files done!!!");
    	}
    	catch(IOException ioe)
    	{
    		// An IOException from any asset ends the whole pass, so assets after it in the listing
    		// are not copied in this call.
    		Log.d("bc2 (java)", String.format("Cannot open file: %s",ioe.toString()));
    	}
    }
  //screen size
  	public static void SetWidthHeightScreen(int aWidth,int aHeight)
  	{
  		// Only stores the values; nothing in this class passes them on to native code.
  		mWidth = aWidth;
  		mHeight = aHeight;
  	}
  	
  //Initialization.
    public static final void init(bc2 aOwnerActivity) {
        // A second call with any activity only logs a message and keeps the first owner.
        if (mOwnerActivity == null) {
        	mOwnerActivity = aOwnerActivity;
        	try {
        	    // The library must be loaded before ConfigAssets, because ConfigAssets gets its
        	    // target folder through the native getWorkingFolder.
        	    System.loadLibrary("bc2");
        	} catch(UnsatisfiedLinkError ule) {
        	    Log.e("JNI", "WARNING: Could not load bc2.so");
        	}
    		
			Log.d("bc2 (java)", "Configure assets");
			ConfigAssets();
        } else {
            Log.d("bc2 (java)", "Tried reinitialization");
        }
    }
    
    //OnTouch.
    public static final void onTouchEvent(int aAction,float aX, float aY,int aPointerId) {
    	nativeOnTouchEvent(aAction,aX,aY,aPointerId);
    	
    }
    
    public static final void onBackPressed() {
    	Log.d("bc2 (java)", "KarismaBridge::onBackPressed()");
    	nativeOnBackPressed();
    }

    public static final void createContext() {
    	nativeCreateContext();
    }
    public static final void destroyContext() {
    	nativeDestroyContext();
    }
    
    public static final void resize(int aWidth, int aHeight) {
    	nativeResize(aWidth, aHeight);
    } 
    public static final void render() {
    	synchronized(glMutex)
    	{
    		// Touch, resize and context calls do not take glMutex; only rendering does.
    		nativeRender();
    	}
    }
    public static final String getWorkingFolder()
    {
    	return nativeGetWorkingFolder();
    }
	public static final void updateSound(short aBuffer[], int aBufferLength) {
		nativeUpdateSound(aBuffer, aBufferLength);
	}
    public static final boolean checkGL20Support() {
    	return nativeCheckGL20Support();
    }
    
	public static final void sendFocusEvent(int aFocused){
    	nativeSendFocusEvent(aFocused);
    }
	
    public static final void setKeyboardVisible(int aVisible){
    	nativeSetKeyboardVisible(aVisible);
    }
	
    public static final void sendKeyEvent(int aAction,int aKeyCode){
    	nativeSendKeyEvent(aAction,aKeyCode);
    }
    
	public static final void EnableSound(){
    	// The four sound methods delegate to the owner activity's audio thread and need init to
    	// have set mOwnerActivity.
    	mOwnerActivity.mAudioThread.EnableSound();
    }
    public static final void DisableSound(){
    	mOwnerActivity.mAudioThread.DisableSound();
    }
    public static final void LockSound(){
    	mOwnerActivity.mAudioThread.LockSound();
    }
    public static final void UnlockSound(){
    	mOwnerActivity.mAudioThread.UnlockSound();
    }
    
    public static final void OpenURL(String aMsg){
    	Log.d("bc2 (java)", "Launch URL");
    	// The string is parsed as a URI and opened with a VIEW intent from the owner activity.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aMsg));
    	mOwnerActivity.startActivity(browserIntent);
    }
    
    public static final void ExitApplication(){
    	Log.d("bc2 (java)", "[java]Finishing application");
    	mOwnerActivity.forceQuit();
    }
    
    public static final RawResource OpenResource(String aFileName)
    {
		RawResource lRes;
		try {
			AssetManager lAssetManager = mOwnerActivity.getApplicationContext().getAssets();
	    	String[] ldirList;
	    	ldirList = lAssetManager.list(""); 
	    	int lIndex = -1;
	    	// Matches by prefix against the asset-root listing, and the first match in listing
	    	// order wins; for example, "music" would match "music.ogg" or "musicbox.dat",
	    	// whichever is listed first.
	    	for(int i=0;i<ldirList.length;i++) if(ldirList[i].startsWith(aFileName) == true) {lIndex = i;break;}
	    	lRes = new RawResource();
	    	// Status 0 means found, 1 means no asset name starts with aFileName, and 2 (set below)
	    	// means an IOException occurred.
	    	lRes.status = 0;
	    	if(lIndex == -1) lRes.status = 1;
	    	else {
	    		AssetFileDescriptor lFD = lAssetManager.openFd(ldirList[lIndex]);
	    		lRes.len = lFD.getLength();
	    		// Native code gets the descriptor plus a start offset and length, and reads the
	    		// asset as that byte span of the descriptor's file.
	    		lRes.offset = lFD.getStartOffset();
	    		lRes.jfd = lFD.getFileDescriptor();
	    	}
		}catch(IOException ioe)
    	{
    		Log.d("bc2 (java)", String.format("Cannot open file: %s",ioe.toString()));
    		lRes = new RawResource();
	    	lRes.status = 2;
    	}
		return lRes;
    }
    
    public static final int GetKeyboardOpened() {
    	Configuration newConfig = mOwnerActivity.getResources().getConfiguration();
    	// Returns 0 only when navigationHidden is YES; both NO and an undefined value return 1.
    	if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) {
    		return 1;
    	} else if(newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES){
    		return 0;
    	} else {
    		return 1;
    	}
    }
    public static final void onNativeException(String aStr)
    {
    	mOwnerActivity.handleNativeError(aStr);
    }
    public static final void onNativeAssertFailed(String aStr)
    {
    	mOwnerActivity.handleNativeError(aStr);
    }
    public static final String GetAndroidId()
    {
    	// Joins manufacturer, model and the secure ANDROID_ID with dashes, for example
    	// "Maker-ModelX-" followed by the id.
    	return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Settings.Secure.getString(mOwnerActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    public static final int GetKeyboardType() {
    	Configuration newConfig = mOwnerActivity.getResources().getConfiguration();
    	// Maps NOKEYS to 0, QWERTY to 1 and 12KEY to 2; any other keyboard value also returns 0.
    	if (newConfig.keyboard == Configuration.KEYBOARD_NOKEYS) {
    		Log.e("bc2 (java)", String.format("GetKeyboardType: 0"));
    		return 0;
    	} else if (newConfig.keyboard == Configuration.KEYBOARD_QWERTY) {
		    Log.e("bc2 (java)", String.format("GetKeyboardType: 1"));
    		return 1;
    	} else if (newConfig.keyboard == Configuration.KEYBOARD_12KEY) {
		    Log.e("bc2 (java)", String.format("GetKeyboardType: 2"));
    		return 2;
    	} else {
		    Log.e("bc2 (java)", String.format("GetKeyboardType: 0"));
    		return 0;
    	}
    }
	public static final int GetSliderState(){
    	Configuration newConfig = mOwnerActivity.getResources().getConfiguration();
		// Returns 1 only when navigation is not hidden and a keyboard other than NOKEYS is
		// reported; a hidden state returns 0.
		if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES)	
			return 0;
		else if(newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
		{
			if(newConfig.keyboard == Configuration.KEYBOARD_NOKEYS)
				return 0;
			else
				return 1;
		}
		// Reached only when navigationHidden is neither YES nor NO; this case also returns 0.
		Log.e("bc2 (java)","[GetSliderState] Error! "+" NAVIGATIONHIDDEN_UNDEFINED");
		return 0;
    }
    public static final int IsXPeriaPlay() {
    	// The three device checks are answered entirely by the owner activity and return its int
    	// values unchanged.
    	return mOwnerActivity.iAmXPeriaPlay();
    }
    public static final int LowerPerformance() {
    	return mOwnerActivity.iAmLowerDevice();
    }
    public static final int QualcommDevice() {
    	return mOwnerActivity.iAmQualcomm();
    }
    
    /**
     * Each native method is called only through the matching public static wrapper above.
     */
    private static final native void nativeCreateContext();
    private static final native void nativeDestroyContext();
    private static final native void nativeResize(int aWidth, int aHeight);
    private static final native void nativeOnTouchEvent(int aAction,float aX, float aY,int aPointerId);
    private static final native void nativeOnBackPressed();
  
    private static final native void nativeRender();
    private static final native boolean nativeCheckGL20Support();
    private static final native String nativeGetWorkingFolder();
	private static final native void nativeUpdateSound(short aBuffer[], int aBufferLength);
	private static final native void nativeSendFocusEvent(int aFocused);
	private static final native void nativeSetKeyboardVisible(int aVisible);
	private static final native void nativeSendKeyEvent(int aAction, int aKeyCode);
}
