/*
 * Lazily created singleton that steps the music-stream volume, shows a dialog whose seek bar
 * mirrors the level, and beeps after each step. Each step restarts a 2-second timer. When the
 * newest timer fires, it cancels the dialog and saves the current stream volume to shared
 * preferences under the beep-volume key. loadVolume reads that value back, with the stream maximum
 * as the default. While the dialog is open, volume-key releases loop back into increaseVolume and
 * decreaseVolume, so repeated presses reuse one dialog. The dialog and timer are only touched
 * while holding the instance monitor.
 */
package com.weltero.tpcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.Calc;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeManager {
	private static final int DELAY = 2000;
	private static final int STEP = 1;

	/**
	 * volatile so that the double-checked creation in getInstance never hands out a partly
	 * constructed object to another thread.
	 */
	private static volatile VolumeManager INSTANCE = null;
	private Dialog dialog = null;
	private Timer timer = null;

	private int maxValue;
	private Context context;
	private SharedPreferences preferences;
	private AudioManager audioManager;

	private VolumeManager() {
		context = AppContext.getInstance().getContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Read once at construction; it serves as both the seek bar maximum and the upper limit
		// for each new level.
		maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static VolumeManager getInstance() {
		if (INSTANCE == null) {
			synchronized (VolumeManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new VolumeManager();
				}
			}
		}
		return INSTANCE;
	}

	private int getCurrentVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setCurrentVolume(int volume) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				AudioManager.FLAG_VIBRATE);
	}

	/**
	 * Returns the stream maximum when no level has been saved yet.
	 */
	public int loadVolume() {
		return preferences.getInt(context.getResources().getString(
				R.string.key_beep_volume_level), audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	private void saveVolume(int volume) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(
				context.getResources().getString(
						R.string.key_beep_volume_level), volume);
		editor.commit();
	}

	/**
	 * Any running timer is cancelled first, so only one close-and-save task is pending at a time.
	 */
	private void startTimer() {
		if (timer != null) {
			stopTimer();
		}
		final Timer current = new Timer();
		timer = current;
		current.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (VolumeManager.this) {
					// A task from a timer that was replaced while it waited for the monitor
					// returns without acting, so only the latest step closes the dialog.
					if (timer != current) {
						return;
					}
					dialog.cancel();
					dialog = null;
					stopTimer();
					// Saves the level the stream has when the dialog closes, not the level
					// computed in changeVolume.
					saveVolume(getCurrentVolume());
				}
			}
		}, DELAY);
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and startTimer builds a new
	 * one.
	 */
	private void stopTimer() {
		timer.cancel();
		timer.purge();
		timer = null;
	}

	private synchronized void changeVolume(int value) {
		SeekBar seekBar;
		// The dialog is built and shown only for the first step of a burst; later steps reuse its
		// seek bar.
		if (dialog == null) {
			dialog = new Dialog(context) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					boolean result;
					int action = event.getAction();
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						// Both down and up events are consumed, but only the release changes the
						// volume, so one press moves one step.
						if (action == KeyEvent.ACTION_UP) {
							increaseVolume();
						}
						result = true;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (action == KeyEvent.ACTION_UP) {
							decreaseVolume();
						}
						result = true;
						break;
					default:
						result = super.dispatchKeyEvent(event);
						break;
					}
					return result;
				}
			};

			dialog.setContentView(R.layout.seekbar_dialog);
			dialog.setTitle(context.getResources().getString(
					R.string.pref_beep_volume_level));

			seekBar = (SeekBar) dialog.findViewById(R.id.sbpSeekBar);
			seekBar.setMax(maxValue);

			dialog.show();
		} else {
			seekBar = (SeekBar) dialog.findViewById(R.id.sbpSeekBar);
		}

		// The timer restarts before the change, so the 2-second delay counts from the latest
		// press.
		startTimer();
		// The current level plus the step, passed through Calc.trimToRange with limits 0 and
		// maxValue, then applied to both the seek bar and the stream.
		int volumeValue = Calc.trimToRange(getCurrentVolume() + value, 0,
				maxValue);
		seekBar.setProgress(volumeValue);
		setCurrentVolume(volumeValue);
		AppContext.getInstance().getPlayer().beepSingle(false);

	}

	/**
	 * Whether the music stream is silent.
	 */
	public boolean isMuted() {
		return getCurrentVolume() == 0;
	}

	/**
	 * Highest volume of the music stream.
	 */
	public int getMaxVolumeValue() {
		return maxValue;
	}

	public void increaseVolume() {
		changeVolume(STEP);
	}

	public void decreaseVolume() {
		changeVolume(-STEP);
	}

}
