/*
 * Checks the GarlalioShare plugin end to end under Robolectric, loading it through the same
 * manifest path the example uses. setUp clears the FileProvider path cache, builds a fresh
 * activity, loads the plugin and writes a three-byte share.jpg into the files dir. Each test calls
 * one share method and inspects the intent the activity was asked to start. The tests cover the
 * direct WhatsApp send, the chooser wrappers for text and image, logging when no app can take the
 * intent, and a file that lies outside the files dir.
 */
package com.garlalio.betterflyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GarlalioShareTest {
    /**
     * The content URI the tests expect for share.jpg in the files dir; comparing whole strings
     * checks the authority and the path together.
     */
    private static final String IMAGE_URI = "content://com.garlalio.betterflyshare/files/share.jpg";

    private Activity activity;
    private GarlalioShare share;
    private File image;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its paths per authority in a static map; each test has a new files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible before the static map can be read
        // and cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loading the plugin the example's way also checks that the manifest registers it as
        // GarlalioShare; without that registration share is null.
        share = (GarlalioShare) ShareExample.loadPlugins(activity).get("GarlalioShare");
        image = new File(activity.getFilesDir(), "share.jpg");
        // Three bytes, so a read back through the shared stream can be checked by its length.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
    }

    private Intent started() {
        // Each call removes one intent from the queue, so a test sees the intent its own share
        // call started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that the chooser wraps an ACTION_SEND intent and returns that intent for the content
     * checks.
     */
    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void registersThreeShareMethods() {
        assertEquals("GarlalioShare", share.getPluginName());
        // Compared as a list, so the order of the names counts as well.
        assertEquals(Arrays.asList("ShareImage", "ShareText", "ShareWhatsApp"), share.getPluginMethods());
    }

    @Test
    public void shareWhatsAppSendsTextAndReadableImage() throws Exception {
        share.ShareWhatsApp(image.getPath(), "Look");
        Intent sent = started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Look", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", sent.getType());
        // The read grant lets the receiving app open the content URI it is handed.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(IMAGE_URI, stream.toString());
        // Opening the URI through the resolver and getting 3 bytes shows it maps to the file
        // written in setUp.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(3, in.readAllBytes().length);
        }
    }

    @Test
    public void shareTextOpensChooserOverPlainText() {
        share.ShareText("Share with", "Subject", "Hello");
        Intent chooser = started();
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = inner(chooser);
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageOpensChooserOverImageAndLink() {
        share.ShareImage(image.getPath(), "Share it", "Subject", "https://example.org");
        Intent chooser = started();
        assertEquals("Share it", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = inner(chooser);
        // The send intent carries both a stream and link text, and its type is the wildcard rather
        // than an image type.
        assertEquals("*/*", send.getType());
        assertEquals(IMAGE_URI, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("https://example.org", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareWhatsAppWithoutWhatsAppIsCaughtAndLogged() {
        // With activity checking on, starting an intent that no installed app handles fails; no
        // WhatsApp is installed here, so the call must catch that and log error activity rather
        // than throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        share.ShareWhatsApp(image.getPath(), "Look");
        assertNull(started());
        assertTrue(ShadowLog.getLogsForTag("godot").stream().anyMatch(item -> item.msg.equals("error activity")));
    }

    @Test
    public void shareWhatsAppOutsideProviderStillSendsText() {
        // A cache-dir file is not under the files dir the share URI maps to; the intent still goes
        // out with its text but without a stream.
        share.ShareWhatsApp(new File(activity.getCacheDir(), "share.jpg").getPath(), "Look");
        Intent sent = started();
        assertEquals("Look", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareImageOutsideProviderStartsNothing() {
        // For the same kind of path, ShareImage starts no activity at all, unlike ShareWhatsApp.
        share.ShareImage(new File(activity.getCacheDir(), "share.jpg").getPath(), "Share it", "Subject", "link");
        assertNull(started());
    }
}
