// Stand-in for the Flutter engine's DartExecutor (the engine is not served by any registry here).
// It plays the messenger between the platform channels and Dart: the Dart side is played by
// whoever calls handleMessageFromDart and reads sentToDart.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> sent = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Calls are only recorded for sentToDart, unlike Flutter, where send passes encoded bytes
        // to the running Dart code.
        sent.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Delivers a call from Dart to the channel's handler; with no handler it is not implemented. */
    public void handleMessageFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The calls the platform side has sent to Dart on the channel, oldest first. */
    public List<MethodCall> sentToDart(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
    }
}
