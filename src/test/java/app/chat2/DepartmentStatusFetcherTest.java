/*
 * Starts a local chat server and initialises the SDK against it, then closes the push connection.
 * Preferences are seeded with two departments, Support and Sales. availability runs the fetcher on
 * the test thread and renders its result as "Name=bool" pairs. One test checks the first answer,
 * changes Sales on the server and checks the answer again. The other stops the server and expects
 * the earlier answer.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;

import app.chat.ChatSdk;
import app.chat.Department;
import app.common.AppUtils;
import app.dialcode.ChatUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;

import localserver.LocalChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: the host asks which departments can take a chat; the answer follows the server's presence. */
@RunWith(RobolectricTestRunner.class)
public class DepartmentStatusFetcherTest {
  private LocalChatServer server;

  @Before
  public void setUp() throws Exception {
    server = new LocalChatServer(0, Paths.get("stubs/localserver/data.json"));
    server.start();
    ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey", "http://127.0.0.1:" + server.getPort());
    // The fetcher alone: without the push connection, whose presence pushes start fetches of their own.
    app.livechat.net.PexConnection.disconnect();
    // The settings as the push registration stores them: the departments, not yet their presence.
    AppUtils.getPreferences().edit().putString("screenname", "demo")
        .putString("android_channel", "{\"departments\":[{\"id\":\"1\",\"name\":\"Support\"},{\"id\":\"2\",\"name\":\"Sales\"}]}").apply();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private String availability() {
    ArrayList<Department> result = new ArrayList<>();
    // The callback adds the departments to result during run, so result is filled once run
    // returns.
    new DepartmentStatusFetcher(ChatUtils.getAppId(), result::addAll).run();
    StringBuilder text = new StringBuilder();
    for (Department d : result) {
      text.append(d.getName()).append('=').append(d.isAvailable()).append(' ');
    }
    // trim removes the trailing space, for example giving "Support=true Sales=false".
    return text.toString().trim();
  }

  @Test
  public void departmentsWithTheServersAvailability() throws Exception {
    assertEquals("Support=true Sales=false", availability());
    // The fetch also leaves embedstatus set to true in the preferences.
    assertEquals(true, AppUtils.getPreferences().getBoolean("embedstatus", false));

    HttpURLConnection c = (HttpURLConnection) new URL(ChatUtils.getServerUrl() + "/operator/department").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream os = c.getOutputStream()) {
      // Marks department 2 available on the server, so the next fetch reports Sales=true.
      os.write("{\"id\":\"2\",\"status\":\"available\"}".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    assertEquals("Support=true Sales=true", availability());
  }

  @Test
  public void serverOutOfReachGivesTheLastKnownAvailability() throws Exception {
    assertEquals("Support=true Sales=false", availability());
    // With no server left to answer, the same string as before is expected.
    server.stop();
    assertEquals("Support=true Sales=false", availability());
  }
}
