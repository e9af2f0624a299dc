/*
 * Stand-in for android.os.FileUtils.readTextFile under the JVM, which can't read /proc files the
 * way the framework's does. A positive max keeps the first max bytes, a negative one the last -max
 * bytes, with the ellipsis where the text is cut; 0 keeps all of it.
 */
package com.motorola.modempanicreporter.stubs;

import android.os.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileUtils.class)
public class ShadowProcFileUtils {
    @Implementation
    protected static String readTextFile(File file, int max, String ellipsis) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (max > 0 && data.length > max) {
            // A null ellipsis adds the text null here, whereas Android's FileUtils leaves the cut
            // text bare.
            return new String(data, 0, max) + ellipsis;
        }
        if (max < 0 && data.length > -max) {
            return ellipsis + new String(data, data.length + max, -max);
        }
        return new String(data);
    }
}
