/*
 * Checks under Robolectric that a boot-completed broadcast starts ModemPanicReporterService. The
 * test sends the broadcast, drains the main looper so the receiver runs, then checks which service
 * was started next.
 */
package com.motorola.modempanicreporter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootStartsTheService() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts reach receivers through the main looper, so without this idle no service
        // would have been started yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(ModemPanicReporterService.class.getName(),
                started.getComponent().getClassName());
    }
}
