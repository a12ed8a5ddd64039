package com.zoho.livechat.android;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import app.image.ImageLoader;

/**
 * Shows one image of a bot card on its own screen (extra "IMAGEURI"), titled with the sender's
 * name (extra "IMAGEDNAME").
 */
public class ViewBotCardImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZoomableImageView image = new ZoomableImageView(this);
        setContentView(image);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        String uri = getIntent().getStringExtra("IMAGEURI");
        if (uri != null) {
            ImageLoader.load(image, Uri.parse(uri));
        }
    }
}
