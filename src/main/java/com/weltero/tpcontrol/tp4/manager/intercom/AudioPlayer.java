/*
 * Plays 16-bit mono PCM frames through an AudioTrack on the voice-call stream. The track opens
 * lazily on the first play call and is torn down by dispose or by a failed write. Opening the
 * track first records the speakerphone state and then forces the speakerphone on. It also raises
 * the voice-call stream to its maximum and starts Bluetooth SCO when a bonded audio device is
 * found. dispose undoes the speakerphone and SCO changes. Volume and mute live in fields, so they
 * can be set before the track exists; they take effect when the track is created or on the next
 * write.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.utils.Logger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioPlayer {

    /**
     * Set to true only at the end of initialize and back to false by dispose; play reads it to
     * decide whether the track must be opened first.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final AtomicBoolean isMuted = new AtomicBoolean(false);
    private BluetoothAdapter bluetoothAdapter;
    private final AudioManager audioManager;
    private AudioTrack audioTrack;
    /**
     * Track gain kept across track re-creation; it starts at the maximum and is applied both in
     * initialize and in setVolume.
     */
    private float targetVolume;

    /**
     * Speakerphone state captured before initialize forces it on, written back in dispose.
     */
    private boolean isSpeakerphoneOn;
    /**
     * Records whether initialize started SCO, so dispose stops it only in that case.
     */
    private boolean iScoEnabled = false;

    public AudioPlayer() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
        targetVolume = AudioTrack.getMaxVolume();

        Logger.v("Audio min[%s] and max[%s] volumes", AudioTrack.getMinVolume(), AudioTrack.getMaxVolume());
    }

    /**
     * True when Bluetooth is on and a bonded device reports a hands-free, car-audio or
     * wearable-headset class, or has the audio service bit.
     */
    private boolean isScoAvailable() {

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    BluetoothClass deviceClass = device.getBluetoothClass();

                    if (deviceClass != null) {
                        switch (deviceClass.getDeviceClass()) {
                            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                                return true;
                            default:
                                if (deviceClass.hasService(BluetoothClass.Service.AUDIO)) {
                                    return true;
                                }
                        }
                    }
                }
            }
        }

        return false;
    }

    // region Public API
    public void play(short[] pcmSample) {

        // A failed write disposes the track, so the frame after a failure reopens it here.
        if (!isInitialized.get()) {
            initialize();
        }

        if (isInitialized.get() && !isMuted.get()) {

            int writeResult;

            try {
                writeResult = audioTrack.write(pcmSample, 0, pcmSample.length);
            } catch (IllegalStateException ignored) {
                writeResult = AudioTrack.ERROR_INVALID_OPERATION;
                Logger.w(ignored);
            }

            // Only these two error codes end the track; a short positive write count is accepted
            // as is.
            if (writeResult == AudioTrack.ERROR_INVALID_OPERATION || writeResult == AudioTrack.ERROR_BAD_VALUE) {
                dispose();
            }
        }
    }

    public synchronized void dispose() {

        // compareAndSet makes repeated or concurrent calls release the track only once.
        if (isInitialized.compareAndSet(true, false)) {

            try {
                audioTrack.stop();
            } catch (IllegalStateException ignored) {
                Logger.v(ignored.toString());
            }

            audioTrack.release();

            audioManager.setSpeakerphoneOn(isSpeakerphoneOn);

            if (iScoEnabled) {
                audioManager.stopBluetoothSco();
                iScoEnabled = false;
            }
        }
    }

    public void setVolume(int percent) {

        // Linear map from 0..100 onto the track's gain range; with min 0 and max 1, a percent of
        // 50 gives 0.5. percent is not clamped, so 0 maps to min and 100 to max.
        float fraction = percent / 100f;
        float min = AudioTrack.getMinVolume();
        float max = AudioTrack.getMaxVolume();

        targetVolume = min + (max - min) * fraction;

        Logger.v("Target volume %s", targetVolume);

        if (isInitialized.get()) {
            audioTrack.setStereoVolume(targetVolume, targetVolume);
        }
    }

    public void mute(boolean toggleSwitch) {
        isMuted.set(toggleSwitch);
    }
    // endregion

    // region Implementation
    private synchronized void initialize() {

        // The lock keeps a concurrent second caller waiting, and the flag is set only once the track exists.
        if (!isInitialized.get()) {

            isSpeakerphoneOn = audioManager.isSpeakerphoneOn();

            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }

            int minBufferSize = AudioTrack.getMinBufferSize(RtpPacket.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Twice the platform minimum: a minimum of 640 bytes gives the track 1280.
            int bufferSize = minBufferSize * 2;

            final int audioStream = AudioManager.STREAM_VOICE_CALL;

            int maxVolume = audioManager.getStreamMaxVolume(audioStream);
            // The stream volume is forced to its maximum, leaving loudness to the track gain
            // alone.
            audioManager.setStreamVolume(audioStream, maxVolume, 0);

            audioTrack = new AudioTrack(audioStream,
                    RtpPacket.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.setStereoVolume(targetVolume, targetVolume);

            audioTrack.play();

            // SCO is started after the track is playing, and only when a bonded audio-capable
            // device is found.
            if (isScoAvailable()) {
                iScoEnabled = true;
                audioManager.startBluetoothSco();
            }

            // Set last, so play sees the flag only once the track exists and is playing.
            isInitialized.set(true);
        }
    }
    // endregion
}
