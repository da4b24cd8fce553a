// Stand-in for the Godot engine's v1 plugin base class (Godot 3), which no registry serves: hands
// its plugin the Godot object and the Activity it runs in. Only the members the plugin uses.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.List;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public abstract List<String> getPluginMethods();
}
