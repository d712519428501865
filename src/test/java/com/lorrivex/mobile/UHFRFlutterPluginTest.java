/*
 * Drives the plugin end to end under Robolectric, with DartSide playing both Dart and the engine,
 * and UHFRManager's shared field holding three tags. Each test starts from the state set up in the
 * @Before method: a fresh field, the plugin attached, and a listener on uhfr_tags. Most tests call
 * connect before touching the reader. Assertions read DartSide.Answer fields, the events heard on
 * uhfr_tags, and the calls the plugin invokes on Dart's side of uhfr_plugin. idleFor advances the
 * main looper's clock for scan ticks and broadcasts.
 */
package com.lorrivex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.handheld.uhfr.UHFRManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UHFRFlutterPluginTest {
    /**
     * Hex of twelve bytes each, an even digit count as HexString2Bytes needs; they differ only in
     * their last digit.
     */
    private static final String EPC1 = "E2801160600002040000A1B1";
    private static final String EPC2 = "E2801160600002040000A1B2";
    private static final String EPC3 = "E2801160600002040000A1B3";

    /**
     * The same Application that DartSide's binding hands the plugin, so its shadow shows the
     * plugin's receivers and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void attach() {
        // setField replaces the static list that every UHFRManager shares, so each test gets new
        // tags with no locks or writes left over from an earlier test.
        UHFRManager.setField(EPC1, EPC2, EPC3);
        dart = new DartSide().attach();
        dart.listen();
    }

    private static Set<Object> setOf(Object... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Sends the key broadcast with the code under the given extra name, then idles 10 ms so the
     * receiver runs before the next step.
     */
    private void key(String extra, int code, boolean down) {
        app.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra(extra, code).putExtra("keydown", down));
        dart.idleFor(10);
    }

    // ── attach / detach ──

    @Test
    public void attachSetsUpChannelsAndKeyReceiverAndDetachTearsThemDown() {
        assertTrue(dart.call("noSuchMethod").notImplemented);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("android.rfid.FUN_KEY")));

        // After detach, send finds no handler and answers notImplemented, and listen returns false
        // because the uhfr_tags handler is gone. The empty receiver list shows that the key
        // receiver was unregistered.
        dart.plugin.onDetachedFromEngine(dart.binding);
        assertTrue(dart.call("connect").notImplemented);
        assertFalse(dart.messenger.listen("uhfr_tags", null, dart.events::add));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    // ── the reader's operations ──

    @Test
    public void connectConfiguresTheReaderAndDisconnectDropsIt() {
        assertEquals(true, dart.call("connect").value);
        // The test expects connect to set both powers to 30; after disconnect, the same call
        // answers POWER_ERR.
        assertEquals(Map.of("readPower", 30, "writePower", 30), dart.call("getPower").value);
        assertEquals(true, dart.call("disconnect").value);
        assertEquals("POWER_ERR", dart.call("getPower").code);
    }

    @Test
    public void scanSendsEachEpcUntilStopped() {
        dart.call("connect");
        assertEquals(true, dart.call("startScan").value);
        // 120 ms of looper clock spans a few 50 ms ticks, and each tick inventories all three
        // tags, so duplicates are likely and only the set of EPCs is compared.
        dart.idleFor(120);
        assertEquals(true, dart.call("stopScan").value);
        assertEquals(setOf(EPC1, EPC2, EPC3), new HashSet<>(dart.events));

        dart.events.clear();
        // Once events is cleared, 200 quiet ms show that stopScan ended the ticks.
        dart.idleFor(200);
        assertTrue(dart.events.isEmpty());
    }

    @Test
    public void setPowerAnswersWhetherTheReaderTookIt() {
        dart.call("connect");
        assertEquals(true, dart.call("setPower", "readPower", 20, "writePower", 25).value);
        assertEquals(Map.of("readPower", 20, "writePower", 25), dart.call("getPower").value);
        // setPower accepts only 5 to 33 for each value; 40 returns POWER_OUT_OF_RANGE, which the
        // test expects as false.
        assertEquals(false, dart.call("setPower", "readPower", 40, "writePower", 25).value);
    }

    @Test
    public void getFirmwareVersionGivesTheReadersVersion() {
        dart.call("connect");
        // getInstance makes a new manager each call, but getHardware is a constant, so the two
        // values match.
        assertEquals(UHFRManager.getInstance().getHardware(), dart.call("getFirmwareVersion").value);
    }

    @Test
    public void writeEpcRewritesTheTagHoldingOldEpcOrElseTheFirst() {
        dart.call("connect");
        assertEquals("OK", dart.call("writeEpc", "epc", "AAAA0002", "oldEpc", EPC2).value);
        assertEquals(setOf(EPC1, "AAAA0002", EPC3), new HashSet<>(dart.scan()));
        // With no oldEpc, the write goes to the first tag in the field, EPC1's, so the second scan
        // also shows AAAA0001 in its place.
        assertEquals("OK", dart.call("writeEpc", "epc", "AAAA0001").value);
        assertEquals(setOf("AAAA0001", "AAAA0002", EPC3), new HashSet<>(dart.scan()));
    }

    @Test
    public void writeEpcBatchReportsEachItemAndProgress() {
        dart.call("connect");
        List<Map<String, String>> batch = List.of(Map.of("epc", "AAAA0001", "oldEpc", EPC1),
                Map.of("epc", "AAAA0009", "oldEpc", "BBBB"));
        // BBBB begins no tag's EPC, so the second item fails with NO_MATCHING_TAG while the first
        // succeeds: 1 of 2.
        Map<?, ?> answer = (Map<?, ?>) dart.call("writeEpcBatch", "batch", batch).value;

        assertEquals(1, answer.get("successCount"));
        assertEquals(2, answer.get("total"));
        List<?> results = (List<?>) answer.get("results");
        Map<?, ?> first = (Map<?, ?>) results.get(0), second = (Map<?, ?>) results.get(1);
        assertEquals(Arrays.asList(0, "AAAA0001", true, null),
                Arrays.asList(first.get("index"), first.get("epc"), first.get("success"), first.get("error")));
        assertEquals(Arrays.asList(1, "AAAA0009", false, "NO_MATCHING_TAG"),
                Arrays.asList(second.get("index"), second.get("epc"), second.get("success"), second.get("error")));
        // One progress event per item, "done/total", in order; that is why a list is compared here
        // and not a set.
        assertEquals(List.of("__BATCH_PROGRESS__1/2", "__BATCH_PROGRESS__2/2"), dart.events);
    }

    @Test
    public void readTagDataGivesTheWordsOfTheBank() {
        dart.call("connect");
        // Bank 1 holds the CRC in word 0 and the PC in word 1, so six words from word 2 are EPC2's
        // twelve bytes.
        assertEquals(EPC2, dart.call("readTagData", "epc", EPC2, "bank", 1, "startAddr", 2, "len", 6).value);
    }

    @Test
    public void writeTagDataIsReadBack() {
        dart.call("connect");
        // Four bytes at word 1 fill words 1-2 of the eight-byte user bank; holds checks 2*(1+2)=6
        // <= 8, and reading two words from word 1 returns them.
        assertEquals("OK", dart.call("writeTagData", "epc", EPC1, "bank", 3, "startAddr", 1, "data", "BEEF0102").value);
        assertEquals("BEEF0102", dart.call("readTagData", "epc", EPC1, "bank", 3, "startAddr", 1, "len", 2).value);
    }

    @Test
    public void lockedUserMemoryRefusesWrites() {
        dart.call("connect");
        assertEquals("OK", dart.call("lockTag", "epc", EPC1, "lockObj", 4, "lockType", 1).value);
        DartSide.Answer write = dart.call("writeTagData", "epc", EPC1, "bank", 3, "startAddr", 0, "data", "BEEF");
        assertEquals("WRITE_DATA_ERR", write.code);
        // Locks are kept per tag, so EPC2's unlocked user bank still takes the same write.
        assertEquals("OK", dart.call("writeTagData", "epc", EPC2, "bank", 3, "startAddr", 0, "data", "BEEF").value);
    }

    @Test
    public void killTakesTheTagOutOnlyWithItsKillPassword() {
        dart.call("connect");
        // Words 0-1 of bank 0 are the kill password; killTagByFilter compares the given bytes with
        // these four.
        assertEquals("OK", dart.call("writeTagData", "epc", EPC3, "bank", 0, "startAddr", 0, "data", "12345678").value);
        assertEquals("KILL_ERR", dart.call("killTag", "epc", EPC3).code);
        assertEquals("OK", dart.call("killTag", "epc", EPC3, "killPassword", "12345678").value);
        // A successful kill removes the tag from the field, so the scan hears only the other two.
        assertEquals(setOf(EPC1, EPC2), new HashSet<>(dart.scan()));
    }

    @Test
    public void missingArgumentsAnswerArgs() {
        dart.call("connect");
        // Each call lacks one needed value (writePower, a non-empty epc, batch, len, data,
        // lockType, any epc), and each answers ARGS.
        assertEquals("ARGS", dart.call("setPower", "readPower", 20).code);
        assertEquals("ARGS", dart.call("writeEpc", "epc", "").code);
        assertEquals("ARGS", dart.call("writeEpcBatch").code);
        assertEquals("ARGS", dart.call("readTagData", "epc", EPC1, "bank", 1, "startAddr", 2).code);
        assertEquals("ARGS", dart.call("writeTagData", "epc", EPC1, "bank", 3, "startAddr", 0).code);
        assertEquals("ARGS", dart.call("lockTag", "epc", EPC1, "lockObj", 4).code);
        assertEquals("ARGS", dart.call("killTag").code);
    }

    @Test
    public void callsOnATagNoneHoldsOrBadHexFailAndChangeNothing() {
        dart.call("connect");
        DartSide.Answer write = dart.call("writeEpc", "epc", "AAAA0001", "oldEpc", "BBBB");
        // The reader's NO_MATCHING_TAG comes back as the message under the WRITE_ERR code.
        assertArrayEquals(new String[] {"WRITE_ERR", "NO_MATCHING_TAG"}, new String[] {write.code, write.message});
        assertEquals("READ_FAIL", dart.call("readTagData", "epc", "BBBB", "bank", 1, "startAddr", 2, "len", 6).code);
        // HexString2Bytes throws on X, and the test expects that to answer WRITE_ERR as well.
        assertEquals("WRITE_ERR", dart.call("writeEpc", "epc", "XYZ1").code);
        // The final scan shows that none of the failed calls changed a tag.
        assertEquals(setOf(EPC1, EPC2, EPC3), new HashSet<>(dart.scan()));
    }

    // ── the device's keys ──

    @Test
    public void triggerKeyUpTogglesScanningAndTellsDart() {
        dart.call("connect");
        assertEquals(true, dart.call("enableTriggerScan").value);

        // Key-up 134 toggles scanning on here. The second toggle uses the extra name "keycode",
        // and it must also count.
        key("keyCode", 134, false);
        dart.idleFor(120);
        assertEquals(setOf(EPC1, EPC2, EPC3), new HashSet<>(dart.events));

        key("keycode", 134, false);
        dart.events.clear();
        dart.idleFor(200);
        assertTrue(dart.events.isEmpty());
        assertEquals(List.of("onScanStateChanged", "onScanStateChanged"),
                dart.fromPlugin.stream().map(c -> c.method).toList());
        // Each toggle tells Dart once: true on start, false on stop.
        assertEquals(List.of(true, false), dart.fromPlugin.stream().map(c -> c.arguments).toList());
    }

    @Test
    public void triggerKeyChangesNothingWhenOffDownOtherOrBeforeConnect() {
        // Key-up before connect, key-down, code 136, and key-up after disable each leave scanning
        // off, so nothing reaches Dart or uhfr_tags.
        dart.call("enableTriggerScan");
        key("keyCode", 134, false);
        dart.call("connect");
        key("keyCode", 134, true);
        key("keyCode", 136, false);
        dart.call("disableTriggerScan");
        key("keyCode", 134, false);
        dart.idleFor(200);
        assertTrue(dart.fromPlugin.isEmpty());
        assertTrue(dart.events.isEmpty());
    }

    @Test
    public void barcodeScannerKeysAreSetAndClearedByBroadcast() {
        assertEquals(true, dart.call("enableBarcodeScanner").value);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(List.of("com.rfid.KEY_SET", "com.rfid.SCAN_INIT", "com.rfid.SET_SCAN_MODE"),
                sent.stream().map(Intent::getAction).toList());
        assertArrayEquals(new String[] {"133", "134", "135", "137", "283", "284", "285"},
                sent.get(0).getStringArrayExtra("keyValueArray"));
        assertTrue(sent.get(0).getBooleanExtra("283", false));
        assertEquals(1, sent.get(2).getIntExtra("mode", 0));

        // Clearing first leaves only disable's own broadcasts in the list.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(true, dart.call("disableBarcodeScanner").value);
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(List.of("com.rfid.KEY_SET", "com.rfid.CLOSE_SCAN"), sent.stream().map(Intent::getAction).toList());
        // Default true means the check passes only if the extra is present and false.
        assertFalse(sent.get(0).getBooleanExtra("283", true));
    }
}
