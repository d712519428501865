/*
 * Bridges a Flutter app to a handheld UHF RFID reader. Calls on the "uhfr_plugin" method channel
 * are dispatched by name to handlers that drive a shared UHFRManager. Tag EPCs found by inventory,
 * and batch-write progress strings, are pushed as strings through the "uhfr_tags" event channel.
 * Reader work runs either on short-lived worker threads that post their reply to the main looper,
 * or directly on the main thread through mainHandler. connect must run first, because it creates
 * and configures the uhfrManager that the tag, power and firmware handlers use, and detach stops
 * scanning, closes the reader and unregisters the key receiver.
 */
package com.lorrivex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.Reader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All plugin state lives in instance fields that are shared between the main thread and the worker
 * threads started by connect, setPower, getPower and getFirmwareVersion.
 */
public class UHFRFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = "UHFRPlugin";

    private MethodChannel methodChannel;
    private EventChannel tagEventChannel;
    /**
     * Set while Dart listens on uhfr_tags and cleared on cancel. Every emitter checks it for null
     * first, so events produced while nobody listens are dropped.
     */
    private EventChannel.EventSink tagEventSink;
    private Handler mainHandler;
    private Context context;
    private UHFRManager uhfrManager;
    private BroadcastReceiver keyReceiver;

    private boolean isScanning   = false;
    /**
     * Stops connect from fetching the UHFRManager instance again. Disconnect resets it, so the
     * next connect after a close fetches the instance anew.
     */
    private boolean initialized  = false;
    /**
     * Generation counter read by the inventory runnable. Only the chain that captured the latest
     * value keeps reposting itself.
     */
    private int     scanLoop     = 0;
    /**
     * Read by the key receiver on the main thread. It changes only through the enable and disable
     * trigger calls, and detach clears it.
     */
    private boolean isTriggerScanEnabled = false; // hardware trigger enable flag

    // ── Plugin attach ─────────────────────────────────────

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Log.i(TAG, "Plugin attached to Flutter engine");
        context     = binding.getApplicationContext();
        // Replies to Result and EventSink are posted here so they reach Flutter on the platform
        // thread, even when a worker thread produced them.
        mainHandler = new Handler(Looper.getMainLooper());

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "uhfr_plugin");
        methodChannel.setMethodCallHandler(this);

        tagEventChannel = new EventChannel(binding.getBinaryMessenger(), "uhfr_tags");
        // The sink is replaced on each listen, so only the most recent Dart subscription receives
        // tag and progress events.
        tagEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override public void onListen(Object args, EventChannel.EventSink s) { tagEventSink = s; }
            @Override public void onCancel(Object args) { tagEventSink = null; }
        });
        
        // Uses the application context taken above, so the receiver stays registered until
        // onDetachedFromEngine unregisters it.
        registerKeyReceiver();
    }

    // ── Method dispatch ───────────────────────────────────

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i(TAG, "Method: " + call.method);
        // An unknown method name gets notImplemented, which the Dart side sees as a
        // MissingPluginException.
        switch (call.method) {
            case "connect":       handleConnect(result);        break;
            case "disconnect":    handleDisconnect(result);     break;
            case "startScan":     handleStartScan(result);      break;
            case "stopScan":      handleStopScan(result);       break;
            case "setPower":      handleSetPower(call, result); break;
            case "getPower":      handleGetPower(result);       break;
            case "getFirmwareVersion": handleGetFirmwareVersion(result); break;
            case "writeEpc":      handleWriteEpc(call, result); break;
            case "writeEpcBatch": handleWriteEpcBatch(call, result); break;
            case "readTagData":   handleReadTagData(call, result); break;
            case "writeTagData":  handleWriteTagData(call, result); break;
            case "lockTag":       handleLockTag(call, result);    break;
            case "killTag":       handleKillTag(call, result);    break;
            case "enableTriggerScan":     handleEnableTriggerScan(result);     break;
            case "disableTriggerScan":    handleDisableTriggerScan(result);    break;
            case "enableBarcodeScanner":  handleEnableBarcodeScanner(result);  break;
            case "disableBarcodeScanner": handleDisableBarcodeScanner(result); break;
            default:              result.notImplemented();      break;
        }
    }

    // ── Connect / Disconnect ──────────────────────────────

    private void handleConnect(MethodChannel.Result result) {
        // Configuration runs on a worker thread so it does not block the platform thread, and both
        // outcomes are posted back through mainHandler.
        new Thread(() -> {
            try {
                if (!initialized) {
                    // Fetched only once per connect and disconnect cycle. A repeated connect
                    // reuses the same instance and only reapplies the settings below.
                    uhfrManager = UHFRManager.getInstance();
                    initialized = true;
                }
                // Default power 30 dBm for read and write
                uhfrManager.setPower(30, 30);
                // These settings are applied on every connect, so a connect after setPower(20, 25)
                // puts both powers back to 30.
                uhfrManager.setRegion(Reader.Region_Conf.RG_PRC);
                uhfrManager.setGen2session(1);
                uhfrManager.setTarget(0);
                uhfrManager.setQvaule(4);
                uhfrManager.setFastID(false);
                Log.i(TAG, "Reader configured");
                mainHandler.post(() -> result.success(true));
            } catch (Exception e) {
                Log.e(TAG, "Connect: " + e.getMessage());
                mainHandler.post(() -> result.error("CONNECT_ERR", e.getMessage(), null));
            }
        }).start();
    }

    /**
     * Runs on the calling thread. Clearing isScanning and nulling uhfrManager each make a running
     * inventory chain exit at its next tick, and exceptions from close are swallowed so the fields
     * are reset regardless.
     */
    private void handleDisconnect(MethodChannel.Result result) {
        isScanning = false;
        if (uhfrManager != null) {
            try { uhfrManager.close(); } catch (Exception ignored) {}
            uhfrManager = null;
        }
        initialized = false;
        mainHandler.post(() -> result.success(true));
    }

    // ── Scan ──────────────────────────────────────────────

    private void handleStartScan(MethodChannel.Result result) {
        // The flag is set before the loop is posted, so the first tick's guard passes. The reply
        // reaches Dart before the first inventory runs.
        isScanning = true;
        mainHandler.post(() -> {
            result.success(true);
            startInventoryLoop();
        });
    }

    /**
     * Each pass runs one 50 ms inventory on the main thread and then reposts itself 50 ms later,
     * so the loop holds the UI thread for part of every cycle. It stops only through the check
     * below. Clearing isScanning or nulling uhfrManager ends it at the next tick. A second call
     * starts a new chain, and the one before it ends at its next tick.
     */
    private void startInventoryLoop() {
        final int loop = ++scanLoop;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // Because this guard runs before each inventory, stop, disconnect or a newer chain
                // take effect without removing callbacks that are already posted.
                if (!isScanning || uhfrManager == null || loop != scanLoop) return;
                try {
                    List<Reader.TAGINFO> tags = uhfrManager.tagInventoryByTimer((short) 50);
                    if (tags != null && !tags.isEmpty()) {
                        for (Reader.TAGINFO t : tags) {
                            if (t.EpcId != null && t.EpcId.length > 0) {
                                // Each EPC goes out as its own event in the hex form from
                                // Tools.Bytes2HexString. A tag seen on several ticks is sent again
                                // each time, because nothing here removes duplicates.
                                String epc = Tools.Bytes2HexString(t.EpcId, t.EpcId.length);
                                if (tagEventSink != null) tagEventSink.success(epc);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are only logged and the chain still reposts below, so one failing
                    // inventory does not end scanning.
                    Log.e(TAG, "Scan: " + e.getMessage());
                }
                mainHandler.postDelayed(this, 50);
            }
        });
    }

    /**
     * Only the flag changes. A tick that is already queued returns at its guard without running an
     * inventory.
     */
    private void handleStopScan(MethodChannel.Result result) {
        isScanning = false;
        mainHandler.post(() -> result.success(true));
    }

    // ── Power ─────────────────────────────────────────────

    private void handleSetPower(MethodCall call, MethodChannel.Result result) {
        // Both values are required. The 5-33 range in the message is not checked here, and the
        // reply depends only on the READER_ERR that the reader returns.
        Integer readPower  = call.argument("readPower");
        Integer writePower = call.argument("writePower");
        if (readPower == null || writePower == null) {
            result.error("ARGS", "readPower and writePower required (5-33 dBm)", null); return;
        }
        new Thread(() -> {
            try {
                Reader.READER_ERR err = uhfrManager.setPower(readPower, writePower);
                Log.i(TAG, "setPower(" + readPower + "," + writePower + "): " + err);
                // A rejected value is reported as false rather than as an error, so Dart gets a
                // boolean for any code that is not MT_OK_ERR.
                mainHandler.post(() -> result.success(err == Reader.READER_ERR.MT_OK_ERR));
            } catch (Exception e) {
                mainHandler.post(() -> result.error("POWER_ERR", e.getMessage(), null));
            }
        }).start();
    }

    private void handleGetPower(MethodChannel.Result result) {
        new Thread(() -> {
            try {
                int[] v = uhfrManager.getPower();
                // Missing entries fall back to 30, the value connect applies. For example, a
                // one-element array {25} gives readPower 25 and writePower 30.
                int r = (v != null && v.length > 0) ? v[0] : 30;
                int w = (v != null && v.length > 1) ? v[1] : 30;
                mainHandler.post(() -> {
                    HashMap<String, Integer> m = new HashMap<>();
                    m.put("readPower", r);
                    m.put("writePower", w);
                    result.success(m);
                });
            } catch (Exception e) {
                mainHandler.post(() -> result.error("POWER_ERR", e.getMessage(), null));
            }
        }).start();
    }

    private void handleGetFirmwareVersion(MethodChannel.Result result) {
        new Thread(() -> {
            try {
                // A null hardware string is reported as "unknown" rather than as an error.
                String fw = uhfrManager.getHardware();
                mainHandler.post(() -> result.success(fw == null ? "unknown" : fw));
            } catch (Exception e) {
                mainHandler.post(() -> result.error("FW_ERR", e.getMessage(), null));
            }
        }).start();
    }

    // ── Write EPC ─────────────────────────────────────────

    private void handleWriteEpc(MethodCall call, MethodChannel.Result result) {
        String newEpc = call.argument("epc");
        // oldEpc is optional. When it is given, the write goes through the filtered call and
        // targets only the tag whose EPC matches it.
        String oldEpc = call.argument("oldEpc");
        if (newEpc == null || newEpc.isEmpty()) {
            result.error("ARGS", "No EPC provided", null); return;
        }
        // Unlike connect, this work runs on the main thread and calls result directly, without
        // another post.
        mainHandler.post(() -> {
            // A 200 ms inventory followed by asyncStopReading runs before the write. Exceptions
            // from either are ignored, so they never prevent the write attempt.
            try { uhfrManager.tagInventoryByTimer((short) 200); uhfrManager.asyncStopReading(); } catch (Exception ignored) {}

            try {
                Reader.READER_ERR err;
                byte[] newEpcBytes  = Tools.HexString2Bytes(newEpc);
                // The fixed password constant here is shared with every tag operation in this
                // class except a kill that is given its own password.
                byte[] pwdBytes = Tools.HexString2Bytes("00000000");

                if (oldEpc != null && !oldEpc.isEmpty()) {
                    // Restrict the write to the tag carrying oldEpc
                    byte[] oldEpcBytes = Tools.HexString2Bytes(oldEpc);
                    // The same (short) 1000 and filter arguments 1, 2, true are passed to every
                    // filtered tag call in this class.
                    err = uhfrManager.writeTagEPCByFilter(newEpcBytes, pwdBytes, (short) 1000, oldEpcBytes, 1, 2, true);
                } else {
                    err = uhfrManager.writeTagEPC(newEpcBytes, pwdBytes, (short) 1000);
                }

                Log.i(TAG, "writeTagEPC: " + err);
                // Success replies with the string OK. Any other code is reported as WRITE_ERR
                // carrying the enum name, or UNKNOWN when the reader returned null.
                if (err == Reader.READER_ERR.MT_OK_ERR) result.success("OK");
                else result.error("WRITE_ERR", err != null ? err.name() : "UNKNOWN", null);

            } catch (Exception e) {
                result.error("WRITE_ERR", e.getMessage(), null);
            }
        });
    }

    /**
     * Expects a list of maps with an epc key and an optional oldEpc key. The items are written one
     * after another on the main thread, and a single reply follows the last one.
     */
    private void handleWriteEpcBatch(MethodCall call, MethodChannel.Result result) {
        List<Map<String, String>> batch = call.argument("batch");
        if (batch == null || batch.isEmpty()) {
            result.error("ARGS", "batch list required", null); return;
        }
        mainHandler.post(() -> {
            try {
                byte[] pwdBytes = Tools.HexString2Bytes("00000000");
                int total = batch.size();
                int successCount = 0;
                ArrayList<Map<String, Object>> results = new ArrayList<>();
                
                for (int i = 0; i < total; i++) {
                    Map<String, String> item = batch.get(i);
                    String newEpc = item.get("epc");
                    String oldEpc = item.get("oldEpc");

                    boolean success = false;
                    String errorMsg = null;
                    Reader.READER_ERR err = null;
                    
                    try {
                        // Any exception from converting or writing this item is caught below and
                        // recorded against this item only, and the loop goes on with the next
                        // item.
                        byte[] newEpcBytes  = Tools.HexString2Bytes(newEpc);
                        if (oldEpc != null && !oldEpc.isEmpty()) {
                            byte[] oldEpcBytes = Tools.HexString2Bytes(oldEpc);
                            err = uhfrManager.writeTagEPCByFilter(newEpcBytes, pwdBytes, (short) 1000, oldEpcBytes, 1, 2, true);
                        } else {
                            err = uhfrManager.writeTagEPC(newEpcBytes, pwdBytes, (short) 1000);
                        }
                        
                        success = (err == Reader.READER_ERR.MT_OK_ERR);
                        if (success) successCount++;
                        errorMsg = null;
                    } catch (Exception e) {
                        errorMsg = e.getMessage();
                    }

                    HashMap<String, Object> itemResult = new HashMap<>();
                    itemResult.put("index", i);
                    itemResult.put("epc", newEpc);
                    itemResult.put("success", success);
                    // error holds the exception message if one was thrown. Otherwise it is null on
                    // success, or else the READER_ERR name, or NULL when the reader returned null.
                    itemResult.put("error", errorMsg != null ? errorMsg : (success ? null : (err != null ? err.name() : "NULL")));
                    results.add(itemResult);

                    if (tagEventSink != null) {
                        // Progress shares the tag stream. For example, the third of five items
                        // sends __BATCH_PROGRESS__3/5, so listeners have to tell these strings
                        // apart from EPC events.
                        tagEventSink.success("__BATCH_PROGRESS__" + (i + 1) + "/" + total);
                    }
                }
                
                HashMap<String, Object> map = new HashMap<>();
                map.put("successCount", successCount);
                map.put("total", total);
                map.put("results", results);
                // successCount counts only items that returned MT_OK_ERR, while total is always
                // the input size.
                result.success(map);
            } catch (Exception e) {
                // Reached only for failures outside the per-item catch; no partial results are
                // returned then.
                result.error("BATCH_ERR", e.getMessage(), null);
            }
        });
    }

    // ── Tag Data / Lock / Kill ────────────────────────────

    private void handleReadTagData(MethodCall call, MethodChannel.Result result) {
        String epc = call.argument("epc");
        Integer bank = call.argument("bank");
        Integer startAddr = call.argument("startAddr");
        Integer len = call.argument("len");

        // All four arguments are required. The message names banks 0-3, but bank is passed on
        // unchecked.
        if (epc == null || bank == null || startAddr == null || len == null) {
            result.error("ARGS", "epc, bank (0-3), startAddr, len required", null); return;
        }

        mainHandler.post(() -> {
            try {
                byte[] epcBytes = Tools.HexString2Bytes(epc);
                byte[] pwdBytes = Tools.HexString2Bytes("00000000");
                // The tag is selected by its EPC through the filter arguments, and the returned
                // bytes are hex-encoded for the reply.
                byte[] data     = uhfrManager.getTagDataByFilter(bank, startAddr, len, pwdBytes, (short) 1000, epcBytes, 1, 2, true);
                if (data != null) {
                    result.success(Tools.Bytes2HexString(data, data.length));
                } else {
                    // A null result is reported as READ_FAIL, which keeps it distinct from
                    // READ_ERR for thrown exceptions.
                    result.error("READ_FAIL", "No data returned from tag", null);
                }
            } catch (Exception e) { result.error("READ_ERR", e.getMessage(), null); }
        });
    }

    private void handleWriteTagData(MethodCall call, MethodChannel.Result result) {
        String epc = call.argument("epc");
        Integer bank = call.argument("bank");
        Integer startAddr = call.argument("startAddr");
        String dataHex = call.argument("data");

        if (epc == null || bank == null || startAddr == null || dataHex == null) {
            result.error("ARGS", "epc, bank, startAddr, data required", null); return;
        }

        mainHandler.post(() -> {
            try {
                byte[] epcBytes = Tools.HexString2Bytes(epc);
                byte[] data     = Tools.HexString2Bytes(dataHex);
                byte[] pwdBytes = Tools.HexString2Bytes("00000000");
                // bank is unboxed to int and then cast to char, the type this call takes.
                // data.length passes the number of decoded bytes rather than the number of hex
                // characters.
                Reader.READER_ERR err = uhfrManager.writeTagDataByFilter((char)(int)bank, startAddr, data, data.length, pwdBytes, (short)1000, epcBytes, 1, 2, true);
                Log.i(TAG, "writeTagData: " + err);
                if (err == Reader.READER_ERR.MT_OK_ERR) result.success("OK");
                else result.error("WRITE_DATA_ERR", err != null ? err.name() : "UNKNOWN", null);
            } catch (Exception e) { result.error("WRITE_DATA_ERR", e.getMessage(), null); }
        });
    }

    private void handleLockTag(MethodCall call, MethodChannel.Result result) {
        String epc = call.argument("epc");
        Integer lockObj = call.argument("lockObj"); // 0=AccPwd,1=KillPwd,2=Bank1,3=Bank2,4=Bank3
        Integer lockType = call.argument("lockType"); // 0=Unlock, 1=Lock, 2=PermLock

        if (epc == null || lockObj == null || lockType == null) {
            result.error("ARGS", "epc, lockObj, lockType required", null); return;
        }

        mainHandler.post(() -> {
            try {
                byte[] epcBytes = Tools.HexString2Bytes(epc);
                byte[] pwdBytes = Tools.HexString2Bytes("00000000");
                // These defaults select the access-password object and its three types, so lockObj
                // 0, or any value outside 1-4, ends up here.
                Reader.Lock_Obj obj = Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
                Reader.Lock_Type[] types = {Reader.Lock_Type.ACCESS_PASSWD_UNLOCK, Reader.Lock_Type.ACCESS_PASSWD_LOCK, Reader.Lock_Type.ACCESS_PASSWD_PERM_LOCK};
                switch (lockObj) {
                    case 1: obj = Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD; types = new Reader.Lock_Type[] {Reader.Lock_Type.KILL_PASSWORD_UNLOCK, Reader.Lock_Type.KILL_PASSWORD_LOCK, Reader.Lock_Type.KILL_PASSWORD_PERM_LOCK}; break;
                    case 2: obj = Reader.Lock_Obj.LOCK_OBJECT_BANK1; types = new Reader.Lock_Type[] {Reader.Lock_Type.BANK1_UNLOCK, Reader.Lock_Type.BANK1_LOCK, Reader.Lock_Type.BANK1_PERM_LOCK}; break;
                    case 3: obj = Reader.Lock_Obj.LOCK_OBJECT_BANK2; types = new Reader.Lock_Type[] {Reader.Lock_Type.BANK2_UNLOCK, Reader.Lock_Type.BANK2_LOCK, Reader.Lock_Type.BANK2_PERM_LOCK}; break;
                    case 4: obj = Reader.Lock_Obj.LOCK_OBJECT_BANK3; types = new Reader.Lock_Type[] {Reader.Lock_Type.BANK3_UNLOCK, Reader.Lock_Type.BANK3_LOCK, Reader.Lock_Type.BANK3_PERM_LOCK}; break;
                }
                // The lock type's bits belong to the chosen object's field.
                Reader.Lock_Type type = types[0];
                // lockType picks index 1 or 2 of the object's array, and 0 or any other value
                // keeps index 0, the unlock type. For example, lockObj 2 with lockType 2 gives
                // LOCK_OBJECT_BANK1 with BANK1_PERM_LOCK.
                switch (lockType) {
                    case 1: type = types[1]; break;
                    case 2: type = types[2]; break;
                }
                Reader.READER_ERR err = uhfrManager.lockTagByFilter(obj, type, pwdBytes, (short)1000, epcBytes, 1, 2, true);
                Log.i(TAG, "lockTag: " + err);
                if (err == Reader.READER_ERR.MT_OK_ERR) result.success("OK");
                else result.error("LOCK_ERR", err != null ? err.name() : "UNKNOWN", null);
            } catch (Exception e) { result.error("LOCK_ERR", e.getMessage(), null); }
        });
    }

    private void handleKillTag(MethodCall call, MethodChannel.Result result) {
        String epc = call.argument("epc");
        String killPwdHex = call.argument("killPassword"); // optional, defaults to 00000000

        if (epc == null) {
            result.error("ARGS", "epc required", null); return;
        }

        mainHandler.post(() -> {
            try {
                byte[] epcBytes = Tools.HexString2Bytes(epc);
                // A supplied killPassword replaces the default constant. A null one falls back to
                // the same constant that the other tag operations use.
                byte[] killPwdBytes = (killPwdHex != null) ? Tools.HexString2Bytes(killPwdHex) : Tools.HexString2Bytes("00000000");
                Reader.READER_ERR err = uhfrManager.killTagByFilter(killPwdBytes, (short)1000, epcBytes, 1, 2, true);
                Log.i(TAG, "killTag: " + err);
                // The same reply pattern as the other tag operations: OK on MT_OK_ERR, otherwise
                // KILL_ERR with the enum name or UNKNOWN.
                if (err == Reader.READER_ERR.MT_OK_ERR) result.success("OK");
                else result.error("KILL_ERR", err != null ? err.name() : "UNKNOWN", null);
            } catch (Exception e) { result.error("KILL_ERR", e.getMessage(), null); }
        });
    }

    // ── Hardware Trigger (Key Receiver) ───────────────────

    private void registerKeyReceiver() {
        keyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int keyCode = intent.getIntExtra("keyCode", 0);
                // Reads keyCode first and falls back to the lowercase keycode extra when the first
                // one is missing or 0.
                if (keyCode == 0) keyCode = intent.getIntExtra("keycode", 0);
                // keydown defaults to false, so an intent without that extra counts as a key-up
                // and can toggle scanning.
                boolean keyDown = intent.getBooleanExtra("keydown", false);

                Log.d(TAG, "KeyReceiver received: keyCode=" + keyCode + ", keyDown=" + keyDown);

                // Toggle only when the flag is enabled, on key-up (!keyDown)
                if (isTriggerScanEnabled && !keyDown) {
                    // Only this fixed set of codes toggles scanning. It is the same set that
                    // setBarcodeScanKey broadcasts.
                    if (keyCode == 133 || keyCode == 134 || keyCode == 135 ||
                        keyCode == 137 || keyCode == 283 || keyCode == 284 || keyCode == 285) {
                        toggleScan();
                    }
                }
            }
        };

        // Listens for two action names. onReceive runs on the main thread, the same thread where
        // toggleScan changes isScanning.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        context.registerReceiver(keyReceiver, filter);
    }

    /**
     * Posting keeps the flag change and the loop start in order with the inventory ticks, and a
     * key press is ignored while no reader is connected. Dart learns the new state through
     * onScanStateChanged, because there is no Result to reply to here.
     */
    private void toggleScan() {
        mainHandler.post(() -> {
            if (uhfrManager == null) return;
            if (isScanning) {
                isScanning = false;
                methodChannel.invokeMethod("onScanStateChanged", false);
            } else {
                isScanning = true;
                methodChannel.invokeMethod("onScanStateChanged", true);
                startInventoryLoop();
            }
        });
    }

    // ── Trigger Scan Config ───────────────────────────────

    private void handleEnableTriggerScan(MethodChannel.Result result) {
        // Only the flag changes. The receiver stays registered from attach onward, so disabling
        // just makes it ignore key events.
        isTriggerScanEnabled = true;
        result.success(true);
    }

    private void handleDisableTriggerScan(MethodChannel.Result result) {
        isTriggerScanEnabled = false;
        result.success(true);
    }

    // ── Barcode Scanner Config ────────────────────────────

    private void handleEnableBarcodeScanner(MethodChannel.Result result) {
        setBarcodeScanKey(true);
        result.success(true);
    }

    private void handleDisableBarcodeScanner(MethodChannel.Result result) {
        setBarcodeScanKey(false);
        result.success(true);
    }

    /**
     * Sends a KEY_SET broadcast with the key list, then either SCAN_INIT plus SET_SCAN_MODE with
     * mode 1, or CLOSE_SCAN. Failures are only logged, so the enable and disable handlers reply
     * true regardless.
     */
    private void setBarcodeScanKey(boolean enable) {
        try {
            Intent keyIntent = new Intent("com.rfid.KEY_SET");
            String[] keyValues = new String[]{"133", "134", "135", "137", "283", "284", "285"};
            keyIntent.putExtra("keyValueArray", keyValues);
            for (String k : keyValues) {
                // Each key string is also used as an extra name, for example extra "133" set to
                // the enable flag.
                keyIntent.putExtra(k, enable);
            }
            context.sendBroadcast(keyIntent);
            
            if (enable) {
                context.sendBroadcast(new Intent("com.rfid.SCAN_INIT"));
                Intent scanIntent = new Intent("com.rfid.SET_SCAN_MODE");
                scanIntent.putExtra("mode", 1);
                context.sendBroadcast(scanIntent);
            } else {
                context.sendBroadcast(new Intent("com.rfid.CLOSE_SCAN"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Barcode Scan Error: " + e.getMessage());
        }
    }

    // ── Detach ────────────────────────────────────────────

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing both flags stops any inventory chain at its next tick and makes the key
        // receiver ignore key events before the reader is closed.
        isScanning = false;
        isTriggerScanEnabled = false;
        if (uhfrManager != null) {
            try { uhfrManager.close(); } catch (Exception ignored) {}
        }
        if (keyReceiver != null) {
            // Exceptions from unregistering are swallowed, for example when the receiver is
            // already unregistered.
            try { context.unregisterReceiver(keyReceiver); } catch (Exception ignored) {}
        }
        // Clearing the handlers stops further method calls and stream callbacks from reaching this
        // instance.
        methodChannel.setMethodCallHandler(null);
        tagEventChannel.setStreamHandler(null);
    }
}
