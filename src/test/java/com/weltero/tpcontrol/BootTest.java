/*
 * Checks that, with the boot-start preference switched on, a boot-completed broadcast leads to
 * MainActivity being started.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.weltero.tpcontrol.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootStartsTheMainWindow() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is stored before the broadcast is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_bootstart), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast; without it, no activity would have been
        // recorded when the assertion reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
