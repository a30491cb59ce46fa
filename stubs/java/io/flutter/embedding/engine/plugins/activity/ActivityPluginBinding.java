// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is not served by any
// registry here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * No remove method exists here, unlike Flutter's removeOnNewIntentListener, so a listener
     * stays for the binding's life.
     */
    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    /** Hands the intent to each listener until one handles it. */
    public boolean onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : newIntentListeners) {
            if (listener.onNewIntent(intent)) {
                return true;
            }
        }
        return false;
    }
}
