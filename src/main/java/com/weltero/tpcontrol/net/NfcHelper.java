/*
 * Reads NFC tags and sends their identifiers as custom event packages. A lazily created singleton
 * sets up foreground dispatch that routes tag-discovered intents to StartUPActivity. Activities
 * call enableNfcDispatch and disableNfcDispatch. processIntent takes each tag-discovered intent,
 * picks the first supported technology and reads an identifier on a new thread. The result goes to
 * the shared network manager's package factory and send method.
 */
package com.weltero.tpcontrol.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.utils.Logger;

public class NfcHelper {

    private final NfcAdapter nfcAdapter;
    private final PendingIntent pendingIntent;
    private final IntentFilter[] intentFilters;
    private final String[] supportedTechList;
    private final String[][] techListsArray;
    private final NetLinxNetworkManager networkManager = NetLinxNetworkManager.getInstance();

    private NfcHelper() {
        Context ctx = Application.getContext();

        Intent intent = new Intent(ctx, StartUPActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        intentFilters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
        // On SDK levels below 10 the adapter stays null and the tech list is empty, so dispatch is
        // never enabled and every tag is rejected as unsupported.
        if (Build.VERSION.SDK_INT < 10) {
            supportedTechList = new String[0];
            techListsArray = new String[][] {supportedTechList};
            nfcAdapter = null;
        } else {
            supportedTechList = new String[] {NfcA.class.getName(), NfcB.class.getName(), NfcV.class.getName(), Ndef.class.getName()};
            techListsArray = new String[][] {supportedTechList};
            nfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
        }
    }

    public static NfcHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The nested holder class delays construction until getInstance is first called, and class
     * initialization makes that happen only once.
     */
    private static class InstanceHolder {
        private static final NfcHelper instance = new NfcHelper();
    }

    /**
     * Maps the chosen tech to the first numeric field of the event: NfcA gives 2, NfcB gives 3,
     * and NfcV or Ndef give 1.
     */
    private int getValue1(String tech) {
        int value1 = 1;
        if (tech.endsWith(NfcA.class.getName()))
            value1 = 2;
        else if (tech.endsWith(NfcB.class.getName()))
            value1 = 3;
        return value1;
    }

    /**
     * The outer loop follows supportedTechList order, so a tag that supports both NfcA and Ndef is
     * read by UID rather than by NDEF record.
     */
    private String getWorkingTech(Tag tag) {
        for (String tech: supportedTechList) {
            for (String supportedTech: tag.getTechList())
                if (supportedTech.equals(tech))
                    return tech;
        }
        return null;
    }

    public void disableNfcDispatch(Activity activity) {
        if (isNfcEnabled())
            nfcAdapter.disableForegroundDispatch(activity);
    }

    public boolean isNfcEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public void enableNfcDispatch(Activity activity) {
        if (isNfcEnabled())
          nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techListsArray);
    }

    public void processIntent(Intent intent) {
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Logger.w("Nfc Tag: %s", tag.toString());

            // The tag is read off the caller's thread, and each discovered tag starts its own
            // thread.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    String tech = getWorkingTech(tag);
                    byte[] id = null;
                    String guid = null;

                    // TextUtils.isEmpty also covers the null returned when no tech matches.
                    if (TextUtils.isEmpty(tech)) {
                        Logger.w("Unsupported NFC tag tech");
                        return;
                    } else {
                        Logger.w("Tag selected Tech: %s", tech);
                    }
                    int value1 = getValue1(tech);
                    int value2 = 0;
                    if (tech.equals(Ndef.class.getName())) {
                        Ndef ndef = Ndef.get(tag);
                        NdefMessage message = ndef.getCachedNdefMessage();
                        if (message == null) {
                            Logger.w("No data on NFC tag");
                            return;
                        }
                        NdefRecord[] records = message.getRecords();
                        if (records.length <= 0) {
                            Logger.w("No data on NFC tag");
                            return;
                        }
                        // Only the first record is used. Its id bytes become the guid through the
                        // platform default charset.
                        NdefRecord record = records[0];
                        id = record.getId();
                        guid = new String(id);
                    } else {
                        id = tag.getId();
                        guid = convertToHexString(id);
                    }
                    // The package carries the byte length of the id, not the length of the guid
                    // string.
                    if (id == null) {
                        Logger.w("Unable to read data from NFC tag using %s", tech);
                        return;
                    }
                    int length = id.length;
                    PackageFactory factory = networkManager.getPackageFactory();
                    Logger.d("NFC tag UID: %s", guid);
                    byte[] pkg = factory.customEvent((short) 700, (short) 1, (short) 1, (short) 0, value1, value2, length, guid);
                    networkManager.sendPackage(pkg);
                }
            });
            thread.start();

        }
    }

    /**
     * Emits bytes from last to first, high nibble first, so {0x04, 0xA1} becomes "A104". An empty
     * array gives an empty string.
     */
    private String convertToHexString(byte[] buffer) {
        final String[] HEX_CHARS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        StringBuilder builder = new StringBuilder();
        int i;

        for (i = buffer.length - 1; i >= 0; i--) {
            int c;

            c = (buffer[i] & 0xFF);
            c = (c >> 4) & 0x0F;
            builder.append(HEX_CHARS[c]);
            c = (buffer[i] & 0xF);
            builder.append(HEX_CHARS[c]);
        }
        return builder.toString();
    }
}
