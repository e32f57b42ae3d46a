package com.quanonia.bc2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libbc2, which is not rebuilt here: Robolectric calls these in
 * place of KarismaBridge's native methods. Each call is printed and kept in mCalls with its values
 * (the sound buffers only counted in mSoundUpdates). The working folder is the one the download
 * fills, GL 2.0 is reported missing (EGL does not run on this host) and the sound is a plain tone.
 */
@Implements(className = "com.quanonia.bc2.KarismaBridge", isInAndroidSdk = false)
public class ShadowKarismaBridge
{
	public static final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile int mSoundUpdates = 0;
	private static int mPhase = 0;

	private static void called(String aCall)
	{
		System.out.println("engine: " + aCall);
		mCalls.add(aCall);
	}

	@Implementation
	protected static void nativeCreateContext() { called("createContext"); }

	@Implementation
	protected static void nativeDestroyContext() { called("destroyContext"); }

	@Implementation
	protected static void nativeResize(int aWidth, int aHeight) { called("resize " + aWidth + " " + aHeight); }

	@Implementation
	protected static void nativeOnTouchEvent(int aAction, float aX, float aY, int aPointerId)
	{
		called("touch " + aAction + " " + aX + " " + aY + " " + aPointerId);
	}

	@Implementation
	protected static void nativeOnBackPressed() { called("backPressed"); }

	@Implementation
	protected static void nativeRender() { called("render"); }

	@Implementation
	protected static boolean nativeCheckGL20Support() { called("checkGL20Support"); return false; }

	@Implementation
	protected static String nativeGetWorkingFolder() { called("getWorkingFolder"); return "/sdcard/bc2"; }

	/** A square wave of about 440 Hz at 44.1 kHz, both channels alike. */
	@Implementation
	protected static void nativeUpdateSound(short[] aBuffer, int aBufferLength)
	{
		for (int i = 0; i < aBufferLength; i++, mPhase++)
			aBuffer[i] = (short) ((mPhase / 100) % 2 == 0 ? 4000 : -4000);
		mSoundUpdates++;
	}

	@Implementation
	protected static void nativeSendFocusEvent(int aFocused) { called("focus " + aFocused); }

	@Implementation
	protected static void nativeSetKeyboardVisible(int aVisible) { called("keyboardVisible " + aVisible); }

	@Implementation
	protected static void nativeSendKeyEvent(int aAction, int aKeyCode) { called("key " + aAction + " " + aKeyCode); }
}
