/*
 * Wraps Android audio for the game: short effects are loaded once into a SoundPool and played by
 * id, while background music runs through one looping MediaPlayer at a time. The constructor fills
 * the public int fields with the ids that SoundPool.load returns, and callers pass those fields to
 * playSound. The sound and music flags gate playback. Turning music off frees the player but keeps
 * the chosen track, so turning it back on restarts that track.
 */
package com.hk.quaralia.android.games.ludo.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.hk.quaralia.android.games.ludo.R;

public final class SoundManager {

	private String musicTrack = "";
	private MediaPlayer musicPlayer;

	/**
	 * Up to 5 effects can sound at once on the music stream; 0 is the sample-rate quality
	 * argument.
	 */
	private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

	private boolean soundEnabled, musicEnabled;
	public Context context;

	/**
	 * Each of the other fields holds the id that SoundPool.load returned for one raw resource, so
	 * it is only meaningful to this instance's soundPool.
	 */
	public int musicResId, // -1 when no music is set
			tokenSound, soundStep, SOUND_UFO_TARGET, SOUND_HOME, tokenLaunchSound,
			soundAltStep, smokeSound, SOUND_HIDDEN_TOKEN, SOUND_EXPLOSION,
			soundBurst, ufoSound, SOUND_SPARKLE, clickSound,
			SOUND_UFO_STRIKE, SOUND_MOVE, SOUND_DISMISS, SOUND_DICE,
			SOUND_SIX, soundCapture, coinLandSound,
			coinLaunchSound, arrowSound, SOUND_ROLL,
			SOUND_AMMO;

	public SoundManager(final Context context, final boolean soundEnabled, final boolean musicEnabled) {
		this.context = context;
		tokenSound = soundPool.load(context, R.raw.quack, 1);
		soundStep = soundPool.load(context, R.raw.step, 1);
		SOUND_UFO_TARGET = soundPool.load(context, R.raw.sonar, 1);
		SOUND_HOME = soundPool.load(context, R.raw.bikebell, 1);
		soundAltStep = soundPool.load(context, R.raw.jump, 1);
		smokeSound = soundPool.load(context, R.raw.smash, 1);
		SOUND_EXPLOSION = soundPool.load(context, R.raw.exp, 1);
		tokenLaunchSound = soundPool.load(context, R.raw.laser, 1);
		SOUND_UFO_STRIKE = soundPool.load(context, R.raw.exclamation, 1);
		SOUND_DICE = soundPool.load(context, R.raw.tossed, 1);
		SOUND_SIX = soundPool.load(context, R.raw.toss_six, 1);
		soundCapture = soundPool.load(context, R.raw.return_to_base, 1);
		SOUND_SPARKLE = soundPool.load(context, R.raw.firework, 1);
		SOUND_ROLL = soundPool.load(context, R.raw.toss, 1);
		ufoSound = soundPool.load(context, R.raw.ufo, 1);
		coinLandSound = soundPool.load(context, R.raw.missile_drop, 1);
		coinLaunchSound = soundPool.load(context, R.raw.missile_launch_1, 1);
		arrowSound = soundPool.load(context, R.raw.missile_launch_2, 1);
		soundBurst = soundPool.load(context, R.raw.missile_one_up, 1);
		SOUND_MOVE = soundPool.load(context, R.raw.tap_down, 1);
		SOUND_DISMISS = soundPool.load(context, R.raw.tap_back, 1);
		clickSound = soundPool.load(context, R.raw.tap, 1);
		SOUND_HIDDEN_TOKEN = soundPool.load(context, R.raw.hidden_token, 1);
		SOUND_AMMO = soundPool.load(context, R.raw.show_results, 1);

		this.soundEnabled = soundEnabled;
		this.musicEnabled = musicEnabled;
		// No track is chosen yet, so a later setMusicEnabled(true) starts nothing until playMusic
		// supplies one.
		this.musicResId = -1;
	}

	public final void setSoundEnabled(final boolean enabled) {
		this.soundEnabled = enabled;
	}

	public final void setMusicEnabled(final boolean enabled) {
		this.musicEnabled = enabled;

		// check if music setting has been turned on
		if (this.musicEnabled) {
			playMusic(this.musicResId);
		} else {
			// The chosen track stays in musicResId so that re-enabling music can restart it.
			if (musicPlayer != null) {
				musicPlayer.release();
				musicPlayer = null;
			}
		}
	}

	public final void playMusic(final int res) {
		// The track is recorded even while music is off, so enabling music later plays it.
		musicResId = res;
		// Any running player is released first, so only one track plays and the old native player
		// is freed.
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}

		// With music disabled or res of -1, the call only stops playback.
		if (this.musicEnabled && musicResId != -1) {
			musicPlayer = MediaPlayer.create(this.context, musicResId);
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}
	}

	public final void playSound(final int soundId) {
		if (this.soundEnabled) {
			// Plays at full volume on both channels with priority 1, no repeats (loop 0) and
			// normal rate 1.0.
			this.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}
}
