/*
 * Hosts the chat fragment declared in its layout and forwards photo, video and gallery picker
 * results to it. Only RESULT_OK results are passed on, and any other request code goes to the
 * superclass.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.fragment.ChatFragment;

public class ChatActivity extends BaseNetworkActivity {
    private ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentById(R.id.chatFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result for any of these three codes is dropped without calling
        // super.
        if (requestCode == Constants.REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                chatFragment.handleTakePhotoResult(data);
            }
        } else if (requestCode == Constants.REQUEST_VIDEO) {
            if (resultCode == RESULT_OK) {
                chatFragment.handleTakeVideoResult(data);
            }
        } else if (requestCode == Constants.REQUEST_GALLERY_IMAGE) {
            if (resultCode == RESULT_OK) {
                chatFragment.handleGalleryResult(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
