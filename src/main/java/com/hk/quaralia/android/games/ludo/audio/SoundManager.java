package com.hk.quaralia.android.games.ludo.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.hk.quaralia.android.games.ludo.R;

/**
 * Holds all effect sounds in one SoundPool and plays music through a single looping MediaPlayer.
 */
public final class SoundManager {

	private String musicTrack = "";
	private MediaPlayer musicPlayer;

	/**
	 * At most 5 effects play at once. SoundPool loads in the background, so an id may not play
	 * until its load finishes.
	 */
	private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

	private boolean soundEnabled, musicEnabled;
	public Context context;

	public int musicResId, // -1 when no music is set
			quackSoundId, stepSoundId, sonarSoundId, bikeBellSoundId, laserSoundId,
			jumpSoundId, smashSoundId, hiddenTokenSoundId, explosionSoundId,
			missileOneUpSoundId, ufoSoundId, fireworkSoundId, tapSoundId,
			exclamationSoundId, tapDownSoundId, tapBackSoundId, tossedSoundId,
			tossSixSoundId, returnToBaseSoundId, missileDropSoundId,
			missileLaunch1SoundId, missileLaunch2SoundId, tossSoundId,
			showResultsSoundId;

	public SoundManager(final Context context, final boolean soundEnabled, final boolean musicEnabled) {
		this.context = context;
		quackSoundId = soundPool.load(context, R.raw.quack, 1);
		stepSoundId = soundPool.load(context, R.raw.step, 1);
		sonarSoundId = soundPool.load(context, R.raw.sonar, 1);
		bikeBellSoundId = soundPool.load(context, R.raw.bikebell, 1);
		jumpSoundId = soundPool.load(context, R.raw.jump, 1);
		smashSoundId = soundPool.load(context, R.raw.smash, 1);
		explosionSoundId = soundPool.load(context, R.raw.exp, 1);
		laserSoundId = soundPool.load(context, R.raw.laser, 1);
		exclamationSoundId = soundPool.load(context, R.raw.exclamation, 1);
		tossedSoundId = soundPool.load(context, R.raw.tossed, 1);
		tossSixSoundId = soundPool.load(context, R.raw.toss_six, 1);
		returnToBaseSoundId = soundPool.load(context, R.raw.return_to_base, 1);
		fireworkSoundId = soundPool.load(context, R.raw.firework, 1);
		tossSoundId = soundPool.load(context, R.raw.toss, 1);
		ufoSoundId = soundPool.load(context, R.raw.ufo, 1);
		missileDropSoundId = soundPool.load(context, R.raw.missile_drop, 1);
		missileLaunch1SoundId = soundPool.load(context, R.raw.missile_launch_1, 1);
		missileLaunch2SoundId = soundPool.load(context, R.raw.missile_launch_2, 1);
		missileOneUpSoundId = soundPool.load(context, R.raw.missile_one_up, 1);
		tapDownSoundId = soundPool.load(context, R.raw.tap_down, 1);
		tapBackSoundId = soundPool.load(context, R.raw.tap_back, 1);
		tapSoundId = soundPool.load(context, R.raw.tap, 1);
		hiddenTokenSoundId = soundPool.load(context, R.raw.hidden_token, 1);
		showResultsSoundId = soundPool.load(context, R.raw.show_results, 1);

		this.soundEnabled = soundEnabled;
		this.musicEnabled = musicEnabled;
		this.musicResId = -1;
	}

	public final void setSoundEnabled(final boolean enabled) {
		this.soundEnabled = enabled;
	}

	/**
	 * Turning music on restarts the stored track from the start. Turning it off frees the player
	 * but keeps musicResId.
	 */
	public final void setMusicEnabled(final boolean enabled) {
		this.musicEnabled = enabled;

		// check if music setting has been turned on
		if (this.musicEnabled) {
			playMusic(this.musicResId);
		} else {
			if (musicPlayer != null) {
				musicPlayer.release();
				musicPlayer = null;
			}
		}
	}

	/**
	 * The track id is stored even while music is off, so enabling music later plays it.
	 */
	public final void playMusic(final int res) {
		musicResId = res;
		// The previous player is always released first, so only one track plays at a time.
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}

		if (this.musicEnabled && musicResId != -1) {
			musicPlayer = MediaPlayer.create(this.context, musicResId);
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}
	}

	/**
	 * Plays at full volume, priority 1, no loop, normal speed. Disabling sound does not stop
	 * effects already playing.
	 */
	public final void playSound(final int soundId) {
		if (this.soundEnabled) {
			this.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}
}
