/*
 * Each test starts the game, registers a one-minute media entry for the package's resource 0 with
 * no preparation delay, and records every MediaPlayer as it is created. The tests check a
 * private-file round trip and preferences, how sound-effect volume follows the stream level,
 * background music across the audio switch and the activity lifecycle, and the release of music
 * that is replaced or left behind.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import elvatix.android.games.meteorblaster.device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files, preferences and audio, as the engine asks for them through DataHelper and AudioHelper.
 * The sound files are the engine's content, so the media players play what the test registers.
 */
public class DataAudioTest extends GameTestBase
{
	/**
	 * Players in creation order, so index 0 is the first music player and index 1 is the one made
	 * after a new surface.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void startGame()
	{
		start();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"+activity.getPackageName()+"/0"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void privateFilesBundledFilesAndPreferences()
	{
		byte[] save = {4, 8, 15, 16};
		assertTrue(DataHelper.writeToFile("save.dat", save));
		assertTrue(DataHelper.fileExists("save.dat"));
		assertArrayEquals(save, DataHelper.readFromFile("save.dat"));
		assertTrue(DataHelper.deleteFile("save.dat"));
		assertFalse(DataHelper.fileExists("save.dat"));

		// A missing private file and a missing bundled file both give null rather than an
		// exception.
		assertNull(DataHelper.readFromFile("missing.dat"));
		assertNull(DataHelper.readFromBundledFile("not_bundled"));

		DataHelper.setPreferenceFlag("TutorialDone", true);
		assertTrue(DataHelper.getPreferenceFlag("TutorialDone", false));
	}

	@Test
	public void soundEffectsPlayAtTheMusicStreamsLevel()
	{
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setStreamMaxVolume(15);
		// Stream level 5 of 15 scales every effect's volume by one third. For example, 0.9 plays
		// at 0.3 and 0.3 plays at 0.1.
		shadowOf(audio).setStreamVolume(5);
		AudioHelper.loadSFX("laser");
		AudioHelper.loadSFX("boom");

		// A played effect returns 1 and a refused one returns -1. A loop flag of false becomes
		// loop 0, and true becomes -1.
		assertEquals(1, AudioHelper.playSFX("laser", 1.5f, 0.9f, 2, false));
		assertEquals(1, AudioHelper.playSFX("boom", 1f, 0.3f, 1, true));
		AudioHelper.unloadSFX("boom");
		// Unloaded, never-loaded and audio-disabled effects are all refused before they reach the
		// pool.
		assertEquals(-1, AudioHelper.playSFX("boom", 1f, 1f, 1, false));
		assertEquals(-1, AudioHelper.playSFX("unknown", 1f, 1f, 1, false));
		AudioHelper.disableAudio();
		assertEquals(-1, AudioHelper.playSFX("laser", 1f, 1f, 1, false));

		// The pool is a private static field, so it is read by reflection to see what it actually
		// played.
		SoundPool pool = ReflectionHelpers.getStaticField(AudioHelper.class, "soundPool");
		List<ShadowSoundPool.Playback> played = shadowOf(pool).getResourcePlaybacks(0);
		// Only the two accepted plays are recorded, in order, which confirms the refused calls
		// never reached the pool.
		assertEquals(2, played.size());
		assertEquals(0.3f, played.get(0).leftVolume, 1e-6);
		assertEquals(2, played.get(0).priority);
		assertEquals(0, played.get(0).loop);
		assertEquals(1.5f, played.get(0).rate, 0);
		assertEquals(0.1f, played.get(1).rightVolume, 1e-6);
		assertEquals(-1, played.get(1).loop);
	}

	@Test
	public void backgroundMusicFollowsTheSwitchAndTheLifecycle()
	{
		AudioHelper.loadBGM("theme");
		AudioHelper.playBGM("theme", 1f, true);
		// Asking again for the music that is already playing creates no second player.
		AudioHelper.playBGM("theme", 1f, true);
		assertEquals(1, players.size());
		MediaPlayer music = players.get(0);
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());

		// Disabling audio pauses the same player and enabling resumes it; neither replaces it.
		AudioHelper.disableAudio();
		assertFalse(music.isPlaying());
		AudioHelper.enableAudio();
		assertTrue(music.isPlaying());

		game.pause();
		// Pausing the activity releases the player, not just pauses it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		game.resume();
		// Resuming alone starts nothing. The new surface brings the music back in a fresh looping
		// player.
		Device.createSurface(activity);
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
		assertTrue(players.get(1).isLooping());
		AudioHelper.stopBGM();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

		AudioHelper.disableAudio();
		// Re-initializing keeps the switch as it was left, so audio stays disabled.
		AudioHelper.initialize(activity);
		assertFalse(AudioHelper.isAudioEnabled());
	}

	@Test
	public void replacedAndLeftMusicIsReleased()
	{
		AudioHelper.loadBGM("theme");
		AudioHelper.loadBGM("boss");
		AudioHelper.playBGM("theme", 1f, true);
		AudioHelper.disableAudio();
		// Switching music while audio is disabled still releases the player of the music it
		// replaces.
		AudioHelper.playBGM("boss", 1f, true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		game.pause().stop().destroy();
		// Destroying the activity releases the music player that is current.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}
}
