/*
 * Static helpers that turn numeric settings and codec names into the values the Linphone SIP layer
 * uses, and report the current call as a short status string. getSizeName and getTransport map
 * small integer settings to a video size name or a transport type, falling back to a default for
 * any unmatched value. getCodecType classifies a codec name by substring. getSipState reads the
 * latest sticky CallStateEvent from the shared default EventBus, so its answer depends on whatever
 * call state was last posted as sticky.
 */
package com.weltero.tpcontrol.sip;

import com.weltero.tpcontrol.sip.bus.CallStateEvent;

import de.greenrobot.event.EventBus;

import org.jetbrains.annotations.NotNull;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;

public class SipHelper {
    /**
     * Codec ids returned by getCodecType; CODEC_UNSUPPORTED is the result when no known substring
     * matches.
     */
    public static final int CODEC_UNSUPPORTED = -1;
    public static final int CODEC_H264 = 0;
    public static final int CODEC_VP8 = 1;
    public static final int CODEC_MPEG4V = 2;
    public static final int CODEC_SPEEX = 3;
    public static final int CODEC_OPUS = 4;
    public static final int CODEC_SILK = 5;
    public static final int CODEC_AAC = 6;
    public static final int CODEC_G722 = 7;
    public static final int CODEC_AMR_WB = 8;
    public static final int CODEC_AMR = 9;
    public static final int CODEC_PCM_U = 10;
    public static final int CODEC_PCM_A = 11;
    public static final int CODEC_GSM = 12;
    public static final int CODEC_ILBC = 13;
    /**
     * Shared default bus; getSipState only sees a CallStateEvent that was posted as a sticky event
     * on this same instance.
     */
    private static final EventBus eventBus = EventBus.getDefault();


    /**
     * Maps 1 to "vga" and 2 to "qvga"; every other value, including 0 and negatives, keeps the
     * "720p" default.
     */
    public static String getSizeName(int value){
        String sizeName = "720p";
        switch (value){
            case 1:
                sizeName = "vga";
                break;
            case 2:
                sizeName = "qvga";
                break;
            default:
        }

        return  sizeName;
    }

    /**
     * Maps 1 to TCP and 2 to TLS; any other value gives UDP, which is why the result is never
     * null.
     */
    @NotNull
    public static LinphoneAddress.TransportType getTransport(int value){

        LinphoneAddress.TransportType tType = LinphoneAddress.TransportType.LinphoneTransportUdp;
        switch (value){
            case 1:
                tType = LinphoneAddress.TransportType.LinphoneTransportTcp;
                break;
            case 2:
                tType = LinphoneAddress.TransportType.LinphoneTransportTls;
                break;
            default:
        }

        return  tType;
    }

    /**
     * Returns the id of the first substring found, so the order of tests matters: "amr-wb" is
     * tested before "amr" because a name containing "amr-wb" also contains "amr" and would
     * otherwise be classed as CODEC_AMR. Matching is case-sensitive against lowercase substrings,
     * so a name such as "H264" falls through to CODEC_UNSUPPORTED. "mpeg4-generic" maps to
     * CODEC_AAC.
     */
    public static int getCodecType(String codec) {
        return  (codec.contains("h264")) ? CODEC_H264 :
                ((codec.contains("vp8")) ? CODEC_VP8 :
                        ((codec.contains("mp4v"))   ? CODEC_MPEG4V  :
                                ((codec.contains("speex"))   ? CODEC_SPEEX  :
                                        ((codec.contains("opus"))   ? CODEC_OPUS    :
                                                ((codec.contains("silk"))   ? CODEC_SILK    :
                                                        ((codec.contains("mpeg4-generic"))   ? CODEC_AAC     :
                                                                ((codec.contains("g722"))   ? CODEC_G722    :
                                                                        ((codec.contains("amr-wb"))   ? CODEC_AMR_WB  :
                                                                                ((codec.contains("amr"))   ? CODEC_AMR     :
                                                                                        ((codec.contains("pcmu"))   ? CODEC_PCM_U   :
                                                                                                ((codec.contains("pcma"))   ? CODEC_PCM_A   :
                                                                                                        ((codec.contains("gsm"))   ? CODEC_GSM     :
                                                                                                                ((codec.contains("ilbc"))   ? CODEC_ILBC    :
                                                                                                                        CODEC_UNSUPPORTED)
                                                                                                                )
                                                                                                )
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )

                                        )
                                )

                        )
                );
    }

    /**
     * Translates the last posted call state into one of DISCONNECTED, INCOMING, TRYING, RINGING,
     * CONNECTED or IDLE.
     */
    public static String getSipState() {
        CallStateEvent event = eventBus.getStickyEvent(CallStateEvent.class);
        // With no sticky event, or an event whose state is null, the state is treated as
        // CallReleased, which ends as "IDLE".
        LinphoneCall.State state = (event != null && event.getState() != null) ? event.getState(): LinphoneCall.State.CallReleased;
        if (state == LinphoneCall.State.CallEnd)
            return "DISCONNECTED";
        if (state == LinphoneCall.State.IncomingReceived)
            return "INCOMING";
        if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress)
            return "TRYING";
        if (state == LinphoneCall.State.OutgoingRinging)
            return "RINGING";
        if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning)
            return "CONNECTED";
        // Every state not matched by the checks above also yields "IDLE".
        return (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) ? "IDLE": "IDLE";
    }
}
