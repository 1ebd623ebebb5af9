/*
 * Connects a chat screen's text field and camera button to a chat channel. The keyboard's send
 * action posts the typed text. The camera button opens a sheet offering photo, video or gallery,
 * and each choice is launched as an activity request. The hosting activity must pass those results
 * to the matching handle methods, which upload either the captured file held in the shared media
 * field or the files resolved from gallery URIs, and update the progress bar from the upload
 * callbacks. Nothing is sent until setChatChannel supplies a channel, and subclasses provide
 * scrollToBottom.
 */
package com.gartavex.gartavex.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Abstract because scrollToBottom is left to the subclass, which runs it after each successful
 * text or media send.
 */
public abstract class ChatMessageSender {
    private BaseActivity activity;
    private IChatChannel channel;
    private CameraUtil cameraUtil;
    /**
     * Output file of the most recent photo or video capture. doTakePhoto or doTakeVideo sets it,
     * and the matching result handler reads it later, so a second capture started before the first
     * result arrives replaces it.
     */
    private File media;

    private View cameraButton;
    private EditText messageText;
    private HorizontalProgress uploadProgress;

    public ChatMessageSender(BaseActivity activity, HorizontalProgress progress, View cameraButton, EditText messageText)
    {
        this.uploadProgress = progress;
        this.activity = activity;
        this.cameraButton = cameraButton;
        this.messageText = messageText;

        // Stays hidden until an upload's startUpload callback shows it.
        this.uploadProgress.setVisibility(View.GONE);

        // Permissions are requested up front with an empty callback whose result is ignored here,
        // because doCamera checks permissions again on every tap.
        this.cameraUtil = new CameraUtil(activity, true);
        if (this.cameraUtil.hasCamera()) {
            if (!this.cameraUtil.hasCameraPermission()) {
                cameraUtil.askPermissions(new Finish<Boolean>() {
                    @Override
                    public void success(Boolean object) {
                    }
                });
            }
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCamera();
                }
            });
        } else {
            // With no camera the button is hidden, which also removes the only path in this class
            // to the gallery picker.
            cameraButton.setVisibility(View.GONE);
        }

        // setRawInputType changes the keyboard's flags without changing how the field shows its
        // text.
        messageText.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_SEND) {
                    String text = textView.getText().toString();
                    doSendMessage(text);
                    // Returning true consumes the send action, while any other action falls
                    // through to default handling.
                    return true;
                }
                return false;
            }
        });
    }

    public void setChatChannel(IChatChannel chat)
    {
        this.channel = chat;
    }

    /**
     * Must be called when the host is torn down. It removes the listeners and nulls the view and
     * channel references, so that channel callbacks arriving later hit their null checks and do
     * nothing.
     */
    public void onDestroy()
    {
        this.cameraButton.setOnClickListener(null);
        this.messageText.setOnEditorActionListener(null);

        this.activity = null;
        this.uploadProgress = null;
        this.cameraButton = null;
        this.messageText = null;
        this.channel = null;
    }

    /**
     * Does nothing when no channel is set or the text is empty, for example when send is pressed
     * on a blank field. Otherwise it clears the field at once, before the channel answers.
     */
    private void doSendMessage(final String text) {
        if (this.channel == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }

        // The Editable is captured before the field is cleared so that error() can put the typed
        // text back.
        final Editable oldMessage = this.messageText.getText();
        this.messageText.setText("");
        // Both callbacks stop once onDestroy has nulled messageText. On success the list scrolls
        // to the newest message, and on error the cleared text is restored.
        this.channel.sendMessage(text, activity, new IChatChannel.SendMessageCallback() {
            public void done() {
                if (messageText != null) {
                    messageText.setEnabled(true);
                    scrollToBottom();
                }
            }

            public void error() {
                if (messageText != null) {
                    messageText.setText(oldMessage);
                    messageText.setEnabled(true);
                }
            }
        });
    }

    /**
     * Continues if either camera or gallery permission is granted. Only when both are missing is
     * the failure explained instead of the picker being shown.
     */
    private void doCamera() {
        if (this.channel == null) {
            return;
        }

        if (!this.cameraUtil.hasCameraPermission()) {
            if (!this.cameraUtil.hasGalleryPermission()) {
                this.cameraUtil.explainFailure();
                return;
            }
        }

        this.takePicture();
    }

    /**
     * Builds all three intents first, checks which ones can be resolved under the current
     * permissions, and shows an error dialog if none can, otherwise an action sheet. The sheet
     * lists all three buttons whichever checks passed, and the photo and video handlers check
     * camera permission again themselves.
     */
    private void takePicture() {
        final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to local images and allows several selections, which
        // handleGalleryResult reads back through ClipData.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        boolean canPhoto = false;
        boolean canVideo = false;
        boolean canGallery = false;

        PackageManager packageManager = this.activity.getPackageManager();

        if (this.cameraUtil.hasCameraPermission() && this.cameraUtil.hasCamera()) {
            if (packageManager.queryIntentActivities(photoIntent, 0) != null) {
                canPhoto = true;
            }
            if (packageManager.queryIntentActivities(videoIntent, 0) != null) {
                canVideo = true;
            }
        }
        if (this.cameraUtil.hasGalleryPermission()) {
            if (packageManager.queryIntentActivities(galleryIntent, 0) != null) {
                canGallery = true;
            }
        }
        // Reached, for example, when camera permission is granted but the device has no camera and
        // gallery permission is missing.
        if (!(canPhoto || canVideo || canGallery)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.error_nocamera_title);
            builder.setMessage(R.string.error_nocamera_message);
            builder.setNegativeButton(R.string.error_nocamera_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        ActionSheetBuilder builder = new ActionSheetBuilder(this.activity);
        builder.setTitle(R.string.action_message_media);
        builder.addButton(R.string.action_button_media_photo, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                // activity is null after onDestroy, so a sheet button tapped after teardown does
                // nothing.
                if (activity == null) {
                    return;
                }
                doTakePhoto(photoIntent);
            }
        });
        builder.addButton(R.string.action_button_media_video, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                if (activity == null) {
                    return;
                }
                doTakeVideo(videoIntent);
            }
        });
        builder.addButton(R.string.action_button_media_gallery, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                if (activity == null) {
                    return;
                }
                doOpenGallery(galleryIntent);
            }
        });
        builder.setCancelButton(R.string.action_button_media_cancel, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
            }
        });
        builder.show();
    }

    private void doOpenGallery(Intent galleryIntent) {
        this.activity.startActivityForResult(galleryIntent, Constants.REQUEST_GALLERY_IMAGE);
    }

    /**
     * Expects the result intent of the gallery request. It takes URIs from ClipData when several
     * were picked, or else the single data URI. Each one is resolved to a file and MIME type, and
     * everything that resolved is sent in one sendMedia call. Items with no row or no MIME type
     * are skipped, so the list sent may be empty.
     */
    public void handleGalleryResult(Intent intent) {
        if (this.channel == null) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i ++) {
                Uri item = clip.getItemAt(i).getUri();
                uris.add(item);
            }
        } else {
            uris.add(intent.getData());
        }

        ContentResolver resolver = this.activity.getContentResolver();
        // Requests the file path column and the MIME type. The path can be null for content that
        // is not backed by a plain file.
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
        ArrayList<IChatChannel.MediaFile> fileList = new ArrayList<IChatChannel.MediaFile>();
        for (Uri uri : uris) {
            java.io.File outFile;
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor == null)
                continue;
            if (cursor.getCount() < 1)
                continue;
            // Only the first row of each query is read.
            cursor.moveToFirst();
            int dataColumn = cursor.getColumnIndex(projection[0]);
            int mimeColumn = cursor.getColumnIndex(projection[1]);
            String mimeType = cursor.getString(mimeColumn);
            String path = cursor.getString(dataColumn);
            cursor.close();

            if (mimeType == null)
                continue;

            // With a path the file is sent in place. Without one, the content is copied into a new
            // temporary file from ChatMediaCache.
            if (path != null) {
                File inputFile = new File(path);
                fileList.add(new IChatChannel.MediaFile(inputFile, mimeType));

            } else {
                // No file path available: copy the content into a temporary file
                try {
                    AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r", null);
                    BoundedInputStream instream = new BoundedInputStream(descriptor);
                    outFile = ChatMediaCache.shared.createRandomTemporaryFile();
                    FileOutputStream outstream = new FileOutputStream(outFile);
                    int bufferRead;
                    byte[] buffer = new byte[10240];
                    // Copies up to 10240 bytes per read and stops at the first read that returns 0
                    // or less.
                    while ((bufferRead = instream.read(buffer)) > 0) {
                        outstream.write(buffer, 0, bufferRead);
                    }
                    outstream.close();
                    instream.close();
                    fileList.add(new IChatChannel.MediaFile(outFile, mimeType));
                } catch (IOException exc) {
                    // A failed copy is logged and drops only that item, and the other items are
                    // still sent.
                    Log.e("Gartavex", "Error resolving image from gallery", exc);
                }
            }
        }

        // The upload callbacks show the bar at start, update its maximum and position during
        // progress, and hide it at the end.
        this.channel.sendMedia(fileList, activity, new IChatChannel.SendMediaCallback() {
            @Override
            public void startUpload(int size)
            {
                // Like the camera callbacks, these check for null, since they can fire after
                // onDestroy.
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.VISIBLE);
                // size becomes the bar's maximum, so a later progress(512, 2048) fills one
                // quarter.
                uploadProgress.setMax(size);
                uploadProgress.setProgress(0);
            }
            @Override
            public void progress(int uploaded, int size)
            {
                if (uploadProgress == null) {
                    return;
                }
                // Both the maximum and the position are taken from each update, not only from
                // startUpload.
                uploadProgress.setMax(size);
                uploadProgress.setProgress(uploaded);
            }
            @Override
            public void endUpload()
            {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
            }
            @Override
            public void done() {
                if (activity == null) {
                    return;
                }
                // done checks activity rather than the views before scrolling, since onDestroy
                // nulls all of them together.
                scrollToBottom();
            }
            @Override
            public void error() {
                if (messageText == null) {
                    return;
                }
                messageText.setEnabled(true);
            }
        });
    }

    /**
     * Needs an activity, a channel and camera permission, and otherwise explains the failure or
     * returns.
     */
    private void doTakePhoto(Intent takePictureIntent) {
        if (this.activity == null) {
            return;
        }

        if (this.channel == null) {
            return;
        }

        if (!this.cameraUtil.hasCameraPermission()) {
            this.cameraUtil.explainFailure();
            return;
        }

        // Create the File where the photo should go
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_gartavex";
        java.io.File storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives app-specific storage, and mkdirs makes sure the folder exists
        // before the camera app writes into it.
        storageDir.mkdirs();

        media = new java.io.File(storageDir, imageFileName + ".jpg");

        // The camera app gets a content URI from the FileProvider, whose authority string must
        // match the provider the app declares. The same media file is read later by
        // handleTakePhotoResult.
        Uri photoURI = FileProvider.getUriForFile(this.activity,
                "com.gartavex.gartavex.fileprovider",
                media);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        this.activity.startActivityForResult(takePictureIntent, Constants.REQUEST_PHOTO);
    }

    /**
     * The data intent is unused because, with EXTRA_OUTPUT set, the photo is already in media.
     * This depends on a preceding doTakePhoto having set that field.
     */
    public void handleTakePhotoResult(android.content.Intent data) {
        if (this.channel == null) {
            return;
        }

        // notify the media scanner so the photo shows up in the gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri photo = Uri.fromFile(this.media);
        mediaScanIntent.setData(photo);
        this.activity.sendBroadcast(mediaScanIntent);

        // Sends with a fixed image/jpeg type, matching the .jpg name chosen in doTakePhoto.
        this.channel.sendMedia(this.media, "image/jpeg", this.activity, new IChatChannel.SendMediaCallback() {
            @Override
            public void startUpload(int size) {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.VISIBLE);
                uploadProgress.setMax(size);
                uploadProgress.setProgress(0);
            }

            @Override
            public void progress(int uploaded, int size) {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setMax(size);
                uploadProgress.setProgress(uploaded);
            }

            @Override
            public void endUpload() {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
            }

            @Override
            public void done() {
                if (activity == null) {
                    return;
                }
                scrollToBottom();
            }

            @Override
            public void error() {
                if (messageText == null) {
                    return;
                }
                messageText.setEnabled(true);
            }
        });
    }

    /**
     * Follows the same steps as doTakePhoto for video, with a MOV_ prefix and a .mov name, also
     * stored in the pictures directory.
     */
    private void doTakeVideo(Intent takePictureIntent) {
        if (this.activity == null) {
            return;
        }

        if (this.channel == null) {
            return;
        }

        if (!this.cameraUtil.hasCameraPermission()) {
            this.cameraUtil.explainFailure();
            return;
        }

        // Create the File where the video should go
        String imageFileName = "MOV_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_gartavex";
        java.io.File storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();

        media = new java.io.File(storageDir, imageFileName + ".mov");

        Uri videoFileURI = FileProvider.getUriForFile(this.activity,
                "com.gartavex.gartavex.fileprovider",
                media);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileURI);
        this.activity.startActivityForResult(takePictureIntent, Constants.REQUEST_VIDEO);
    }

    /**
     * Unlike the photo handler, this sends no media scan broadcast. It uploads media, set by the
     * preceding doTakeVideo, as video/quicktime.
     */
    public void handleTakeVideoResult(android.content.Intent data) {
        if (this.channel == null) {
            return;
        }

        this.channel.sendMedia(this.media, "video/quicktime", this.activity, new IChatChannel.SendMediaCallback() {
            @Override
            public void startUpload(int size) {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.VISIBLE);
                uploadProgress.setMax(size);
                uploadProgress.setProgress(0);
            }

            @Override
            public void progress(int uploaded, int size) {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setMax(size);
                uploadProgress.setProgress(uploaded);
            }

            @Override
            public void endUpload() {
                if (uploadProgress == null) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
            }

            @Override
            public void done() {
                if (activity == null) {
                    return;
                }
                scrollToBottom();
            }

            @Override
            public void error() {
                if (messageText == null) {
                    return;
                }
                messageText.setEnabled(true);
            }
        });
    }

    /**
     * Called after a text or media send succeeds, and only while the sender is still attached.
     */
    public abstract void scrollToBottom();
}
