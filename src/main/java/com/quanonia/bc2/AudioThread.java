package com.quanonia.bc2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

/**
 * Streams PCM from KarismaBridge into one static AudioTrack; the pause, lock and track state is
 * static and shared by every instance.
 */
class AudioThread extends Thread
{
	private static AudioTrack	mTrack;
	private static volatile boolean	mLocked = false;
	private short[]				mBuffer;
	private static int			mBufferSize;
	private volatile long		mTime;
	private static volatile boolean	mSoundPaused = false;
	
	public static final void EnableSound()
	{
		mTrack.play();
	}
	
	public static final void DisableSound()
	{		
		mTrack.pause();
	}
	
	public static final void LockSound()
	{
		mLocked = true;
	}
	
	public static final void UnlockSound()	
	{
		mLocked = false;
	}

	public AudioThread()
	{
		// Buffer length in shorts is set to the minimum size in bytes, so the track below gets
		// twice that many bytes.
		mBufferSize = AudioTrack.getMinBufferSize(GetSampleRate(), AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[mBufferSize];
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, GetSampleRate(), AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize<<1, AudioTrack.MODE_STREAM);

		AddData(mBuffer.length);
		// Start-up writes mBuffer.length shorts, which is mBuffer.length/2 stereo frames and fills
		// the track; once the head passes mBuffer.length/8 frames there is room for a refill.
		mTime = mBuffer.length >> 3;
	}

	public void run() 
	{
		int lAddData = mBuffer.length >> 2;
		long lNextCheck = mBuffer.length >> 3;
		while (true)
		{ 
			// Data is added once the head has reached mTime, while the track still holds the rest;
			// a pause, lock or head position short of mTime means waiting and polling again.
			if (mSoundPaused || mLocked || mTrack.getPlaybackHeadPosition() < mTime)
			{
				SystemClock.sleep(1);
			}
			else 
			{
				AddData(lAddData);
				// Each refill writes length/4 shorts, which is length/8 frames, so mTime moves
				// ahead by that many frames.
				mTime += lNextCheck;
				SystemClock.sleep(15);
			}
		}
	}

	private final void AddData(int aLength)
	{
		KarismaBridge.updateSound(mBuffer, aLength);
		mTrack.write(mBuffer, 0, aLength);
	}

	public final int GetSampleRate() 
	{
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
	}

	public final void ResumeSound()
	{
		if( mSoundPaused )
		{
			// After a pause the track is flushed and refilled as at start-up, so mTime again
			// follows the reset head position.
			mTrack.flush();
			AddData(mBuffer.length);
			mTime = mBuffer.length >> 3;
			Log.d(Constants.TAG, "mSoundPaused");	
		}
		else
		{
			Log.d(Constants.TAG, "NOT mSoundPaused");	
		}
		mTrack.play();
		mSoundPaused = false;
	}

	public final void PauseSound()
	{
		mTrack.pause();
		mSoundPaused = true;
	}
}
