/*
 * Builds the reply to a search request. The reply holds two records back to back in one buffer: a
 * 172-byte record whose fields sit at fixed offsets, then a record where each variable-length part
 * is prefixed by its byte count. The device name, device ID and port are static, so every instance
 * shares them. setDeviceID should run before makeDeviceName, because the name embeds the ID.
 * getBytes sorts the runtime licence into one of the four public codes and writes it into both
 * records.
 */
package com.weltero.tpcontrol.net.tptransfer.answers;

import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.utils.Logger;

import java.nio.ByteBuffer;

public class AnswerSearchV1 {
    /**
     * These licence codes are sent in both records. getBytes picks one from the name and indicator
     * of Lic.createRt().
     */
    public static final int cExpiredLicence=6231513;
    public static final int cTrialLicence=6231512;
    public static final int cInvalidLicence=6231572;
    public static final int cValidLicence=6231580;
    private static final int id = 45558713;
    /**
     * This is the length of the fixed-offset first record; the second record always starts at this
     * offset.
     */
    private static final int size = 172;
    private static final int id9 = 45558714;
    private static final int size9 = 52;
    private static final int version = 2;
    private ByteBuffer buffer;
    /**
     * These static fields are shared by every instance. Because the constructor overwrites
     * tptPort, the port most recently passed to a constructor is the one written.
     */
    private static String deviceWCName;
    private static int deviceID;
    private static byte[] deviceName;
    private static int tptPort;

    public AnswerSearchV1(int port) {
        tptPort = port;
    }

    /**
     * Builds the label as "name (id) vBuild". For example, "Kiosk" with device ID 42 and build
     * "17" gives "Kiosk (42) v17". A null name gives " (42)", and a null build drops the suffix.
     * The bytes use the platform default charset.
     */
    public static void makeDeviceName(String wcDeviceName, String buildnumber) {
        String nm=wcDeviceName!=null ? wcDeviceName : "";
        nm+=" ("+getDeviceID()+")";
        if(buildnumber!=null){
            nm+=" v"+buildnumber;
        }
        deviceName = nm.getBytes();
    }

    public static String getDeviceWCName() {
        return deviceWCName;
    }

    public static void setDeviceWCName(String deviceWCName) {
        AnswerSearchV1.deviceWCName = deviceWCName;
    }

    public static int getDeviceID() {
        return deviceID;
    }

    public static void setDeviceID(int deviceID) {
        AnswerSearchV1.deviceID = deviceID;
    }

    /**
     * Returns the two records as one array, or an empty array if any step throws.
     */
    public byte[] getBytes() {
        try {
            final Lic licenceStatus = Lic.createRt();
            int cLicence;
            String scName = licenceStatus.name;
            // An empty licence name, or a licence with isSl set, is reported as invalid. The name
            // is then blanked, so neither record carries it.
            if (TextUtils.isEmpty(scName) || licenceStatus.isSl) {
                cLicence = cInvalidLicence;
                scName = "";
            } else {
                // The sign of the indicator decides the code: positive means trial, negative means
                // expired, and zero means valid.
                if (licenceStatus.indicator > 0) {
                    cLicence = cTrialLicence;
                }else if (licenceStatus.indicator < 0) {
                    cLicence = cExpiredLicence;
                } else {
                    cLicence = cValidLicence;
                }
            }
            // The raw indicator is sent next to the code in both records.
            int tillId = licenceStatus.indicator;
            final Preferences prefs = Application.getPreferences();
            final int tptType = prefs.getDeviceType();
            final byte[] udidArray = Application.getUdid().getBytes();
            final int udidSize = udidArray.length;
            final int dnameSize = deviceName == null ? 0 : deviceName.length;
            final int bnameSize = scName == null ? 0 : scName.getBytes().length;

            final String playerID = Application.getPreferences().getHrDeviceId();
            final int idhSize = playerID == null ? 0 : playerID.getBytes().length;
            final String idi = Application.getPreferences().getDeviceId();
            final int idiSize = idi == null ? 0 : idi.getBytes().length;
            final String token = Application.getPreferences().getToken();
            final int tokenSize = token == null ? 0 : token.getBytes().length;

            // 15 four-byte fields plus the variable-length parts
            final int packet_size = udidSize
                    + 52
                    + dnameSize
                    + bnameSize
                    + idhSize
                    + idiSize
                    + tokenSize
                    + 8;

            final int packet_type = 0;
            // The total length is the fixed record plus the second record. For example, a 16-byte
            // udid, a 14-byte device name, and all other parts empty give 172 + 16 + 60 + 14 = 262
            // bytes.
            buffer = ByteBuffer.allocate(packet_size + size);
            buffer.put(TransferFactory.makeByte4FromInt(id));
            buffer.put(TransferFactory.makeByte4FromInt(size));
            buffer.put(TransferFactory.makeByte4FromInt(tptPort));
            // The udid starts at offset 12. Jumping to 52 leaves the unwritten rest of its 40-byte
            // slot as zero padding.
            buffer.put(udidArray);
            buffer.position(52);
            buffer.put(TransferFactory.makeByte4FromInt(cLicence));
            buffer.put(TransferFactory.makeByte4FromInt(tillId));
            // The device name starts at offset 60 and has a slot up to 92. If makeDeviceName was
            // never called, the name is null here, the put throws, and getBytes returns an empty
            // array.
            buffer.put(deviceName);
            buffer.position(92);
            buffer.put(TransferFactory.makeByte4FromInt(tptType));
            buffer.put(TransferFactory.makeByte4FromInt(packet_type));
            buffer.put(TransferFactory.makeByte4FromInt(version));
            // The licence name starts at offset 104, and its slot runs to the fixed record's end
            // at 172.
            buffer.put(scName.getBytes());
            buffer.position(172);
            // From here on, each variable-length part is preceded by its byte count and omitted
            // when that count is zero.
            buffer.put(TransferFactory.makeByte4FromInt(id9));
            buffer.put(TransferFactory.makeByte4FromInt(packet_size));
            buffer.put(TransferFactory.makeByte4FromInt(tptPort));
            buffer.put(TransferFactory.makeByte4FromInt(udidSize));
            if(udidSize > 0) {
                buffer.put(udidArray, 0, udidSize);
            }
            buffer.put(TransferFactory.makeByte4FromInt(cLicence));
            buffer.put(TransferFactory.makeByte4FromInt(tillId));
            buffer.put(TransferFactory.makeByte4FromInt(dnameSize));
            if(dnameSize > 0) {
                buffer.put(deviceName, 0, dnameSize);
            }
            buffer.put(TransferFactory.makeByte4FromInt(tptType));
            buffer.put(TransferFactory.makeByte4FromInt(packet_type));
            buffer.put(TransferFactory.makeByte4FromInt(version));
            buffer.put(TransferFactory.makeByte4FromInt(bnameSize));
            if(bnameSize > 0) {
                buffer.put(scName.getBytes(), 0, bnameSize);
            }
            buffer.put(TransferFactory.makeByte4FromInt(idhSize));
            if(idhSize > 0) {
                buffer.put(playerID.getBytes(), 0, idhSize);
            }
            buffer.put(TransferFactory.makeByte4FromInt(idiSize));
            if(idiSize > 0) {
                buffer.put(idi.getBytes(), 0, idiSize);
            }
            // This constant zero field sits between the idi and token parts and is one of the
            // fifteen 4-byte fields counted in packet_size.
            buffer.put(TransferFactory.makeByte4FromInt(0));
            buffer.put(TransferFactory.makeByte4FromInt(tokenSize));
            if(tokenSize > 0) {
                buffer.put(token.getBytes(), 0, tokenSize);
            }
        } catch (Exception e) {
            Logger.d(e);
            buffer = ByteBuffer.allocate(0);
        }
        return buffer.array();
    }
}
