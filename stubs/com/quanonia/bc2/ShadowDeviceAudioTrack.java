package com.quanonia.bc2;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output: an output rate of 44.1 kHz, a shortest track of 100 ms,
 * and 16-bit samples taken as bytes. While the track plays, its head moves on in real time up to
 * the end of what was written; a head that reaches that end has run dry, an underrun.
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack
{
	@RealObject
	private AudioTrack mRealTrack;
	private long mPlayedNanos;
	private long mLastRead;
	private int mUnderruns;

	@Implementation
	protected static int native_get_output_sample_rate(int aStreamType)
	{
		return 44100;
	}

	@Implementation
	protected static int native_get_min_buff_size(int aSampleRate, int aChannelCount, int aFormat)
	{
		// Always 100 ms of 16-bit frames, e.g. 44100 Hz stereo gives 17640 bytes; real Android
		// asks the audio hardware.
		return aSampleRate / 10 * aChannelCount * 2;
	}

	@Implementation
	protected synchronized int native_write_short(short[] aData, int aOffset, int aSize, int aFormat, boolean aBlocking)
	{
		byte[] lBytes = new byte[aSize * 2];
		for (int i = 0; i < aSize; i++)
		{
			lBytes[2 * i] = (byte) aData[aOffset + i];
			lBytes[2 * i + 1] = (byte) (aData[aOffset + i] >> 8);
		}
		return native_write_byte(lBytes, 0, lBytes.length, aFormat, aBlocking) / 2;
	}

	@Implementation
	protected synchronized void play()
	{
		super.play();
		mLastRead = System.nanoTime();
	}

	@Implementation
	protected synchronized void flush()
	{
		super.flush();
		mPlayedNanos = 0;
	}

	/** Robolectric's own head position is the count of frames written, where this one stops. */
	@Implementation
	protected synchronized int getPlaybackHeadPosition()
	{
		long lWritten = super.getPlaybackHeadPosition();
		long lNow = System.nanoTime();
		boolean lPlaying = mRealTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		if (lPlaying)
			mPlayedNanos += lNow - mLastRead;
		mLastRead = lNow;
		long lHead = mPlayedNanos * mRealTrack.getSampleRate() / 1000000000L;
		if (lPlaying && lHead >= lWritten)
		{
			mUnderruns++;
			mPlayedNanos = lWritten * 1000000000L / mRealTrack.getSampleRate();
			lHead = lWritten;
		}
		return (int) lHead;
	}

	@Implementation
	protected int native_get_underrun_count()
	{
		return mUnderruns;
	}
}
