/*
 * Turns a tap into one of two outcomes: a content chooser filtered to images, or a delete call on
 * the receiver. A chooser result then arrives here as either a Uri or an error.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.profile.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless child fragment that offers picking an image (and deleting the shown one); its parent
 * fragment is the ImagePickerReceiver that gets the outcome.
 */
public class ImagePickFragment extends Fragment {
    static final int REQUEST_PICK_IMAGE = 0x1a9;

    public interface ImagePickerReceiver {
        void onImageReceived(Uri uri);

        void onImageDelete();

        void onImagePickError(Throwable error);
    }

    /** The host starts the picker, so the result comes back through its onActivityResult. */
    public void requestImage(Profile profile, Fragment host, Activity activity, boolean hasImage) {
        final List<String> options = new ArrayList<>(2);
        options.add(activity.getString(R.string.pick_image));
        if (hasImage) {
            options.add(activity.getString(R.string.delete_image));
        }
        new AlertDialog.Builder(activity)
                .setItems(options.toArray(new String[options.size()]), (dialog, which) -> {
                    // Index 0 is always the pick option, and index 1 exists only when hasImage is
                    // true, so any other index means delete.
                    if (which == 0) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        // This fragment's own onActivityResult sees the request code only when the
                        // host hands the result on to it.
                        host.startActivityForResult(intent, REQUEST_PICK_IMAGE);
                    } else {
                        receiver().onImageDelete();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled chooser, or a result without a Uri, is reported as an error, so the receiver
        // also handles cancellation in onImagePickError.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            receiver().onImageReceived(data.getData());
        } else {
            receiver().onImagePickError(new Exception("Image pick cancelled"));
        }
    }

    private ImagePickerReceiver receiver() {
        // Throws ClassCastException when the parent doesn't implement ImagePickerReceiver; a null
        // parent gives a NullPointerException at the call.
        return (ImagePickerReceiver) getParentFragment();
    }
}
