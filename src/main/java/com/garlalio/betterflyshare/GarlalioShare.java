/*
 * A Godot Android plugin that gives game scripts three ways to share text or a file through the
 * system's ACTION_SEND mechanism, each starting an intent from the host activity captured in the
 * constructor. Both file-sharing methods turn a filesystem path into a content URI with
 * FileProvider, using the app's package name as the authority, then attach it as EXTRA_STREAM with
 * FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read it. getPluginName and
 * getPluginMethods tell Godot the plugin's name and which methods scripts may call.
 */
package com.garlalio.betterflyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;

public class GarlalioShare extends GodotPlugin
{
    public final String TAG = "godot";
    /**
     * Set once in the constructor; every share method starts its intent from this activity.
     */
    private Activity activity = null;

    public GarlalioShare (Godot godot) {
        super(godot);
        activity = getActivity();

    }

    /**
     * The existence check and the URI lookup only log; the intent is built and started either way,
     * restricted to one fixed package. If that app is not installed, the ActivityNotFoundException
     * is caught and logged.
     */
    public void ShareWhatsApp(String filePath, String desc){
        File file = new File(filePath);

        if(file.exists()) {
            Log.i(TAG,"file share is exist");
        }else {
            Log.i(TAG,"no image for share");
        }
        Uri photoURI = null;
        try {
            // getUriForFile throws IllegalArgumentException when the path is outside the
            // provider's configured roots.
            photoURI = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            Log.i(TAG,"uri content"+photoURI.toString());
        }catch(IllegalArgumentException e){
            Log.i(TAG,"eror uri content profider");

        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        shareIntent.setType("image/jpeg");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            activity.startActivity(shareIntent);
        }catch(ActivityNotFoundException e){
            Log.i(TAG,"error activity");
            Log.i(TAG,e.getMessage()); //Check this to get the error message.
        }
    }
    /**
     * The chooser shows every app that handles plain text, with Title as its heading.
     */
    public void ShareText(String Title, String Subject, String desc){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,Subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, desc);

        // Create intent to show the chooser dialog
        Intent shareIntent = Intent.createChooser(sendIntent, Title);
        activity.startActivity(shareIntent);
    }

    /**
     * Returns early without starting anything if no content URI can be built for the path.
     */
    public void ShareImage(String filePath, String message, String subject, String link) {
        File file = new File(filePath);
        Uri url= Uri.parse("user://share.png");
        Uri photoURI = null;
        try {
            photoURI = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
        }catch(IllegalArgumentException e){
            Log.e(TAG,"The selected file can't be shared: " + filePath);
            return;
        }
       Log.d(TAG,"uri 1 : "+ photoURI.toString());
       Log.d(TAG,"uri 2 : "+url.toString());
        activity.grantUriPermission(
                activity.getPackageName(), url, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM,photoURI);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The wildcard MIME type lets any app that accepts ACTION_SEND appear in the chooser.
        sharingIntent.setType("*/*");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        Intent shareIntent = Intent.createChooser(sharingIntent, message);
        activity.startActivity(shareIntent);

    }

    @Override
    public String getPluginName() {
        return "GarlalioShare";
    }

    @Override
    public List<String> getPluginMethods(){
        // These strings must match the public method names exactly.
        return Arrays.asList("ShareImage","ShareText","ShareWhatsApp");
    }

}
