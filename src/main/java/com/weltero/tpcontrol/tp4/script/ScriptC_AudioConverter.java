package com.weltero.tpcontrol.tp4.script;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.weltero.tpcontrol.tp4.manager.intercom.RtpPacket;

/**
 * G.711 µ-law conversion between 16-bit PCM samples and the payload of an RTP packet. Works in
 * Java on the arrays behind allocations made by RenderScripts.
 */
public class ScriptC_AudioConverter {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public  ScriptC_AudioConverter(RenderScript rs) {
    }

    /**
     * 16-bit PCM samples in pcm become µ-law bytes in the payload of the RTP packet in ulaw, after
     * the gain (percent) is applied. The packet header is left as it is.
     */
    public void invoke_convertToUlaw(Allocation pcm, Allocation ulaw, int gain) {
        short[] samples = (short[]) RenderScripts.getData(pcm);
        byte[] packet = (byte[]) RenderScripts.getData(ulaw);
        int count = Math.min(samples.length, packet.length - RtpPacket.HEADER_SIZE);
        for (int i = 0; i < count; i++) {
            int sample = samples[i] * gain / 100;
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            } else if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            packet[RtpPacket.HEADER_SIZE + i] = linearToUlaw(sample);
        }
        RenderScripts.sync(ulaw);
    }

    /**
     * The µ-law payload of the RTP packet in ulaw becomes 16-bit PCM samples in pcm.
     */
    public void invoke_convertToPmc(Allocation ulaw, Allocation pcm) {
        byte[] packet = (byte[]) RenderScripts.getData(ulaw);
        short[] samples = (short[]) RenderScripts.getData(pcm);
        int count = Math.min(samples.length, packet.length - RtpPacket.HEADER_SIZE);
        for (int i = 0; i < count; i++) {
            samples[i] = ulawToLinear(packet[RtpPacket.HEADER_SIZE + i]);
        }
        RenderScripts.sync(pcm);
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        // The segment is the position of the highest set bit from bit 7 up to bit 14.
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static short ulawToLinear(byte ulaw) {
        int value = ~ulaw & 0xFF;
        int exponent = (value >> 4) & 0x07;
        int mantissa = value & 0x0F;
        int sample = (((mantissa << 3) + BIAS) << exponent) - BIAS;
        return (short) ((value & 0x80) != 0 ? -sample : sample);
    }
}
