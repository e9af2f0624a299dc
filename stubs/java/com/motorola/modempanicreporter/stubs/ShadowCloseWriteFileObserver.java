/*
 * Stand-in for the kernel's close-write event, under Robolectric: its FileObserver watches through
 * Java's WatchService, which has none, so a mask holding CLOSE_WRITE also watches MODIFY.
 */
package com.motorola.modempanicreporter.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver extends ShadowFileObserver {
    @Implementation
    @Override
    protected void __constructor__(String path, int mask) {
        // On a device the observer fires only on close; here it fires on every write.
        if ((mask & FileObserver.CLOSE_WRITE) != 0) mask |= FileObserver.MODIFY;
        super.__constructor__(path, mask);
    }
}
