/*
 * Builds a chat screen under Robolectric and binds one bot message row through
 * ConversationAdapter, so that tests can tap a card and read what it submits. The constructor
 * initialises the SDK, starts ChatActivity and mounts an empty FrameLayout in its fragment
 * container. bind builds a one-row cursor from the meta JSON, then creates, binds and attaches a
 * holder inside that FrameLayout. Each onSubmit call overwrites text and payload, and bind never
 * resets them, so after a second bind they hold the earlier answer until the new card submits.
 */
package chat.ui;

import android.content.Intent;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatSdk;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatSession;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import json.JsonParser;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Puts one bot message through ConversationAdapter as the chat list does and records the answer. */
class CardRig {
  final AppCompatActivity activity;
  final FrameLayout parent;
  String text;
  Hashtable payload;

  CardRig() {
    // The server URL is the loopback address on port 1, not a remote host.
    ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey", "http://127.0.0.1:1");
    // The cards' host is the chat screen, whose pickers put their own toolbar in place of its.
    activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup().get();
    // parent joins the activity's view tree, so the bound row sits in the running screen's window
    // as a list row would.
    parent = new FrameLayout(activity);
    ((ViewGroup) activity.findViewById(ViewIds.fragmentContainer)).addView(parent);
  }

  View bind(String metaJson) {
    Hashtable meta = (Hashtable) JsonParser.parse(metaJson);
    // The row holds the view type that ChatMessage2 computes for this meta with argument 2, the
    // bot flag set to 1, and the raw JSON in MSGMETA, while META is null.
    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "CHATID", "CONVID", "SENDER", "DNAME", "MSGID", "STIME",
        "CTIME", "TYPE", "STATUS", "TEXT", "IS_BOT", "RESPONDED_VALUE", "META", "MSGMETA"});
    cursor.addRow(new Object[]{1, "chat1", "conv1", "bot1", "Bot", "m1", 1000L, 1000L,
        new ChatMessage2(meta).getViewType(2), 1, "Question?", 1, null, null, metaJson});
    // This click listener is a proxy that returns null for every call, so item clicks have no
    // effect.
    ConversationAdapter adapter = new ConversationAdapter(cursor, new ChatSession("conv1", "chat1", "v1", 1000L, 2), false,
        (ItemClickListener2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ItemClickListener2.class}, (p, m, a) -> null));
    // Only onSubmit is recorded: its first argument is the answer text and its second the payload
    // table. Calls to other listener methods are ignored.
    adapter.setActionListener((FormSubmitListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{FormSubmitListener.class}, (p, m, a) -> {
          if (m.getName().equals("onSubmit")) {
            text = (String) a[0];
            payload = (Hashtable) a[1];
          }
          return null;
        }));
    // The steps run in RecyclerView order (create for the row's type, add to parent, bind position
    // 0, attach), so attach-time code sees a bound view that already has a parent.
    RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
    parent.addView(holder.itemView);
    adapter.onBindViewHolder(holder, 0);
    adapter.onViewAttachedToWindow(holder);
    return holder.itemView;
  }

  /** The first view under root of that class whose text (for a TextView) is text, or any when text is null. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    // The search is pre-order: root first, then children from left to right. With a non-null text,
    // a match of the right type that is not a TextView is skipped. contentEquals compares
    // characters only, so styled text still matches.
    if (type.isInstance(root) && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The payload's value parsed from JSON. */
  Object value() {
    // Before any submit, payload is null and this throws NullPointerException. It throws
    // ClassCastException if value is not a String.
    return JsonParser.parse((String) payload.get("value"));
  }
}
