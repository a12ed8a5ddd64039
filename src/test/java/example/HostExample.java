package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.ChatSdk;
import app.chat.ViewIds;
import app.livechat.net.PexConnection;

import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, as a host app does it, with Robolectric as the host: the stand-in chat
 * server runs on a free loopback port, ChatSdk is initialised against it, then the home screen
 * and the chat screen are opened. A picture of each window is written to the build directory
 * (target/home.png, target/chat.png). Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
  private LocalChatServer server;
  private Application app;

  @Before
  public void start() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    app = RuntimeEnvironment.getApplication();
    ChatSdk.init(app, "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
  }

  @After
  public void stop() {
    PexConnection.disconnect();
    server.stop();
  }

  @Test
  public void homeAndChatScreens() throws Exception {
    SalesIQActivity home = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
    View homeWindow = home.getWindow().getDecorView();
    BooleanSupplier categories = () -> shows(homeWindow, "Getting started") && shows(homeWindow, "Billing");
    waitFor(categories);
    picture(home, "home.png");
    assertTrue(categories.getAsBoolean());

    Intent intent = new Intent(app, ChatActivity.class).putExtra("chid", "temp_chid");
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    BooleanSupplier input = () -> chat.findViewById(ViewIds.messageInput).isShown();
    waitFor(input);
    picture(chat, "chat.png");
    assertTrue(input.getAsBoolean());
  }

  /** Lets the main looper run until the server's answers show (at most about 10 s). */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static boolean shows(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
      return true;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (shows(((ViewGroup) view).getChildAt(i), text)) {
        return true;
      }
    }
    return false;
  }

  /** Draws the activity's window into a PNG beside the test classes (target/ by default). */
  private static void picture(Activity activity, String name) throws Exception {
    View window = activity.getWindow().getDecorView();
    int width = activity.getResources().getDisplayMetrics().widthPixels;
    int height = activity.getResources().getDisplayMetrics().heightPixels;
    window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    Path testClasses = Paths.get(ClassLoader.getSystemResource("example/HostExample.class").toURI()).getParent().getParent();
    Files.write(testClasses.resolveSibling(name), png.toByteArray());
  }
}
