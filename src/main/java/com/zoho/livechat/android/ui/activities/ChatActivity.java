package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
        // The slot and time zone pickers set their own toolbar; the chat's comes back when they close.
        final Toolbar toolbar = findViewById(ViewIds.chatToolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setSupportActionBar(toolbar);
            }
        });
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

    // The fragment asks for permissions through this activity; its answer carries on with the picker, camera or recorder.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // A picker on the back stack just closes; otherwise the fragment's close clean-up runs before
    // the screen goes, and it returns false to let it go.
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || chatFragment == null
                || !chatFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
