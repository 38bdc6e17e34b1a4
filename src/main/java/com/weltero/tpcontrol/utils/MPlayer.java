package com.weltero.tpcontrol.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.tp4.manager.Manager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps the player's sound players: two beeps from raw resources and one for the project's sound
 * files. The players exist between start and stop, and every request is played on the handler's
 * thread, so the players are touched by one thread only.
 */
public class MPlayer implements Manager {
	private final FileManager fileManager;
	private final Handler handler;
	private final Preferences preferences;
	private MediaPlayer mpUser;
	private MediaPlayer mpSingle;
	private MediaPlayer mpDouble;
	private boolean isPlaySound;
	/**
	 * Set by start and cleared by stop, so it also tells whether the players exist.
	 */
	private Context context;
	private AssetFileDescriptor afd;
	/**
	 * Volume of every player, 0 to 1. It starts at the saved beep volume and follows setVolume.
	 */
	private float volume;

	public MPlayer(final FileManager fileManager, final Handler handler) {
		this.fileManager = fileManager;
		this.handler = handler;
		this.preferences = Application.getPreferences();
		this.volume = preferences.getBeepVolumeLevelFloat();
	}

	@Override
	public void start(final Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				open(context);
			}
		});
	}

	/**
	 * Each start builds new players; stop releases them.
	 */
	private synchronized void open(final Context context) {
		if (this.context != null) {
			return;
		}
		this.context = context;
		mpUser = new MediaPlayer();
		mpUser.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaySound = false;
			}
		});

		mpSingle = new MediaPlayer();
		mpDouble = new MediaPlayer();
		applyVolume();
		try {
			afd = context.getResources().openRawResourceFd(R.raw.singlebeep);
			mpSingle.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepareAsync returns before the player is ready.
			mpSingle.prepareAsync();

			afd = context.getResources().openRawResourceFd(R.raw.doublebeep);
			mpDouble.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mpDouble.prepareAsync();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void beepSingle(final boolean always) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				playSingle(always);
			}
		});
	}

	private synchronized void playSingle(boolean always) {
		// always bypasses the hit setting. Nothing plays before start or after stop, as the
		// players do not exist then.
		if (context != null && (always || preferences.needToPlayHit())) {
			// Other players are stopped first so only one sound is heard.
			stopPlay();
			mpSingle.start();
		}
	}

	public void beepDouble(final boolean always) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				playDouble(always);
			}
		});
	}

	private synchronized void playDouble(boolean always) {
		if (context != null && (always || preferences.needToPlayMiss())) {
			stopPlay();
			mpDouble.start();
		}

	}

	public void beepUser(final String fileName, final boolean replay) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				playUser(fileName, replay);
			}
		});
	}

	private synchronized void playUser(String fileName, boolean replay) {
		// Without replay, a new file is ignored while a user sound is playing. isPlaySound is
		// cleared on completion or by stopPlay.
		if (context != null && (replay || !isPlaySound)) {
			File f = new File(fileManager.getProjectDir(), fileName);
			FileInputStream fin;
			try {
				fin = new FileInputStream(f);
				try {
					play(fin.getFD(), 0, f.length());
				} finally {
					// The player keeps its own copy of the descriptor.
					fin.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the volume of the beeps and of the project's sounds, 0 (silent) to 1 (full).
	 */
	public synchronized void setVolume(final float volume) {
		this.volume = volume;
		handler.post(new Runnable() {
			@Override
			public void run() {
				applyVolume();
			}
		});
	}

	private synchronized void applyVolume() {
		if (context != null) {
			mpSingle.setVolume(volume, volume);
			mpDouble.setVolume(volume, volume);
			mpUser.setVolume(volume, volume);
		}
	}

	/**
	 * Beeps are paused and rewound so they can restart without preparing again. The user player is
	 * stopped, and play resets it before reuse.
	 */
	private void stopPlay() {
		if (mpSingle.isPlaying()) {
			mpSingle.pause();
			mpSingle.seekTo(0);
		}

		if (mpUser.isPlaying()) {
			mpUser.stop();
			isPlaySound = false;
		}

		if (mpDouble.isPlaying()) {
			mpDouble.pause();
			mpDouble.seekTo(0);
		}
	}

	private void play(FileDescriptor fd, long offset, long length) {
		try {
			if (mpSingle.isPlaying()) {
				mpSingle.pause();
				mpSingle.seekTo(0);
			}

			if (mpDouble.isPlaying()) {
				mpDouble.pause();
				mpDouble.seekTo(0);
			}

			if (mpUser != null) {
				isPlaySound = false;
				mpUser.reset();
				mpUser.setDataSource(fd, offset, length);
				mpUser.prepare();
				mpUser.setVolume(volume, volume);
				mpUser.start();
				isPlaySound = true;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	private synchronized void close() {
		if (context == null) {
			return;
		}
		// release also stops whatever is playing.
		mpUser.release();
		mpSingle.release();
		mpDouble.release();
		mpUser = null;
		mpSingle = null;
		mpDouble = null;
		isPlaySound = false;
		context = null;
	}

}
