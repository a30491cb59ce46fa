// Stand-in for the Flutter engine's PluginRegistry (the engine is not served by any registry here).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
