/*
 * Robolectric tests of Sound on a SoundPool with a shadow. The first checks that play returns a
 * stream and records one playback whose pan argument 0.5 gives left 0.5, right 1 and loop 0, then
 * that stopAll ends playing. The second checks that a one-pass sound stops counting as playing
 * while a sound started with 0 keeps it playing.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private final SoundPool pool = new SoundPool.Builder().setMaxStreams(4)
			.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();

	@Test
	public void playsPansAndStopsOverSoundPool() {
		// 60000 is the third Sound argument. The second test passes 1 instead and sleeps 5 ms
		// before expecting isPlaying to be false.
		Sound sound = new Sound(pool, pool.load("/sfx/gem.ogg", 1), 60000);
		int stream = sound.play(1, 1f, 0.5f);
		assertTrue(stream > 0);
		assertTrue(sound.isPlaying());
		ShadowSoundPool shadow = shadowOf(pool);
		assertEquals(1, shadow.getPathPlaybacks("/sfx/gem.ogg").size());
		ShadowSoundPool.Playback played = shadow.getPathPlaybacks("/sfx/gem.ogg").get(0);
		assertEquals(0.5f, played.leftVolume, 1e-6);
		assertEquals(1f, played.rightVolume, 1e-6);
		assertEquals(0, played.loop);

		sound.setPan(-0.5f);
		sound.setVolume(0.8f);
		sound.stopAll();
		assertFalse(sound.isPlaying());
	}

	@Test
	public void onePassStopsCountingAsPlayingButAnEndlessLoopPlaysUntilStopAll() throws InterruptedException {
		Sound sound = new Sound(pool, pool.load("/sfx/click.ogg", 1), 1);
		sound.play(1, 1f, 0f);
		Thread.sleep(5);
		assertFalse(sound.isPlaying());
		// 0 is the endless case from the test name. It keeps the sound playing after the later
		// one-pass play has had time to end, until stopAll.
		sound.play(0, 1f, 0f);
		Thread.sleep(5);
		sound.play(1, 1f, 0f);
		Thread.sleep(5);
		assertTrue(sound.isPlaying());
		sound.stopAll();
		assertFalse(sound.isPlaying());
	}
}
