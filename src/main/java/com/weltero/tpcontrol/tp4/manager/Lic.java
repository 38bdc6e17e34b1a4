package com.weltero.tpcontrol.tp4.manager;

import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.net.Bar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A licence status: the licence name (empty when there is none) and an indicator, which is the
 * number of trial days left when above 0, 0 for a full licence and below 0 for an expired or
 * invalid one (-1).
 * <p>
 * Two licences can be held. The runtime licence (RT) is the state the Bar check left. The system
 * licence (SL) comes from the master's system_license.tpc: LicenceManager checks its profile
 * against the master and hands the checked table, device id and metadata to {@link #setup}.
 * Nothing here grants a licence by itself: without that data both are invalid.
 */
public final class Lic {
    private static final int INVALID = -1;
    /** Bar's day count of a full licence; counts above it mean that no licence was read. */
    private static final int FULL_LICENCE_DAYS = 1000;
    private static final String NAME_ATTRIBUTE = "Name";
    private static final String EXPIRES_ATTRIBUTE = "Expires";

    private static String slTable;
    private static String slDevId;
    private static byte[] slMetadata;

    public final String name;
    public final int indicator;
    public final boolean isSl;

    private Lic(String name, int indicator, boolean isSl) {
        this.name = name;
        this.indicator = indicator;
        this.isSl = isSl;
    }

    /**
     * The licence the panel runs under: the system licence when it is good, otherwise the runtime
     * one.
     */
    public static Lic create() {
        Lic sl = createSl();
        return isGood(sl) ? sl : createRt();
    }

    /**
     * The runtime licence, from the name and days the Bar check left.
     */
    public static Lic createRt() {
        String name = Bar.getName();
        int days = Bar.getDays();
        if (TextUtils.isEmpty(name) || days > FULL_LICENCE_DAYS) {
            return new Lic("", INVALID, false);
        }
        if (days == FULL_LICENCE_DAYS) {
            return new Lic(name, 0, false);
        }
        return new Lic(name, days > 0 ? days : INVALID, false);
    }

    /**
     * The system licence set up from the master's licence file. Its metadata is a manifest whose
     * main section names the licence ("Name") and may give its last day ("Expires", yyyy-MM-dd).
     * The device id must be this panel's.
     */
    public static synchronized Lic createSl() {
        if (TextUtils.isEmpty(slTable) || slMetadata == null || slDevId == null
                || !slDevId.equalsIgnoreCase(Application.getUdid())) {
            return new Lic("", INVALID, true);
        }
        Attributes attributes;
        try {
            attributes = new Manifest(new ByteArrayInputStream(slMetadata)).getMainAttributes();
        } catch (IOException e) {
            return new Lic("", INVALID, true);
        }
        String name = attributes.getValue(NAME_ATTRIBUTE);
        if (TextUtils.isEmpty(name)) {
            return new Lic("", INVALID, true);
        }
        String expires = attributes.getValue(EXPIRES_ATTRIBUTE);
        if (TextUtils.isEmpty(expires)) {
            return new Lic(name, 0, true);
        }
        try {
            Date lastDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expires);
            long daysLeft = TimeUnit.MILLISECONDS.toDays(lastDay.getTime() - System.currentTimeMillis()) + 1;
            return new Lic(name, daysLeft > 0 ? (int) daysLeft : INVALID, true);
        } catch (ParseException e) {
            return new Lic(name, INVALID, true);
        }
    }

    /**
     * Forgets the system licence.
     */
    public static synchronized void clean() {
        slTable = null;
        slDevId = null;
        slMetadata = null;
    }

    public static synchronized void setup(String table, String devId, byte[] metadata) {
        slTable = table;
        slDevId = devId;
        slMetadata = metadata;
    }

    private static boolean isGood(Lic status) {
        return !TextUtils.isEmpty(status.name) && status.indicator >= 0;
    }
}
