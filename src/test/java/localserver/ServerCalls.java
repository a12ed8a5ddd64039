package localserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the operator's calls to the stand-in server, and waiting on the main looper. */
public final class ServerCalls {
  private ServerCalls() {
  }

  /** The body of the server's answer to a form sent (or none) to path, empty when the call fails. */
  public static String call(LocalChatServer server, String method, String path, String form) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
      c.setRequestMethod(method);
      if (form != null) {
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
          os.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }
      return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /** A started stand-in server whose data file is the shipped one with these portal settings (a JSON object). */
  public static LocalChatServer withSettings(String settings) throws IOException {
    Hashtable data = (Hashtable) Json.parse(Files.readString(Paths.get("stubs/localserver/data.json")));
    data.put("settings", Json.parse(settings));
    Path file = Files.createTempFile("data", ".json");
    Files.writeString(file, Json.write(data));
    LocalChatServer server = new LocalChatServer(0, file);
    server.start();
    return server;
  }

  /** Runs the main looper until condition holds (20 s at most), then asserts it. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
