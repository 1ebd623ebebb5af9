/*
 * Shows an image file in an avatar editor, and on the upload button compresses the clipped bitmap
 * to JPEG and sends it through the view model. A progress bar stays visible from the start of the
 * upload until the view model's finish LiveData reports an outcome or the base class aborts the
 * request. A true outcome returns RESULT_OK and closes the screen. The image path comes from the
 * intent's "file" extra.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.EditAvatarViewModel;
import com.gartavex.gartavex.view.AvatarEditorView;
import com.gartavex.gartavex.view.buttons.SubmitButton;

import java.io.ByteArrayOutputStream;

public class AvatarEditActivity extends BaseNetworkActivity {
    private AvatarEditorView avatarEditorView;
    private EditAvatarViewModel model;
    private SubmitButton uploadButton;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editavatar);

        avatarEditorView = (AvatarEditorView) findViewById(R.id.avatarImageView);
        uploadButton = (SubmitButton) findViewById(R.id.upload_avatar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAvatarImage();
            }
        });

        model = new ViewModelProvider(this).get(EditAvatarViewModel.class);
        addFailureObserver(model);

        model.getFinishLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                doComplete(success);
            }
        });

        // Applies a finish state the view model already holds, for example one reached before a
        // rotation; doComplete ignores null.
        doComplete(model.getFinishLiveData().getValue());

        Bundle bundle = getIntent().getExtras();
        // Precondition: the launching intent carries extras; the "file" string is passed unchanged
        // to the editor.
        String file = bundle.getString("file");
        avatarEditorView.setAvatarFile(file);
    }

    private void uploadAvatarImage() {
        Bitmap clippedBitmap = avatarEditorView.getClippedBitmap();
        // Without a loaded image there is nothing to upload.
        if (clippedBitmap == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The clipped region is encoded as JPEG at quality 80, and the in-memory stream's bytes
        // become the upload body.
        clippedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        model.uploadAvatar(stream.toByteArray());
    }

    private void doComplete(@Nullable Boolean success) {
        // Null means no upload has finished yet, so the screen state is left alone.
        if (success == null) return;
        progressBar.setVisibility(View.GONE);
        // On a false outcome the screen stays open with the spinner hidden, so the user can try
        // again.
        if (success) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void abortNetworkRequest() {
        progressBar.setVisibility(View.GONE);
    }
}
