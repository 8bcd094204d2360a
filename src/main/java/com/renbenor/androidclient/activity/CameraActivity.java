/*
 * Starts the system video-capture activity and finishes itself on any result, ignoring the result
 * code and the returned data.
 */
package com.renbenor.androidclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Opened from the uploader menu: hands the recording to the device's camera and returns.
 */
public class CameraActivity extends Activity {
    private static final int REQUEST_VIDEO_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: a recreated activity has already sent its capture request, so no
        // second one is sent.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
