package com.quanonia.bc2;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the device's clock on other threads: SystemClock.sleep really sleeps there, as on a
 * device, so that AudioThread's polling waits instead of spinning. The main thread keeps
 * Robolectric's clock, which a sleep only moves on.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowDeviceClock extends ShadowPausedSystemClock
{
	@Implementation
	protected static void sleep(long aMillis)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			ShadowPausedSystemClock.sleep(aMillis);
			return;
		}
		try
		{
			Thread.sleep(aMillis);
		}
		catch (InterruptedException e)
		{
			// Unlike Android, whose sleep runs its full time, an interrupt ends this sleep early.
			Thread.currentThread().interrupt();
		}
	}
}
