/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 * connect() registers a session (POST /pconnect), a poll thread fetches pushed frames
 * ({"mtype", "msg"}) and hands each to the listener; a failed poll is a drop (onDisconnect).
 */
package pex;

import localserver.Json;

import params.PexConnectParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PexClient {
  private static PexClient instance;

  private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "pex-client");
    t.setDaemon(true);
    return t;
  });
  private PexEventListener listener;
  private int timeoutSeconds = 60;
  private String connectUrl, baseUrl;
  private Hashtable<String, String> connectFields = new Hashtable<>();
  private HashMap<String, String> connectHeaders = new HashMap<>();
  private volatile String sid;
  private volatile boolean connected;
  private volatile Thread poller;

  public static synchronized PexClient getInstance() {
    if (instance == null) {
      instance = new PexClient();
    }
    return instance;
  }

  public void setEventListener(PexEventListener listener) {
    this.listener = listener;
  }

  public void setTimeout(int seconds) {
    timeoutSeconds = seconds;
  }

  /** Connects in the background; onConnect on success, onDisconnect when the server is unreachable. */
  public void connect(String url, PexConnectParams params, HashMap<String, String> headers) {
    connectUrl = url.replaceFirst("^wss?://", "http://");
    baseUrl = connectUrl.substring(0, connectUrl.lastIndexOf('/'));
    connectFields = params.getFields();
    connectHeaders = headers;
    worker.execute(() -> {
      try {
        open();
      } catch (IOException e) {
        listener.onDisconnect();
      }
    });
  }

  private void open() throws IOException {
    Hashtable reply = (Hashtable) call("POST", connectUrl, connectFields, connectHeaders);
    sid = (String) reply.get("sid");
    connected = true;
    listener.onConnect();
    startPolling();
  }

  public boolean isConnected() {
    return connected;
  }

  public void disconnect() {
    boolean was = connected;
    connected = false;
    stopPolling();
    if (sid != null) {
      control("close");
    }
    sid = null;
    if (was) {
      listener.onDisconnect();
    }
  }

  /** Stops fetching; the server keeps the session and queues what it pushes meanwhile. */
  public void hold() {
    stopPolling();
    control("hold");
  }

  /** The server answers with a resume frame (mtype -4) and hands over what it queued. */
  public void resume() {
    if (connected && sid != null) {
      control("resume");
      startPolling();
    }
  }

  /**
   * Takes up the old session (the server answers with mtype -3); when the server no longer knows
   * it, registers anew. Throws when the server is unreachable.
   */
  public void reconnect(String oldSid, String xa) {
    try {
      Hashtable<String, String> fields = new Hashtable<>();
      if (oldSid != null) {
        fields.put("sid", oldSid);
      }
      if (xa != null) {
        fields.put("xa", xa);
      }
      Object reply = oldSid == null ? null : call("POST", baseUrl + "/pconnect/reconnect", fields, connectHeaders);
      if (reply instanceof Hashtable && ((Hashtable) reply).containsKey("sid")) {
        sid = oldSid;
        connected = true;
        startPolling();
      } else {
        open();
      }
    } catch (IOException e) {
      throw new PexException("reconnect failed: " + e.getMessage());
    }
  }

  /** Sends in the background; the outcome goes to the message's callback. */
  public void send(final PexMessage message) {
    worker.execute(() -> {
      PexCallback cb = message.getCallback();
      if (!connected || sid == null) {
        if (cb != null) {
          cb.onNotSent(message);
        }
        return;
      }
      try {
        Object data;
        if (message instanceof PexRequest) {
          PexRequest r = (PexRequest) message;
          data = call(r.method, r.url, r.data, r.headers);
        } else {
          PexSubscribeMessage s = (PexSubscribeMessage) message;
          data = call("POST", baseUrl + "/pconnect/subscribe", s.data, connectHeaders);
        }
        if (cb != null) {
          PexResponse response = new PexResponse(data);
          cb.onSuccess(response, true);
          cb.onComplete(response);
        }
      } catch (SocketTimeoutException e) {
        if (cb != null) {
          cb.onTimeout(message);
        }
      } catch (IOException e) {
        if (cb != null) {
          cb.onFailure(new PexFailure(e.getMessage()));
        }
      }
    });
  }

  private void control(String action) {
    final String s = sid;
    worker.execute(() -> {
      try {
        Hashtable<String, String> f = new Hashtable<>();
        f.put("sid", s);
        call("POST", baseUrl + "/pconnect/" + action, f, connectHeaders);
      } catch (IOException ignored) {
        // a lost control request shows up as a failed poll
      }
    });
  }

  private synchronized void startPolling() {
    Thread t = new Thread(this::pollLoop, "pex-poll");
    t.setDaemon(true);
    poller = t;
    t.start();
  }

  private synchronized void stopPolling() {
    Thread t = poller;
    poller = null;
    if (t != null) {
      t.interrupt();
    }
  }

  private void pollLoop() {
    Thread me = Thread.currentThread();
    while (poller == me && connected) {
      try {
        Object frames = call("GET", baseUrl + "/pconnect/poll?sid=" + sid, null, null);
        // frames fetched just before a hold or disconnect are still handed over
        for (Object frame : (ArrayList) frames) {
          listener.onMessage((Hashtable) frame);
        }
      } catch (IOException e) {
        if (poller == me) {
          poller = null;
          connected = false;
          listener.onDisconnect();
        }
        return;
      }
    }
  }

  private Object call(String method, String url, Map data, Map<String, String> headers) throws IOException {
    StringBuilder form = new StringBuilder();
    if (data != null) {
      for (Object o : data.entrySet()) {
        Map.Entry e = (Map.Entry) o;
        if (form.length() > 0) {
          form.append('&');
        }
        form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
      }
    }
    boolean get = "GET".equals(method);
    if (get && form.length() > 0) {
      url += (url.contains("?") ? "&" : "?") + form;
    }
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setRequestMethod(method);
    con.setConnectTimeout(10000);
    con.setReadTimeout(timeoutSeconds * 1000);
    if (headers != null) {
      for (Map.Entry<String, String> h : headers.entrySet()) {
        con.setRequestProperty(h.getKey(), h.getValue());
      }
    }
    if (sid != null) {
      con.setRequestProperty("x-pex-sid", sid);
    }
    if (!get) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream os = con.getOutputStream()) {
        os.write(form.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = con.getResponseCode();
    InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(body);
      in.close();
    }
    String text = body.toString("UTF-8");
    if (code == 404 && url.contains("/pconnect/reconnect")) {
      return null;
    }
    if (code != 200) {
      throw new IOException("HTTP " + code + " " + text);
    }
    return text.isEmpty() ? new Hashtable<>() : Json.parse(text);
  }
}
