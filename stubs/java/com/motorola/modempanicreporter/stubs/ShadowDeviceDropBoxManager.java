/*
 * Stand-in for a device's DropBox, under Robolectric: a tag is enabled unless the global setting
 * "dropbox:<tag>" is "disabled", and every entry is kept, each at a time after the last one,
 * under a lock, as entries come from several threads.
 */
package com.motorola.modempanicreporter.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.DropBoxManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;

@Implements(DropBoxManager.class)
public class ShadowDeviceDropBoxManager extends ShadowDropBoxManager {
    private static final Object LOCK = new Object();
    private static long sLastTime = 0;

    @Implementation
    protected boolean isTagEnabled(String tag) {
        return !"disabled".equals(Settings.Global.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "dropbox:" + tag));
    }

    @Implementation
    @Override
    protected void addText(String tag, String data) {
        // Entries for disabled tags are kept here, whereas a device's DropBox service drops them.
        synchronized (LOCK) {
            sLastTime = Math.max(sLastTime + 1, System.currentTimeMillis());
            addData(tag, sLastTime, data.getBytes(UTF_8));
        }
    }

    @Implementation
    @Override
    protected DropBoxManager.Entry getNextEntry(String tag, long msec) {
        synchronized (LOCK) {
            return super.getNextEntry(tag, msec);
        }
    }
}
