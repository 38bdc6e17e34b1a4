package com.weltero.tpcontrol.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps static players: two beeps from raw resources and one for project sound files. The system
 * creates the receiver through the no-argument constructor.
 */
public class MPlayer extends BroadcastReceiver {
	private static MediaPlayer mpUser;
	private static MediaPlayer mpSingle;
	private static MediaPlayer mpDouble;
	private static boolean buttonHit;
	private static boolean buttonMiss;
	private static boolean isPlaySound;
	private static Context context;
	private static AssetFileDescriptor afd;

	public MPlayer() {
		// A receiver needs a constructor without parameters
	}

	/**
	 * All state is static, so each construction replaces the players used by the static methods.
	 */
	public MPlayer(final Context context) {
		MPlayer.context = context;
		mpUser = new MediaPlayer();
		mpUser.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaySound = false;
			}
		});

		mpSingle = new MediaPlayer();
		mpDouble = new MediaPlayer();
		try {
			afd = context.getResources().openRawResourceFd(R.raw.singlebeep);
			mpSingle.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// prepareAsync returns before the player is ready.
			mpSingle.prepareAsync();

			afd = context.getResources().openRawResourceFd(R.raw.doublebeep);
			mpDouble.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mpDouble.prepareAsync();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static synchronized void beepSingle(boolean always) {
		// always bypasses both the hit setting and the context check.
		if ((context != null && buttonHit) || always) {
			// Other players are stopped first so only one sound is heard.
			stopPlay();
			mpSingle.start();
		}
	}

	public static synchronized void beepDouble(boolean always) {
		if ((context != null && buttonMiss) || always) {
			stopPlay();
			mpDouble.start();
		}

	}

	public static synchronized void beepUser(String fileName, boolean replay) {
		// Without replay, a new file is ignored while a user sound is playing. isPlaySound is
		// cleared on completion or by stopPlay.
		if (context != null && (replay || !isPlaySound)) {
			File f = new File(AppContext.getInstance().getProjectDir(), fileName);
			FileInputStream fin;
			try {
				fin = new FileInputStream(f);
				play(fin.getFD(), 0, f.length());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Beeps are paused and rewound so they can restart without preparing again. The user player is
	 * stopped, and play resets it before reuse.
	 */
	private static void stopPlay() {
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

	private static void play(FileDescriptor fd, long offset, long length) {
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
				isPlaySound = true;
				mpUser.reset();
				mpUser.setDataSource(fd, offset, length);
				mpUser.prepare();
				mpUser.start();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns nothing. It only initializes the static players.
	 */
	public static void getInstance(Context context) {
		new MPlayer(context);
	}

	public static void destroy() {
		mpUser.stop();
		mpSingle.stop();
		mpDouble.stop();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras default to true, which means enabled.
		MPlayer.buttonMiss = intent.getBooleanExtra("buttonMiss", true);
		MPlayer.buttonHit = intent.getBooleanExtra("buttonHit", true);
	}

	public static void setButtonHit(boolean value) {
		buttonHit = value;
	}

	public static void setButtonMiss(boolean value) {
		buttonMiss = value;
	}

}
