// Stand-in for the Flutter engine's plugin registry (the engine is not served by any registry
// here).
package io.flutter.embedding.engine.plugins;

import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                engine.getContext().getApplicationContext(), engine.getDartExecutor());
        activityBinding = engine.getActivity() == null ? null : new ActivityPluginBinding(engine.getActivity());
    }

    /** Attaches the plugin to the engine and, when it is ActivityAware, to the engine's activity. */
    public void add(FlutterPlugin plugin) {
        // Adding a plugin twice attaches it twice, unlike Flutter, which skips one already
        // registered with the engine.
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean onNewIntent(Intent intent) {
        return activityBinding != null && activityBinding.onNewIntent(intent);
    }
}
