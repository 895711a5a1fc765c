/*
 * Wraps one SoundPool sample and tracks the streams started from it, so that stop, volume and pan
 * can be applied to every live stream at once. Each play call first drops streams whose estimated
 * end time has passed, then starts a new stream and keeps it only when SoundPool returns a
 * positive id. Volume, pan and channel levels sit in fields of the outer object that all streams
 * share.
 */
package com.king.core;

import android.media.SoundPool;

import java.util.ArrayList;

public class Sound {
	private SoundPool mSoundPool;
	private int mSoundPoolHandle;
	private ArrayList<SoundStream> mStreams;
	private int mSoundLengthMs;
	private float mVolume;
	private float mPan;
	private float mLeftChannelVolume;
	private float mRightChannelVolume;
	
	public Sound(SoundPool soundPool, int soundPoolHandle, int soundLengthMs) {
		mSoundPool = soundPool;
		mSoundPoolHandle = soundPoolHandle;
		mSoundLengthMs = soundLengthMs;
		mStreams = new ArrayList<SoundStream>();
	}

	public int play(int loopCount, float volume, float pan) {
		// Remove streams that have stopped
		for (int i = mStreams.size() - 1; i >= 0; i--) {
			// Walking backward keeps the remaining indices valid while entries are removed.
			SoundStream stream = mStreams.get(i);
			if (stream.isPlaying() == false)
				mStreams.remove(i);
		}
		
		SoundStream stream = new SoundStream();
		int streamId = stream.play(loopCount, volume, pan);
		// SoundPool returns 0 when a play fails, so such streams are not tracked.
		if (streamId > 0)
			mStreams.add(stream);
		
		return streamId;
	}

	public void stopAll() {
		for (int i = 0; i < mStreams.size(); i++)
			mStreams.get(i).stop();
		mStreams.clear();
	}

	public boolean isPlaying() {
		for (int i = 0; i < mStreams.size(); i++)
			if (mStreams.get(i).isPlaying())
				return true;
		
		return false;
	}

	public void setVolume(float volume) {
		for (int i = 0; i < mStreams.size(); i++)
			mStreams.get(i).setVolume(volume);
	}

	public void setPan(float pan) {
		for (int i = 0; i < mStreams.size(); i++)
			mStreams.get(i).setPan(pan);
	}

	private class SoundStream {
		private int mId;
		private long mStartTime;
		private int mLoopCount;
		
		public int play(int loopCount, float volume, float pan) {
			mVolume = volume;
			// For example, volume 1 and pan 0.5 give a left level of 0.5 and a right level of 1,
			// while pan -0.5 gives a left level of 1 and a right level of 0.5.
			mPan = pan;
			
			// Adjust volume based on pan setting
			SetChannelVolume();
			
			mStartTime = System.currentTimeMillis();
			mLoopCount = loopCount;
			// SoundPool's loop argument counts extra repeats, so loopCount 1 plays once and
			// loopCount 0 passes -1, which loops forever.
			mId = mSoundPool.play(mSoundPoolHandle, mLeftChannelVolume, mRightChannelVolume, 1, loopCount - 1, 1);
			
			return mId;
		}

		public void setVolume(float volume) {
			mVolume = volume;
			
			// Adjust volume based on pan setting
			SetChannelVolume();
			
			mSoundPool.setVolume(mId, mLeftChannelVolume, mRightChannelVolume);
		}

		public void setPan(float pan) {
			mPan = pan;
			
			// Adjust volume based on new pan setting
			SetChannelVolume();
			
			mSoundPool.setVolume(mId, mLeftChannelVolume, mRightChannelVolume);
		}

		public void stop() {
			mSoundPool.stop(mId);
		}
		
		public boolean isPlaying() {
			// This is estimated from the clock and the length of all passes; a stream that loops
			// forever (loopCount 0) counts as playing until it is stopped.
			return mId != 0 &&
				(mLoopCount == 0 || mStartTime + (long) mSoundLengthMs * mLoopCount > System.currentTimeMillis());
		}

		// Adjust volume based on pan setting
		private void SetChannelVolume() {
			// Pan goes between -1 (max left) and +1 (max right)
			// Left channel goes from 1 to 0
			mLeftChannelVolume = mVolume * (1 - Math.max(0, mPan));
			// Right channel goes from 0 to 1
			mRightChannelVolume = mVolume * (1 + Math.min(mPan, 0));
		}
	}
}
