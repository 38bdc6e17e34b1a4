/*
 * Captures microphone audio on its own thread and streams it as RTP. The loop opens an AudioRecord
 * lazily and gathers 160 16-bit samples per frame. It converts each frame with the RenderScript
 * converter into the payload of a reused RtpPacket and hands that packet to RtpSender. activate
 * gives the destination to the sender before starting the thread, and deactivate stops and joins
 * it. Mute drops whole frames, and the gain percentage is read afresh for every frame.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.script.RenderScripts;
import com.weltero.tpcontrol.tp4.script.ScriptC_AudioConverter;
import com.weltero.tpcontrol.utils.Logger;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtpStreamRecorder {

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Tracks whether record is open and started; a failed start or read clears it, and the loop
     * then opens a new recorder.
     */
    private final AtomicBoolean isRecorderReady = new AtomicBoolean(false);
    private final AtomicBoolean isMuted = new AtomicBoolean(false);
    /**
     * Percentage passed to the converter with each frame; it starts at 100.
     */
    private final AtomicInteger gainLevel = new AtomicInteger(100);

    private final RtpSender rtpSender;

    private final Runnable recorderLoop;
    private Thread recorderThread;

    private final ScriptC_AudioConverter audioConverter;

    private final RenderScript renderScript;
    private final Allocation ulawAllocation;
    private final Allocation pcmAllocation;

    private final RtpPacket rtpPacket;

    private final byte[] rtpPacketBytes;
    private final short[] pcmSample;
    private final int bufferSize;
    private AudioRecord record;

    public RtpStreamRecorder() {
        // The platform minimum buffer for 8000 Hz mono 16-bit capture, used as is.
        bufferSize = AudioRecord.getMinBufferSize(RtpPacket.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Logger.v("Audio recorder buffer %s", bufferSize);

        rtpSender = new RtpSender();
        recorderLoop = new RecorderLoop();

        pcmSample = new short[RtpPacket.CONTENT_SIZE];

        rtpPacket = new RtpPacket();

        RenderScripts scripts = Application.getScripts();
        renderScript = scripts.getRs();
        audioConverter = scripts.getAudioConverter();

        ulawAllocation = rtpPacket.getAllocation();
        pcmAllocation = scripts.createAllocation(pcmSample);

        rtpPacketBytes = rtpPacket.getBytes();
    }

    // region Public Api

    public void activate(InetAddress address, int port) {
        if (isRunning.compareAndSet(false, true)) {
            rtpSender.setup(address, port);

            recorderThread = new Thread(recorderLoop);
            recorderThread.start();
            Logger.v("Audio recorder activated");
        }
    }

    public void deactivate() {
        // Clears the flag, interrupts and waits up to a second for the loop thread to finish. The
        // loop thread itself releases the recorder and closes the sender when it exits.
        if (isRunning.compareAndSet(true, false)) {
            if (recorderThread != null) {
                recorderThread.interrupt();
                try {
                    recorderThread.join(1000);
                } catch (InterruptedException e) {
                    Logger.w(e);
                }
                recorderThread = null;
                Logger.v("Audio recorder deactivated");
            }
        }
    }

    public void mute(boolean toggleSwitch) {
        isMuted.set(toggleSwitch);
    }

    public void setGain(int percentage) {
        gainLevel.set(percentage);
    }
    // endregion

    // region Implementation
    private void initRecorder() {

        // compareAndSet stops a second open without a dispose in between.
        if (isRecorderReady.compareAndSet(false, true)) {
            record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, RtpPacket.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            try {
                record.startRecording();
                Logger.v("Audio recorder started");
            } catch (IllegalStateException ex) {
                Logger.w(ex);
                Logger.v("Failed to start recorder");
                // A recorder that fails to start is released at once, so the loop retries on its
                // next pass.
                disposeRecorder();
            }
        }
    }

    private void disposeRecorder() {

        if (isRecorderReady.compareAndSet(true, false)) {
            if (record != null) {
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }

                record.release();
                Logger.v("Audio recorder stopped");
            }
        }
    }

    private class RecorderLoop implements Runnable {

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // offset counts the samples gathered so far in the current frame; bytes is the running
            // RTP timestamp.
            int offset = 0;
            int sequence = 0;
            int bytes = 0;

            while (isRunning.get()) {

                // region recorder initialization
                if (!isRecorderReady.get()) {
                    initRecorder();
                }

                // With no recorder the loop goes round again, retrying initRecorder on every pass.
                if (!isRecorderReady.get()) {
                    continue;
                }
                // endregion

                // region recorder loop

                int result;

                // Asks only for what the frame still needs, so a short read is finished by later
                // reads: after 100 samples the next read asks for 60.
                result = record.read(pcmSample, offset, RtpPacket.CONTENT_SIZE - offset);

                // On a read error the part-filled frame is dropped along with the recorder.
                if (result == AudioRecord.ERROR_INVALID_OPERATION || result == AudioRecord.ERROR_BAD_VALUE) {
                    disposeRecorder();
                    offset = 0;
                } else {

                    offset += result;

                    if (offset == RtpPacket.CONTENT_SIZE) {
                        offset = 0;

                        if (!isMuted.get()) {

                            pcmAllocation.copyFrom(pcmSample);
                            // The current packet bytes are loaded into the packet's allocation,
                            // and the script converts pcmAllocation into it at gainLevel. The
                            // result is then copied back over the whole array; sequence and
                            // timestamp are written afterwards, so the copy cannot overwrite them.
                            ulawAllocation.copyFrom(rtpPacketBytes);

                            audioConverter.invoke_convertToUlaw(pcmAllocation, ulawAllocation, gainLevel.get());
                            renderScript.finish();

                            ulawAllocation.syncAll(Allocation.USAGE_SCRIPT);
                            ulawAllocation.copyTo(rtpPacketBytes);

                            // Each time the loop starts, the sequence begins at 0 and the
                            // timestamp at 160, and both advance once per sent frame. The third
                            // frame gets sequence 2 and timestamp 480, and muted frames advance
                            // neither.
                            rtpPacket.setSequenceNumber(sequence++);
                            rtpPacket.setTimestamp(bytes += RtpPacket.CONTENT_SIZE);

                            rtpSender.send(rtpPacket);
                        }
                    }
                }
                // endregion
            }

            // Cleanup runs on this thread after isRunning is cleared, so the recorder is released
            // only after this loop's last read has returned.
            disposeRecorder();
            rtpSender.closeConnection();
        }
    }
    // endregion
}
