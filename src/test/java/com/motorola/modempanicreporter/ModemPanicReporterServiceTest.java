/*
 * Runs ModemPanicReporterService under Robolectric against real folders. Each test writes report
 * files into the panic folder, and a radio log into the logcat folder, then polls the DropBox
 * until an entry appears under the expected tag. Both folders are emptied before the service is
 * built and started, and the service is destroyed after each test.
 */
package com.motorola.modempanicreporter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.DropBoxManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ModemPanicReporterServiceTest {
    private static final File PANIC_DIR = new File("/data/panicreports");
    private static final File LOG_DIR = new File("/data/logcat");

    private DropBoxManager mDropBox;
    private ServiceController<ModemPanicReporterService> mService;

    @Before
    public void setUp() {
        for (File dir : new File[] {PANIC_DIR, LOG_DIR}) {
            // Emptied before the service starts, so only the files this test writes are in the
            // folders.
            for (File file : dir.listFiles()) file.delete();
        }
        mDropBox = RuntimeEnvironment.getApplication().getSystemService(DropBoxManager.class);
        // Runs onCreate, then onStartCommand with no flags and start id 1, as it would run for a
        // started service.
        mService = Robolectric.buildService(ModemPanicReporterService.class).create()
                .startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void filesEachReportUnderItsTagWithHeadersAndRadioLog() throws Exception {
        append(new File(LOG_DIR, "radio"), "RIL first line\nRIL last line\n");
        // Each row gives a file name and the tag the test expects: critical goes to
        // MODEM_CRITICAL_PANIC, qmodem or qril to MODEM_SILENT_PANIC, and kernel to SYSTEM_PANIC.
        String[][] reports = {
            {"bp_critical_1", "MODEM_CRITICAL_PANIC"},
            {"qmodem_1", "MODEM_SILENT_PANIC"},
            {"qril_1", "MODEM_SILENT_PANIC"},
            {"kernel_1", "SYSTEM_PANIC"},
        };
        for (String[] report : reports) append(new File(PANIC_DIR, report[0]), "dump " + report[0]);

        for (String[] report : reports) {
            String text = awaitEntry(report[1], "dump " + report[0]);
            // Each entry must begin with a Build header and also hold Kernel and CpuInfo headers
            // and the whole short radio log.
            assertTrue(text, text.startsWith("Build: "));
            assertTrue(text, text.contains("\nKernel: ") && text.contains("\nCpuInfo: "));
            assertTrue(text, text.contains("RIL first line\nRIL last line\n"));
        }
    }

    @Test
    public void criticalWinsAndDisabledTagsGetNothing() throws Exception {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "dropbox:SYSTEM_PANIC", "disabled");
        append(new File(PANIC_DIR, "kernel_1"), "dump kernel");
        // The name matches both qmodem and critical, and the test expects only the critical entry.
        append(new File(PANIC_DIR, "qmodem_critical_1"), "dump both");

        awaitEntry("MODEM_CRITICAL_PANIC", "dump both");
        assertEquals(0, entries("MODEM_SILENT_PANIC").size());
        assertEquals(0, entries("SYSTEM_PANIC").size());
    }

    @Test
    public void fileIsSentAgainOnlyWhenItsTimeChanges() throws Exception {
        File report = new File(PANIC_DIR, "qril_1");
        append(report, "dump one");
        awaitEntry("MODEM_SILENT_PANIC", "dump one");

        // A finished write elsewhere rescans the folder, but leaves this file's time as it was.
        append(new File(PANIC_DIR, "critical_1"), "dump other");
        awaitEntry("MODEM_CRITICAL_PANIC", "dump other");
        // Counted only after the other file's entry exists, so the rescan has already happened.
        assertEquals(1, entries("MODEM_SILENT_PANIC").size());

        // The pause gives the second write a modification time different from the first, which is
        // the only case where the test expects a resend.
        Thread.sleep(10);
        append(report, " and two");
        awaitEntry("MODEM_SILENT_PANIC", "dump one and two");
        assertEquals(2, entries("MODEM_SILENT_PANIC").size());
    }

    @Test
    public void longRadioLogKeepsItsLast32KbBehindTheLabel() throws Exception {
        StringBuilder radio = new StringBuilder();
        // 400 lines of 99 zero-padded digits and a newline make 40000 bytes, more than the 32768
        // kept.
        for (int i = 0; i < 400; i++) radio.append(String.format("%099d\n", i));
        append(new File(LOG_DIR, "radio"), radio.toString());
        append(new File(PANIC_DIR, "qmodem_1"), "dump");

        String text = awaitEntry("MODEM_SILENT_PANIC", "dump");
        assertTrue(text.contains("dump\n[[TRUNCATED]] : "
                + radio.substring(radio.length() - 32768)));
    }

    private static void append(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(UTF_8));
        }
    }

    private List<String> entries(String tag) {
        List<String> texts = new ArrayList<>();
        // getNextEntry gives the first entry later than the time passed in. Stepping by each
        // entry's time therefore lists them all, oldest first, as long as no two share a time.
        for (DropBoxManager.Entry entry = mDropBox.getNextEntry(tag, 0); entry != null;
                entry = mDropBox.getNextEntry(tag, entry.getTimeMillis())) {
            texts.add(entry.getText(1 << 20));
        }
        return texts;
    }

    private String awaitEntry(String tag, String content) throws InterruptedException {
        // 200 polls 100 ms apart wait about 20 seconds before failing.
        for (int i = 0; i < 200; i++) {
            for (String text : entries(tag)) {
                if (text.contains(content)) return text;
            }
            Thread.sleep(100);
        }
        fail("No " + tag + " entry holding " + content + " in " + entries(tag));
        return null;
    }
}
