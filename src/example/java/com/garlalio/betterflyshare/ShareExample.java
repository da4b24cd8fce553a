package com.garlalio.betterflyshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Godot host's part under Robolectric and no more. It creates each plugin that
 * the manifest registers, then calls by name one method that the plugin lists, as a game script
 * does, and prints the plugin's log lines and the intent Android was asked to start.
 *
 * mvn test -Dtest=ShareExample -Dcall="METHOD|ARG|..." [-Dfile=LOCAL_FILE]
 *
 * An argument user://NAME is the files dir + NAME; -Dfile is first copied there under its own name.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    /**
     * Meta-data keys with this prefix register a plugin, and the rest of the key is its name, so
     * org.godotengine.plugin.v1.GarlalioShare yields GarlalioShare; the key's value is the
     * plugin's class name.
     */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v1.";

    /** Creates each plugin that the manifest's meta-data registers, by the name it registers. */
    public static Map<String, GodotPlugin> loadPlugins(Activity activity) throws Exception {
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Map<String, GodotPlugin> plugins = new HashMap<>();
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_PREFIX)) {
                // The class needs a public constructor taking a Godot; each plugin gets its own
                // Godot, all wrapping the same activity.
                Class<?> pluginClass = Class.forName(metaData.getString(key));
                plugins.put(key.substring(PLUGIN_PREFIX.length()),
                        (GodotPlugin) pluginClass.getConstructor(Godot.class).newInstance(new Godot(activity)));
            }
        }
        return plugins;
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its create, start and resume steps before any plugin
        // uses it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String file = System.getProperty("file");
        if (file != null) {
            File source = new File(file);
            Files.copy(source.toPath(), new File(activity.getFilesDir(), source.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The pipe is escaped because split takes a regex. ShareText|Title|Subj|Hi gives the
        // method ShareText and three arguments; trailing empty fields are dropped, so
        // ShareText|a|| passes only a, and with no call property the name is the empty string with
        // no arguments.
        String[] call = System.getProperty("call", "").split("\\|");
        String[] args = Arrays.copyOfRange(call, 1, call.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("user://")) {
                args[i] = new File(activity.getFilesDir(), args[i].substring("user://".length())).getPath();
            }
        }
        for (GodotPlugin plugin : loadPlugins(activity).values()) {
            // A plugin that does not list the name is skipped, even if it has a public method with
            // that name.
            if (!plugin.getPluginMethods().contains(call[0])) {
                System.out.println(plugin.getPluginName() + " lists no method " + call[0] + "; nothing called");
                continue;
            }
            Class<?>[] types = new Class<?>[args.length];
            // Every argument is a String, so the lookup is by name and count: three arguments
            // match only a method taking three Strings.
            Arrays.fill(types, String.class);
            // The cast hands args over as the varargs array itself rather than as a single
            // argument.
            plugin.getClass().getMethod(call[0], types).invoke(plugin, (Object[]) args);
            // Prints every message logged under the godot tag so far in this run, not only those
            // from this call.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("godot")) {
                System.out.println("log: " + item.msg);
            }
            // Takes the next intent the activity was asked to start off Robolectric's queue, or
            // null when none was started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                System.out.println("No activity was started.");
            } else {
                print(activity, "started", started);
            }
        }
    }

    private static void print(Activity activity, String label, Intent intent) throws Exception {
        // readGrant shows whether the intent lets its receiver read the content URIs it carries.
        System.out.println(label + ": action=" + intent.getAction() + " package=" + intent.getPackage()
                + " type=" + intent.getType()
                + " readGrant=" + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
                + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT)
                + " subject=" + intent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println("  stream=" + stream);
        // Only content URIs are opened; reading the bytes back through the resolver shows the
        // provider serves the file.
        if (stream != null && "content".equals(stream.getScheme())) {
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                System.out.println("  read back " + in.readAllBytes().length + " bytes");
            }
        }
        // A chooser carries the intent it offers in EXTRA_INTENT; that intent is printed under an
        // indented label, recursing once per level of nesting.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            System.out.println("  chooser title=" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
            print(activity, "  inside", inner);
        }
    }
}
