// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry
// here). Messages are MethodCalls instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler that receives the calls Dart sends on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side to Dart on the channel. */
    void send(String channel, MethodCall call);
}
