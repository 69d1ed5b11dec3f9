/*
 * Drives SoundManager's static BGM and effect calls the way the engine does, with MainActivity
 * running, and checks the resulting MediaPlayer objects through Robolectric shadows. Every player
 * created is collected in creation order, so the tests pick players by index to tell the BGM from
 * effects and one effect from another. Advancing the main looper's clock past the one-second
 * playback fires completion, which is how finished one-shots and the BGM are tested.
 */
package com.fenvimex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.fenvimex.animalcollections.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * BGM and effects through SoundManager as the engine calls it, with MainActivity started. The
 * host's media player plays every source for one second.
 */
public class SoundManagerTest extends AppTestBase
{
	/**
	 * Filled by the create listener in creation order; index 0 is the first player a test makes.
	 */
	private final List<MediaPlayer> m_acPlayers = new ArrayList<MediaPlayer>();

	@Override
	protected void beforeStart()
	{
		// Both hooks are installed before MainActivity starts, so every player gets the 1000 ms
		// length and is recorded.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((cPlayer, cShadow) -> m_acPlayers.add(cPlayer));
	}

	@Test
	public void playsBgmAndEffectsFromAssetsAndFiles() throws Exception
	{
		SoundManager.playBgm("a:sound/bgm.snd", 0.5f, true);
		idle();
		final MediaPlayer cBgm = SoundManager.s_cCurrentBgm;
		assertTrue(cBgm.isPlaying());
		assertTrue(cBgm.isLooping());
		assertEquals(0.5f, shadowOf(cBgm).getLeftVolume(), 0f);
		SoundManager.setBgmVolume(0.25f);
		idle();
		assertEquals(0.25f, shadowOf(cBgm).getLeftVolume(), 0f);

		// soundFile() gives a plain file path without the "a:" prefix, so this covers the file
		// branch beside the asset one above.
		SoundManager.playSoundEffect(soundFile().getPath(), 0.75f, false);
		idle();
		// Index 1 is the effect, because the BGM player was created first.
		final MediaPlayer cEffect = m_acPlayers.get(1);
		assertTrue(cEffect.isPlaying());
		assertFalse(cEffect.isLooping());
		assertEquals(0.75f, shadowOf(cEffect).getLeftVolume(), 0f);

		// The lifecycle pauses and resumes the BGM.
		m_controller.pause();
		idle();
		assertFalse(cBgm.isPlaying());
		m_controller.resume();
		idle();
		assertTrue(cBgm.isPlaying());

		SoundManager.stopBgm();
		// The effect is stopped by the same path it was played with; both players end released
		// (END state), not merely stopped.
		SoundManager.stopSoundEffect(soundFile().getPath());
		idle();
		assertNull(SoundManager.s_cCurrentBgm);
		assertEquals(State.END, shadowOf(cBgm).getState());
		assertEquals(State.END, shadowOf(cEffect).getState());
		// A missing asset plays nothing.
		SoundManager.playBgm("a:sound/missing.snd", 1f, true);
		idle();
		assertNull(SoundManager.s_cCurrentBgm);
	}

	@Test
	public void finishedOneShotBgmIsNotReplayedOnResume()
	{
		SoundManager.playBgm("a:sound/bgm.snd", 1f, false);
		idle();
		final MediaPlayer cBgm = SoundManager.s_cCurrentBgm;
		assertTrue(cBgm.isPlaying());
		// 1500 ms passes the 1000 ms length, so the one-shot BGM completes and SoundManager clears
		// its current BGM.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(SoundManager.s_cCurrentBgm);

		m_controller.pause();
		m_controller.resume();
		idle();
		// Resume must not bring back a BGM that already finished.
		assertNull(SoundManager.s_cCurrentBgm);
		assertEquals(State.END, shadowOf(cBgm).getState());

		// A looping BGM stays current.
		SoundManager.playBgm("a:sound/bgm.snd", 1f, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// A looping BGM is still playing after the same 1500 ms.
		assertTrue(SoundManager.s_cCurrentBgm.isPlaying());
	}

	@Test
	public void atMostFourEffectsAndStopPrefersTheLoopingOne()
	{
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, true);
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		SoundManager.playSoundEffect("a:sound/bgm.snd", 1f, true);
		SoundManager.playSoundEffect("a:sound/bgm.snd", 1f, true);
		idle();
		// Players 0 to 3 are: se one-shot, se looping, se one-shot and bgm looping. The second bgm
		// call makes no player.
		assertEquals("the fifth effect is refused", 4, m_acPlayers.size());

		// The looping instance before the last one-shot is stopped; both one-shots play on.
		SoundManager.stopSoundEffect("a:sound/se.snd");
		idle();
		// Of the three se.snd instances only player 1 loops, and it is the one stopped.
		assertEquals(State.END, shadowOf(m_acPlayers.get(1)).getState());
		assertTrue(m_acPlayers.get(0).isPlaying());
		assertTrue(m_acPlayers.get(2).isPlaying());

		// Finished one-shots free their slots.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(State.END, shadowOf(m_acPlayers.get(0)).getState());
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		SoundManager.playSoundEffect("a:sound/se.snd", 1f, false);
		idle();
		// Worked count: after the stop and the two one-shots finishing, only player 3 is still
		// active. Three of the four new calls therefore get players and the fourth is refused,
		// which gives 4 + 3 = 7.
		assertEquals(4 + 3, m_acPlayers.size());

		SoundManager.stopAllSoundEffects();
		idle();
		for (MediaPlayer cPlayer : m_acPlayers) {
			// stopAllSoundEffects leaves every player in the END state, including those that had
			// already finished or been stopped.
			assertSame(State.END, shadowOf(cPlayer).getState());
		}
	}

	private File soundFile() throws Exception
	{
		// The file is written only once under the app's files directory, so repeated calls return
		// the same path for play and stop.
		final File cFile = new File(m_activity.getFilesDir(), "voice.snd");
		if (!cFile.exists()) {
			try (FileOutputStream cOut = new FileOutputStream(cFile)) {
				cOut.write("voice-sample".getBytes("UTF-8"));
			}
		}
		return cFile;
	}
}
