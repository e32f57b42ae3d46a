package com.quanonia.bc2;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output: an output rate of 44.1 kHz, and 16-bit samples taken
 * as bytes, so that the track's head position follows what was written.
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack
{
	@Implementation
	protected static int native_get_output_sample_rate(int aStreamType)
	{
		return 44100;
	}

	@Implementation
	protected int native_write_short(short[] aData, int aOffset, int aSize, int aFormat, boolean aBlocking)
	{
		byte[] lBytes = new byte[aSize * 2];
		for (int i = 0; i < aSize; i++)
		{
			lBytes[2 * i] = (byte) aData[aOffset + i];
			lBytes[2 * i + 1] = (byte) (aData[aOffset + i] >> 8);
		}
		return native_write_byte(lBytes, 0, lBytes.length, aFormat, aBlocking) / 2;
	}
}
