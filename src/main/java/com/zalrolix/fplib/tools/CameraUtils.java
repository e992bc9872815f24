/*
 * Launches the device camera from a Fragment so the photo is written to a new JPEG file under a
 * subfolder of the public Pictures directory. openCamera gets its target from
 * createImageOutputFile, wraps it in a FileProvider URI for the capture intent, and returns the
 * file path so the caller can find the image when the activity result arrives. The caller should
 * then pass that file to scanMedia so the gallery lists it.
 */
package com.zalrolix.fplib.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.ResourceIds;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtils {
    /**
     * Open camera, saving the captured image into the pictures directory.
     * <b>Note:</b> Must call scanMedia after capturing an image to make it appear in the
     * external picture gallery.
     *
     * @param fragment         ui to use to start intents, and a context to use
     * @param saveDirectory    sub directory of the pictures directory to save the image in
     * @param authority        prefix of the file provider authority used for the intent
     * @param requestCode      request code to pass onto startActivityForResult
     * @return fully qualified path to image file, null to indicate failure.
     */
    public static
    String openCamera(
            final Fragment fragment,
            final String saveDirectory,
            final String authority,
            final int requestCode) {

        final File imageFile = createImageOutputFile(saveDirectory);

        if (imageFile == null) {
            // The toast asks the user to free space, but any failure to create the directory or
            // the file ends up here.
            ToastUtils.showLong(fragment.getContext(), ResourceIds.StringIds.please_free_up_some_space);
            return null;
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The given authority gets ".provider" appended, so "com.example.app" becomes
        // "com.example.app.provider", and that must match a FileProvider the app declares.
        final Uri imageUri = FileProvider
                .getUriForFile(fragment.getContext(), authority + ".provider", imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        fragment.startActivityForResult(intent, requestCode);
        // The path is returned as soon as the intent starts, so the file exists but stays empty
        // until the camera writes to it.
        return imageFile.getAbsolutePath();
    }

    /**
     * Tell the photo gallery that a new image was added.
     *
     * @param context a context to send the broadcast.
     */
    public static void scanMedia(final Context context, final File imageFile) {
        try {
            context.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(imageFile)));
        } catch (Exception ex) {
            Logger.e("Camera", String.format("Scan failed: %s", ex.getMessage()));
        }
    }

    public static File createImageOutputFile(final String userThumbDirectory) {
        final File outputDestination = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File userThumbTarget = new File(outputDestination, userThumbDirectory);
        // mkdirs also creates any missing parent folders; the null returned on failure is what
        // openCamera treats as failure.
        if (!userThumbTarget.exists() && !userThumbTarget.mkdirs()) {
            Logger.e("Camera", "Failed to create storage directory for camera.");
            return null;
        }
        // The name has the form IMG_yyyyMMdd_HHmmss; Locale.US keeps the digits ASCII whatever the
        // device locale.
        final String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        try {
            // createTempFile inserts a unique random part before ".jpg", so two captures within
            // the same second still get separate files.
            return File.createTempFile(imageFileName, ".jpg", userThumbTarget);
        } catch (IOException ex) {
            Logger.e("Camera", "Failed creating image file", ex);
            return null;
        }
    }
}
