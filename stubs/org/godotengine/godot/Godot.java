// Stand-in for the Godot engine (Godot 3), which no registry serves: holds only the Activity
// the game runs in. Written from the plugin's calls.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    private final Activity activity;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
