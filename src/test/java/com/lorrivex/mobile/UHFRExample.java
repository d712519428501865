package com.lorrivex.mobile;

import com.handheld.uhfr.UHFRManager;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example run: plays the Flutter engine's part and a Dart app's, under Robolectric. Puts the tags named by
 * -Dtags (EPCs in hex, comma-separated) into the stand-in reader's field, attaches the plugin, connects,
 * scans for a few ticks and prints each EPC heard once, stops listening, then disconnects and detaches.
 */
@RunWith(RobolectricTestRunner.class)
public class UHFRExample {
    @Test
    public void run() {
        // This runs before attach so the field is set before connect. Each EPC needs an even count
        // of hex digits, or HexString2Bytes throws.
        UHFRManager.setField(System.getProperty("tags", "E2801160600002040000A1B1,E2801160600002040000A1B2").split(","));
        DartSide dart = new DartSide().attach();
        System.out.println("connect: " + dart.call("connect"));
        dart.listen();
        System.out.println("startScan: " + dart.call("startScan"));
        dart.idleFor(200);
        System.out.println("stopScan: " + dart.call("stopScan"));
        // The LinkedHashSet drops the repeats from the ticks and keeps first-heard order.
        for (Object epc : new LinkedHashSet<>(dart.events)) System.out.println("tag: " + epc);
        dart.messenger.cancel("uhfr_tags", null);
        System.out.println("disconnect: " + dart.call("disconnect"));
        dart.plugin.onDetachedFromEngine(dart.binding);
    }
}
