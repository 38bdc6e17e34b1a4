/*
 * Dialog preference whose seek bar sets the music stream volume live while it is dragged. The
 * range is 0 to the stream's maximum volume, read from AudioManager in the constructor. OK
 * persists the chosen level as an int. Cancel reloads the persisted level and applies it again to
 * the stream, undoing the live changes.
 */
package com.weltero.tpcontrol.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.weltero.tpcontrol.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
	
	/**
	 * currentValue is kept within 0..maxValue by validateValue; it is both the seek bar position
	 * and the volume applied.
	 */
	private int maxValue, currentValue;
	private AudioManager am;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		// the maximum follows the music stream volume range
		maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		a.recycle();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		SeekBar seekBar = getSeekBar(view);
		seekBar.setMax(maxValue);
		// The dialog opens at currentValue, which is either the restored value or the last
		// position dragged to.
		seekBar.setProgress(currentValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	public static void name(Context context) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if(positiveResult) {
			persistInt(currentValue);
		} else {
			// Cancel falls back to the persisted level, or to currentValue if none is stored, and
			// applies it silently (flags 0).
			currentValue = validateValue(getPersistedInt(currentValue));
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentValue, 0);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute yields 0.
		return a.getInt(index, 0);
	}	

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On a fresh start, the clamped default is persisted at once, so later restores read a
		// stored value.
		if(restore)
			currentValue = validateValue(getPersistedInt(0));
		else
			currentValue = validateValue((Integer)defaultValue);
		
		if(!restore)
			persistInt(currentValue);
	}
	
	protected static SeekBar getSeekBar(View dialogView) {
		return (SeekBar) dialogView.findViewById(R.id.sbpSeekBar);
	}
	
	/**
	 * Clamps into range; for example, with maxValue 15, an input of 20 becomes 15 and -3 becomes
	 * 0.
	 */
	private int validateValue(int value) {
		if(value > maxValue)
			value = maxValue;
		else if (value < 0)
			value = 0;
		return value;
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		currentValue = validateValue(progress);
		// FLAG_PLAY_SOUND plays a sample at each new level, so the user hears the volume while
		// dragging.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, currentValue, AudioManager.FLAG_PLAY_SOUND);
		notifyChanged();
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	} 
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	} 
}
