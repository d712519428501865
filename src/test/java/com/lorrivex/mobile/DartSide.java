package com.lorrivex.mobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;

/** Plays the engine's part and Dart's: attaches the plugin to the stand-in messenger, calls it, listens to it. */
final class DartSide {
    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    final UHFRFlutterPlugin plugin = new UHFRFlutterPlugin();
    /** What came on uhfr_tags while listening. */
    final List<Object> events = new ArrayList<>();
    /** The calls that the plugin made on Dart's side of uhfr_plugin. */
    final List<MethodCall> fromPlugin = new ArrayList<>();

    /**
     * Before this, calls answer notImplemented and listening hears nothing.
     */
    DartSide attach() {
        plugin.onAttachedToEngine(binding);
        messenger.setDartHandler("uhfr_plugin", fromPlugin::add);
        return this;
    }

    void listen() {
        // listen's false (no stream handler) is dropped, so listening before attach hears nothing
        // and does not fail.
        messenger.listen("uhfr_tags", null, events::add);
    }

    /** Calls a method on uhfr_plugin with these keys and values, and runs the main looper until it answers. */
    Answer call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Keys and values alternate, so an odd count throws on the last key. With none, the
        // arguments are null, not an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Answer answer = new Answer();
        messenger.send("uhfr_plugin", new MethodCall(method, keysAndValues.length == 0 ? null : args), answer);
        // Posted tasks run only when the main looper is idled, so it is drained every 2 ms until
        // the call is answered, for at most 5 s of wall time.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!answer.done && System.nanoTime() < end) {
            shadowOf(getMainLooper()).idle();
            LockSupport.parkNanos(2_000_000);
        }
        if (!answer.done) throw new AssertionError("no answer to " + method);
        return answer;
    }

    /** Lets the main looper run for ms of its clock: the scan loop's 50 ms ticks, a broadcast. */
    void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A few scan ticks; what was heard on uhfr_tags in them. */
    List<Object> scan() {
        // Cleared first so only this scan's events count; a copy is returned because listening
        // goes on.
        events.clear();
        call("startScan");
        idleFor(120);
        call("stopScan");
        return new ArrayList<>(events);
    }

    static final class Answer implements MethodChannel.Result {
        boolean done;
        boolean notImplemented;
        Object value;
        String code;
        String message;

        @Override public void success(Object result) { value = result; done = true; }

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override public void notImplemented() { notImplemented = true; done = true; }

        /**
         * notImplemented wins over an error code, and an error code over the value.
         */
        @Override public String toString() {
            return notImplemented ? "notImplemented" : code != null ? code + " " + message : String.valueOf(value);
        }
    }
}
