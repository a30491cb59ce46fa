// Stand-in for the Flutter engine's FlutterEngine (the engine is not served by any registry here).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    /** With an Activity as context, ActivityAware plugins are attached to it. */
    public FlutterEngine(Context context) {
        this.context = context;
        // Unlike Flutter, where activities attach through the activity control surface, this
        // constructor binds the activity.
        this.plugins = new PluginRegistry(this);
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
