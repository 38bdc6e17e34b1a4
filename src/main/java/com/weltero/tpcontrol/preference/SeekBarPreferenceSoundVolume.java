/*
 * Shows a seek bar dialog that changes the ringer stream volume live, as the bar moves. Binding
 * the dialog sizes the bar to the ring stream's maximum and seeds it with the current level. The
 * listener is attached only after that, so the initial setProgress does not re-apply the volume.
 * From then on, each progress change goes straight to AudioManager.
 */
package com.weltero.tpcontrol.preference;

import android.content.Context;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.weltero.tpcontrol.R;

public class SeekBarPreferenceSoundVolume extends DialogPreference
		implements
			SeekBar.OnSeekBarChangeListener {

	private SeekBar volumeBar;
	private AudioManager amanager;

	public SeekBarPreferenceSoundVolume(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		amanager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		volumeBar = getSeekBar(v);
		// The bar's max equals the stream's max index, so progress maps one-to-one onto volume
		// steps.
		volumeBar.setMax(amanager
				.getStreamMaxVolume(AudioManager.STREAM_RING));
		volumeBar.setKeyProgressIncrement(1);
		volumeBar.setProgress(amanager
				.getStreamVolume(AudioManager.STREAM_RING));
		volumeBar.setOnSeekBarChangeListener(this);
	}

	protected static SeekBar getSeekBar(View dialogView) {
		return (SeekBar) dialogView.findViewById(R.id.sbpSeekBar);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The flags make the system show its volume UI and play a feedback sound on every step,
		// including key presses as well as touch.
		amanager.setStreamVolume(AudioManager.STREAM_RING, progress,
				AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
