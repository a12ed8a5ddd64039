package com.zoho.livechat.android;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import app.dialcode.FileStorage;
import app.image.ImageLoader;

import java.io.File;

/**
 * Shows an image shared in a chat on its own screen: the file stored for the message's file name
 * (extra "IMAGEFNAME") and id (extra "IMAGEID"), as the attachment row saves it, titled with the
 * sender's name.
 */
public class ViewChatImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZoomableImageView image = new ZoomableImageView(this);
        setContentView(image);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        String fileName = getIntent().getStringExtra("IMAGEFNAME");
        if (fileName != null) {
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(fileName, getIntent().getStringExtra("IMAGEID")));
            if (file.exists()) {
                ImageLoader.load(image, Uri.fromFile(file));
            }
        }
    }
}
