package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.LayoutRes;
import app.chat.ViewIds;
import app.chat4.ChatFragment;

/**
 * Hosts the chat screen. The extra "chid" names the chat to open, or "temp_chid" for a new one;
 * every extra ("convID", "question") is handed to ChatFragment as its arguments.
 */
public class ChatActivity extends AppCompatActivity {

    private ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.chatActivity);
        if (savedInstanceState == null) {
            chatFragment = new ChatFragment();
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            chatFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, chatFragment, ChatFragment.class.getName()).commit();
        } else {
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        }
    }

    // The fragment's close clean-up runs before the screen goes; it returns false to let it go.
    @Override
    public void onBackPressed() {
        if (chatFragment == null || !chatFragment.hasCustomActionBar()) {
            super.onBackPressed();
        }
    }
}
