/*
 * Stand-in: a small local chat server that replaces the real chat service, which cannot be had.
 * It listens on loopback only, keeps everything in memory (articles, categories, departments and
 * the visitor form from a small data file; conversations, messages, files, votes and push sessions
 * from the requests it gets) and computes every answer from what it holds. Besides the visitor
 * side the app calls, it has an operator side (/operator/...) through which a person or a test
 * posts operator or bot messages and changes a department's status; the server pushes those to
 * the visitor over the push connection (the stand-in pex client in stubs/pex long-polls it).
 *
 * Run: java -cp target/classes localserver.LocalChatServer 8080 [stubs/localserver/data.json]
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings({"unchecked", "rawtypes"})
public class LocalChatServer {
  /** How long a poll waits for a pushed frame before answering with none. */
  static final long POLL_WAIT_MS = 20000;

  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final String portal;
  private final Map<String, Hashtable> departments = new LinkedHashMap<>();
  private final Map<String, Hashtable> categories = new LinkedHashMap<>();
  private final Map<String, Hashtable> articles = new LinkedHashMap<>();
  private final Hashtable form;
  /** The portal's settings from the data file ("settings", optional), handed to the app at registration. */
  private final Hashtable appSettings;
  /** The article stylesheet (androidarticle.css beside the data file): shared rules, then per-theme sections. */
  private final String articleCss;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, String> zuids = new HashMap<>();
  /** The id of each operator name the server has seen (unless the operator side names one). */
  private final Map<String, String> operatorIds = new HashMap<>();
  private final List<Conversation> conversations = new ArrayList<>();
  private final Map<String, Hashtable> files = new HashMap<>();
  private final AtomicLong seq = new AtomicLong(1000);
  private volatile boolean stopped;

  static final class Session {
    String sid, xa, zuid, annonid;
    final ArrayDeque<Hashtable> queue = new ArrayDeque<>();
    final List<String> chids = new ArrayList<>();
    boolean held, closed;
  }

  static final class Conversation {
    String id, chid, visitorId, annonid, name, email, deptId, question, attender, attenderId;
    int status; // 1 waiting, 2 attended, 3 left message or missed, 4 ended
    final List<Hashtable> messages = new ArrayList<>();
    /** What the visitor set on the conversation: rating, feedback, language, typing, mailed transcripts. */
    final Hashtable details = new Hashtable();
  }

  public LocalChatServer(int port, Path dataFile) throws IOException {
    Hashtable data = (Hashtable) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    portal = (String) data.get("portal");
    form = (Hashtable) data.get("form");
    appSettings = data.get("settings") instanceof Hashtable ? (Hashtable) data.get("settings") : new Hashtable();
    for (Object o : (List) data.get("departments")) {
      departments.put((String) ((Hashtable) o).get("id"), (Hashtable) o);
    }
    for (Object o : (List) data.get("categories")) {
      categories.put((String) ((Hashtable) o).get("id"), (Hashtable) o);
    }
    for (Object o : (List) data.get("articles")) {
      Hashtable a = (Hashtable) o;
      a.put("viewed", 0);
      a.put("liked", 0);
      a.put("disliked", 0);
      articles.put((String) a.get("id"), a);
    }
    Path css = dataFile.resolveSibling("androidarticle.css");
    articleCss = Files.exists(css) ? new String(Files.readAllBytes(css), StandardCharsets.UTF_8) : null;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
  }

  public void start() {
    http.start();
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  public void stop() {
    stopped = true;
    for (Session s : sessions.values()) {
      synchronized (s) {
        s.notifyAll();
      }
    }
    http.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Path data = Paths.get(args.length > 1 ? args[1] : "stubs/localserver/data.json");
    LocalChatServer server = new LocalChatServer(port, data);
    server.start();
    System.out.println("Local chat server (stand-in) on http://127.0.0.1:" + server.getPort());
  }

  // ---- dispatch

  private static final class Reply {
    final int code;
    final Object body;
    final String type;

    Reply(int code, Object body) {
      this(code, body, "application/json; charset=utf-8");
    }

    Reply(int code, Object body, String type) {
      this.code = code;
      this.body = body;
      this.type = type;
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    try {
      r = route(ex);
    } catch (Exception e) {
      r = error(500, 500, String.valueOf(e));
    }
    byte[] out = r.body == null ? null
        : r.body instanceof byte[] ? (byte[]) r.body : Json.write(r.body).getBytes(StandardCharsets.UTF_8);
    if (out != null) {
      ex.getResponseHeaders().set("Content-Type", r.type);
    }
    ex.sendResponseHeaders(r.code, out == null ? -1 : out.length);
    if (out != null) {
      try (OutputStream os = ex.getResponseBody()) {
        os.write(out);
      }
    }
    ex.close();
  }

  private Reply route(HttpExchange ex) throws Exception {
    String m = ex.getRequestMethod();
    String[] p = ex.getRequestURI().getPath().substring(1).split("/");
    Map<String, Object> in = parameters(ex);
    if (p[0].equals("pconnect")) {
      return p.length == 1 ? connect(in) : push(p[1], in);
    }
    if (p[0].equals("addvist.wms")) {
      return addVisit(sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("x-pex-sid"))), in);
    }
    if (p[0].equals("visitortyping.wms")) {
      return visitorTyping(in);
    }
    if (p[0].equals("getvisitortranscript.mls")) {
      return new Reply(200, table("d", transcript(in)));
    }
    if (p[0].equals("css") && p.length == 4 && p[2].equals("styles") && p[3].equals("androidarticle.css")) {
      return articleCss(p[1]);
    }
    if (p[0].equals("operator")) {
      return operator(p.length > 1 ? p[1] : "", in);
    }
    if (p.length == 2 && p[1].equals("fetchvisitorconfigurations.ls")) {
      ArrayList list = new ArrayList();
      list.add(table("objString", table("form", form == null ? new Hashtable() : form)));
      return new Reply(200, list);
    }
    if (p.length == 2 && p[1].equals("getvisitortranscript.ls")) {
      return new Reply(200, transcript(in));
    }
    if (p.length >= 4 && p[0].equals("visitor") && p[1].equals("v2")) {
      if (p[3].equals("articles")) {
        if (p.length == 4) {
          return listArticles(in);
        }
        if (p[4].equals("search")) {
          return searchArticles(str(in, "query"));
        }
        if (p.length == 6 && p[5].equals("vote") && m.equals("POST")) {
          return vote(p[4], str(in, "action"));
        }
        Hashtable a = articles.get(p[4]);
        return a == null ? error(404, 17002, "no such article") : new Reply(200, table("data", article(a)));
      }
      if (p[3].equals("apps") && p.length == 6 && p[5].equals("presence")) {
        return presence();
      }
      if (p[3].equals("conversations") && p.length >= 5) {
        if (p[4].equals("leavemessage")) {
          return leaveMessage(in);
        }
        if (p.length == 6 && p[5].equals("messages")) {
          return visitorMessage(p[4], in);
        }
        if (p.length == 6 && p[5].equals("download")) {
          Hashtable f = files.get(str(in, "url"));
          return f == null ? error(404, 404, "no such file") : new Reply(200, f.get("bytes"), (String) f.get("type"));
        }
        if (p.length == 6 && m.equals("POST")) {
          return conversationAction(p[4], p[5], in);
        }
      }
    }
    return error(404, 404, "not found");
  }

  // ---- push connection

  private synchronized Reply connect(Map<String, Object> in) {
    Session s = new Session();
    s.annonid = str(in, "annonid");
    s.sid = "s" + seq.incrementAndGet();
    s.xa = UUID.randomUUID().toString();
    s.zuid = zuids.computeIfAbsent(String.valueOf(s.annonid), k -> "v" + seq.incrementAndGet());
    sessions.put(s.sid, s);
    Hashtable reg = table("xa", s.xa);
    reg.put("sid", s.sid);
    reg.put("t", String.valueOf(System.currentTimeMillis()));
    reg.put("zuid", s.zuid);
    reg.put("screenname", portal);
    if (in.get("accesskey") != null) {
      reg.put("accesskey", in.get("accesskey"));
    }
    ArrayList depts = new ArrayList();
    for (Hashtable d : departments.values()) {
      Hashtable t = table("id", d.get("id"));
      t.put("name", d.get("name"));
      t.put("status", d.get("status"));
      depts.add(t);
    }
    Hashtable settings = new Hashtable(appSettings);
    settings.put("screenname", portal);
    settings.put("departments", depts);
    reg.put("settings", settings);
    send(s, 0, reg);
    return new Reply(200, table("sid", s.sid));
  }

  private Reply push(String action, Map<String, Object> in) throws InterruptedException {
    Session s = sessions.get(String.valueOf(in.get("sid")));
    if (s == null) {
      return error(action.equals("reconnect") ? 404 : 410, 410, "no such session");
    }
    synchronized (s) {
      switch (action) {
        case "poll":
          long end = System.currentTimeMillis() + POLL_WAIT_MS;
          while (s.queue.isEmpty() && !s.held && !s.closed && !stopped && System.currentTimeMillis() < end) {
            s.wait(Math.max(1, end - System.currentTimeMillis()));
          }
          if (s.closed || stopped) {
            return error(410, 410, "session closed");
          }
          ArrayList frames = new ArrayList(s.queue);
          s.queue.clear();
          return new Reply(200, frames);
        case "reconnect":
          if (!s.xa.equals(in.get("xa"))) {
            return error(404, 404, "bad token");
          }
          s.held = false;
          send(s, -3, new Hashtable());
          break;
        case "resume":
          s.held = false;
          send(s, -4, new Hashtable());
          break;
        case "hold":
          s.held = true;
          s.notifyAll();
          break;
        case "close":
          s.closed = true;
          sessions.remove(s.sid);
          s.notifyAll();
          break;
        case "subscribe":
          for (String c : String.valueOf(in.get("chids")).split(",")) {
            if (!s.chids.contains(c.trim())) {
              s.chids.add(c.trim());
            }
          }
          return new Reply(200, table("d", list(table("objString", table("chids", new ArrayList(s.chids))))));
        default:
          return error(404, 404, "not found");
      }
    }
    return new Reply(200, table("sid", s.sid));
  }

  private void send(Session s, int mtype, Object msg) {
    Hashtable frame = table("mtype", mtype);
    frame.put("msg", msg);
    synchronized (s) {
      s.queue.add(frame);
      s.notifyAll();
    }
  }

  private void sendToVisitor(String annonid, int mtype, Object msg) {
    for (Session s : sessions.values()) {
      if (annonid == null || annonid.equals(s.annonid)) {
        send(s, mtype, msg);
      }
    }
  }

  // ---- conversations

  private synchronized Reply addVisit(Session s, Map<String, Object> in) {
    if (s == null) {
      return error(401, 401, "not connected");
    }
    Hashtable dept = departments.get(str(in, "deptid"));
    if (dept == null) {
      return new Reply(200, table("d", list(table("objString", table("exception", "unknown department")))));
    }
    if (!"available".equalsIgnoreCase((String) dept.get("status"))) {
      return new Reply(200, table("d", list(table("objString", table("ERROR", "EMBEDOFFLINE")))));
    }
    Conversation c = newConversation(s.annonid, str(in, "name"), str(in, "email"), dept, str(in, "ques"), 1);
    addVisitorMessage(c, str(in, "ques"), str(in, "msgid"), null, null);
    if (!s.chids.contains(c.chid)) {
      s.chids.add(c.chid);
    }
    int queued = 0;
    for (Conversation o : conversations) {
      if (o.status == 1 && o.deptId.equals(c.deptId)) {
        queued++;
      }
    }
    Hashtable obj = table("CU_ID", c.chid);
    obj.put("CONVID", c.id);
    obj.put("VISITORID", c.visitorId);
    obj.put("DEPTID", c.deptId);
    obj.put("DEPTNAME", dept.get("name"));
    obj.put("STATUS", c.status);
    obj.put("QUEUEPOSITION", queued);
    // A queued visit is told its place and the seconds an operator of the department takes per chat.
    obj.put("SHOWQUEUE", queued > 0);
    obj.put("AVGRESPONSETIME", dept.get("response_time") != null ? dept.get("response_time") : 60);
    if (c.question != null) {
      obj.put("QUES", c.question);
    }
    if (str(in, "msgid") != null) {
      obj.put("MSGID", str(in, "msgid"));
    }
    return new Reply(200, table("d", list(table("objString", obj))));
  }

  private synchronized Reply leaveMessage(Map<String, Object> in) {
    Hashtable visitor = in.get("visitor") instanceof Hashtable ? (Hashtable) in.get("visitor") : new Hashtable();
    String text = str(in, "message");
    if (text == null || text.trim().isEmpty()) {
      return error(400, 1001, "message is required");
    }
    Hashtable dept = departments.get(str(in, "department_id"));
    if (dept == null) {
      return error(400, 1007, "invalid department_id");
    }
    if ("available".equalsIgnoreCase((String) dept.get("status"))) {
      return error(400, 1420, "department is online, start a chat");
    }
    Conversation c = newConversation((String) visitor.get("user_id"), (String) visitor.get("name"),
        (String) visitor.get("email"), dept, text, 3);
    Hashtable msg = addVisitorMessage(c, text, null, null, null);
    Hashtable data = conversationTable(c);
    data.put("message", msg);
    return new Reply(200, table("data", data));
  }

  private Conversation newConversation(String annonid, String name, String email, Hashtable dept, String question, int status) {
    long n = seq.incrementAndGet();
    Conversation c = new Conversation();
    c.id = "cv" + n;
    c.chid = "ch" + n;
    c.visitorId = "vc" + n;
    c.annonid = annonid;
    c.name = name;
    c.email = email;
    c.deptId = (String) dept.get("id");
    c.question = question;
    c.status = status;
    conversations.add(c);
    return c;
  }

  private Hashtable addVisitorMessage(Conversation c, String text, String clientId, Hashtable meta, Hashtable file) {
    Hashtable msg = message(c, "$" + c.annonid, c.name == null ? "Visitor" : c.name, text, meta);
    if (clientId != null) {
      msg.put("msgid", clientId);
      msg.put("client_message_id", clientId);
    }
    if (file != null) {
      msg.put("file", file);
    }
    c.messages.add(msg);
    return msg;
  }

  private Hashtable message(Conversation c, String sender, String dname, String text, Hashtable meta) {
    Hashtable msg = table("chid", c.chid);
    msg.put("convid", c.id);
    msg.put("msgid", String.valueOf(seq.incrementAndGet()));
    msg.put("sender", sender);
    msg.put("dname", dname);
    msg.put("time", System.currentTimeMillis());
    msg.put("msg", text == null ? "" : text);
    msg.put("meta", meta == null ? new Hashtable() : meta);
    return msg;
  }

  private Conversation find(String key) {
    for (Conversation c : conversations) {
      if (c.id.equals(key) || c.chid.equals(key) || c.visitorId.equals(key)) {
        return c;
      }
    }
    return null;
  }

  private synchronized Reply visitorMessage(String key, Map<String, Object> in) {
    Conversation c = find(key);
    if (c == null) {
      return error(404, 1404, "no such conversation");
    }
    Object meta = in.get("meta") instanceof String ? parseOrNull((String) in.get("meta")) : in.get("meta");
    Hashtable file = null;
    String text = str(in, "text");
    if (in.get("file") instanceof Hashtable) {
      file = storeFile((Hashtable) in.get("file"));
      text = (String) file.get("name");
    }
    String clientId = str(in, "client_message_id") != null ? str(in, "client_message_id") : str(in, "msgid");
    addVisitorMessage(c, text, clientId, meta instanceof Hashtable ? (Hashtable) meta : null, file);
    if (c.details.get("end_timer") instanceof Integer && (Integer) c.details.get("end_timer") > 0) {
      endTimer(c, 0);
    }
    return new Reply(204, null);
  }

  /** The visitor's requests on one conversation: end, rating, transcript mail, handoff, translation, proactive. */
  private synchronized Reply conversationAction(String key, String action, Map<String, Object> in) {
    Conversation c = find(key);
    if (c == null) {
      return error(404, 1404, "no such conversation");
    }
    switch (action) {
      case "end":
        if (c.status == 4 || c.status == 3) {
          return error(400, 1409, "conversation already ended");
        }
        setStatus(c, "true".equals(str(in, "missed")) ? 3 : 4, null);
        break;
      case "rating":
        if (in.get("rating") == null && in.get("feedback") == null) {
          return error(400, 1001, "rating or feedback is required");
        }
        copy(in, c.details, "rating", "feedback");
        break;
      case "transcript":
        List emails = in.get("emails") instanceof List ? (List) in.get("emails") : new ArrayList();
        for (Object e : emails) {
          // An address passes with one @, no spaces and a dot after the @, so "a@localhost" or a
          // quoted local part with a space, both allowed by the e-mail address standard, is
          // refused.
          if (!String.valueOf(e).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, 1002, "invalid email " + e);
          }
        }
        if (emails.isEmpty()) {
          return error(400, 1002, "no email");
        }
        c.details.put("transcript_sent_to", emails);
        c.details.put("transcript_messages", c.messages.size());
        break;
      case "handoff":
        String dept = str(in, "department_id") != null ? str(in, "department_id") : c.deptId;
        if (!departments.containsKey(dept)) {
          return error(400, 1007, "invalid department_id");
        }
        c.deptId = dept;
        c.attender = null;
        setStatus(c, 1, null);
        break;
      case "translation":
        copy(in, c.details, "language", "allow");
        break;
      case "proactive":
        copy(in, c.details, "question_time");
        break;
      default:
        return error(404, 404, "not found");
    }
    Hashtable t = conversationTable(c);
    return new Reply(200, table("data", t));
  }

  private synchronized Reply visitorTyping(Map<String, Object> in) {
    Conversation c = find(str(in, "chid"));
    if (c == null) {
      return error(404, 1404, "no such conversation");
    }
    c.details.put("visitor_typing", "true".equals(str(in, "typing")));
    c.details.put("draft", in.get("msg") == null ? "" : in.get("msg"));
    return new Reply(200, table("d", list(table("objString", conversationTable(c)))));
  }

  private static void copy(Map<String, Object> from, Hashtable to, String... keys) {
    for (String k : keys) {
      if (from.get(k) != null) {
        to.put(k, from.get(k));
      }
    }
  }

  /** Keeps a file under a fresh url key; the message carries {url, name, size, type}. */
  private Hashtable storeFile(Hashtable part) {
    byte[] bytes = (byte[]) part.get("bytes");
    String url = "files/" + seq.incrementAndGet();
    Hashtable held = table("bytes", bytes);
    held.put("type", String.valueOf(part.get("type")));
    files.put(url, held);
    Hashtable info = table("url", url);
    info.put("name", part.get("name"));
    info.put("size", bytes.length);
    info.put("type", held.get("type"));
    return info;
  }

  private synchronized ArrayList transcript(Map<String, Object> in) {
    String uid = str(in, "uid");
    String visitorId = str(in, "visitorid");
    long from = in.get("ftime") == null ? 0 : Long.parseLong(str(in, "ftime"));
    ArrayList out = new ArrayList();
    for (Conversation c : conversations) {
      boolean mine = visitorId != null ? c == find(visitorId) : uid != null && uid.equals(c.annonid);
      if (mine) {
        for (Hashtable msg : c.messages) {
          if (((Number) msg.get("time")).longValue() > from) {
            out.add(msg);
          }
        }
      }
    }
    return out;
  }

  // ---- operator side

  private synchronized Reply operator(String action, Map<String, Object> in) {
    if (action.equals("conversations")) {
      ArrayList out = new ArrayList();
      for (Conversation c : conversations) {
        Hashtable t = conversationTable(c);
        t.put("messages", new ArrayList(c.messages));
        out.add(t);
      }
      return new Reply(200, out);
    }
    if (action.equals("department")) {
      Hashtable dept = departments.get(str(in, "id"));
      if (dept == null || str(in, "status") == null) {
        return error(404, 1007, "no such department");
      }
      dept.put("status", str(in, "status"));
      Hashtable d = table("id", dept.get("id"));
      d.put("status", dept.get("status"));
      sendToVisitor(null, 105, table("departments", list(d)));
      return new Reply(200, dept);
    }
    if (action.equals("trigger")) {
      return trigger(in);
    }
    Conversation c = find(String.valueOf(in.containsKey("conv") ? in.get("conv") : in.get("chid")));
    if (c == null) {
      return error(404, 1404, "no such conversation");
    }
    if (action.equals("typing")) {
      Hashtable t = table("chid", c.chid);
      t.put("visitorid", c.visitorId);
      t.put("typing", !"false".equals(str(in, "typing")));
      sendToVisitor(c.annonid, 104, t);
      return new Reply(200, t);
    }
    if (action.equals("end")) {
      setStatus(c, 4, null);
      return new Reply(200, conversationTable(c));
    }
    if (action.equals("endtimer")) {
      return endTimer(c, in.get("seconds") == null ? 0 : Integer.parseInt(str(in, "seconds")));
    }
    if (!action.equals("message")) {
      return error(404, 404, "not found");
    }
    boolean bot = "true".equals(str(in, "bot"));
    int mtype = "12".equals(str(in, "mtype")) ? 12 : 20;
    String sender = str(in, "sender") != null ? str(in, "sender") : bot ? "bot" : "operator";
    String dname = str(in, "dname") != null ? str(in, "dname") : bot ? "Bot" : "Operator";
    Object given = in.get("meta") instanceof String ? parseOrNull((String) in.get("meta")) : in.get("meta");
    Hashtable meta = given instanceof Hashtable ? (Hashtable) given : new Hashtable();
    if (in.get("typing_delay") != null) {
      meta.put("typing_delay", Integer.parseInt(str(in, "typing_delay")));
    }
    String operatorId = str(in, "operator_id") != null ? str(in, "operator_id") : operatorIds.computeIfAbsent(dname, k -> "op" + seq.incrementAndGet());
    if (mtype == 12) {
      // A system message: what happened (mode, e.g. JOIN_SUPPORT, TRANSFER with "to") and who did it.
      Hashtable user = table("id", operatorId);
      user.put("dname", dname);
      meta.put("operation_user", user);
      copy(in, meta, "mode");
      if (str(in, "to") != null) {
        meta.put("transferdetails", table("transfername", str(in, "to")));
      }
    }
    Hashtable msg = message(c, sender, dname, str(in, "text"), meta);
    msg.put("mtype", mtype);
    if (str(in, "lang") != null) {
      // Translated for the visitor from this language.
      msg.put("istranslated", true);
      msg.put("lang", str(in, "lang"));
    }
    if (bot) {
      msg.put("is_bot", true);
    }
    if (str(in, "file_name") != null) {
      Hashtable part = table("name", str(in, "file_name"));
      part.put("bytes", String.valueOf(in.get("file_content")).getBytes(StandardCharsets.UTF_8));
      part.put("type", in.containsKey("file_type") ? in.get("file_type") : "text/plain");
      msg.put("file", storeFile(part));
    }
    if (c.status == 1 && mtype == 20) {
      c.attenderId = operatorId;
      setStatus(c, 2, dname);
    }
    c.messages.add(msg);
    sendToVisitor(c.annonid, mtype, msg);
    return new Reply(200, msg);
  }

  /**
   * A trigger (proactive) bot message {text, [annonid], [sender], [dname], [typing_delay], [meta]}
   * to each connected visitor (or the one given) that has no open conversation: mtype 20 with
   * trigger=true and a fresh conversation id. 409 when no such visitor is connected.
   */
  private Reply trigger(Map<String, Object> in) {
    ArrayList sent = new ArrayList();
    Hashtable msg = null;
    for (Session s : sessions.values()) {
      boolean open = false;
      for (Conversation c : conversations) {
        open |= String.valueOf(s.annonid).equals(c.annonid) && (c.status == 1 || c.status == 2);
      }
      if (open || s.closed || (in.get("annonid") != null && !in.get("annonid").equals(s.annonid)) || sent.contains(s.annonid)) {
        continue;
      }
      Conversation pending = new Conversation();
      pending.id = "cv" + seq.incrementAndGet();
      pending.chid = "trigger";
      Object given = in.get("meta") instanceof String ? parseOrNull((String) in.get("meta")) : in.get("meta");
      Hashtable meta = given instanceof Hashtable ? (Hashtable) given : new Hashtable();
      if (in.get("typing_delay") != null) {
        meta.put("typing_delay", Integer.parseInt(str(in, "typing_delay")));
      }
      msg = message(pending, str(in, "sender") != null ? str(in, "sender") : "bot",
          str(in, "dname") != null ? str(in, "dname") : "Bot", str(in, "text"), meta);
      msg.remove("chid");
      msg.put("trigger", true);
      msg.put("is_bot", true);
      send(s, 20, msg);
      sent.add(s.annonid);
    }
    if (sent.isEmpty()) {
      return error(409, 1409, "no connected visitor without an open conversation");
    }
    Hashtable out = table("sent_to", sent);
    out.put("message", msg);
    return new Reply(200, out);
  }

  /**
   * Starts the end-chat countdown of an attended conversation (seconds > 0), or stops it (0): the
   * visitor gets mtype 2 with endtimer/endtimerstart. Unless stopped or restarted, the
   * conversation ends when it runs out; a visitor message stops it.
   */
  private Reply endTimer(Conversation c, int seconds) {
    if (c.status != 2) {
      return error(400, 1409, "conversation is not attended");
    }
    long start = System.currentTimeMillis();
    c.details.put("end_timer_start", start);
    c.details.put("end_timer", seconds);
    Hashtable t = table("chid", c.chid);
    t.put("status", c.status);
    t.put("endtimerstart", start);
    t.put("endtimer", seconds);
    sendToVisitor(c.annonid, 2, t);
    if (seconds > 0) {
      pool.execute(() -> {
        try {
          Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
          return;
        }
        synchronized (this) {
          if (c.status == 2 && Long.valueOf(start).equals(c.details.get("end_timer_start")) && !Integer.valueOf(0).equals(c.details.get("end_timer"))) {
            setStatus(c, 4, null);
          }
        }
      });
    }
    return new Reply(200, conversationTable(c));
  }

  /** A conversation picked up (2, with its attender and the attender's id) or ended (4); the visitor gets mtype 2. */
  private void setStatus(Conversation c, int status, String attender) {
    c.status = status;
    Hashtable t = table("chid", c.chid);
    t.put("status", status);
    if (attender != null) {
      c.attender = attender;
      t.put("attender", attender);
      t.put("attender_id", c.attenderId);
    }
    sendToVisitor(c.annonid, 2, t);
  }

  // ---- articles and presence

  private Hashtable article(Hashtable a) {
    Hashtable out = new Hashtable();
    for (String k : new String[] {"id", "department_id", "title", "content", "created_time"}) {
      if (a.get(k) != null) {
        out.put(k, a.get(k));
      }
    }
    out.put("modified_time", a.get("created_time"));
    Hashtable cat = categories.get(a.get("category_id"));
    Hashtable category = table("id", cat.get("id"));
    category.put("name", cat.get("name"));
    out.put("category", category);
    Hashtable stats = table("viewed", a.get("viewed"));
    stats.put("liked", a.get("liked"));
    stats.put("disliked", a.get("disliked"));
    out.put("stats", stats);
    return out;
  }

  private synchronized Reply listArticles(Map<String, Object> in) {
    String cat = str(in, "category_id");
    if (cat != null && !categories.containsKey(cat)) {
      return error(400, 17001, "Invalid Category Id");
    }
    int limit = in.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(str(in, "limit"));
    ArrayList data = new ArrayList();
    for (Hashtable a : articles.values()) {
      if ((cat == null || cat.equals(a.get("category_id"))) && data.size() < limit) {
        data.add(article(a));
      }
    }
    Hashtable out = table("object", "list");
    out.put("data", data);
    return new Reply(200, out);
  }

  private synchronized Reply searchArticles(String query) {
    String q = query == null ? "" : query.toLowerCase();
    ArrayList found = new ArrayList();
    for (Hashtable a : articles.values()) {
      if (String.valueOf(a.get("title")).toLowerCase().contains(q) || String.valueOf(a.get("content")).toLowerCase().contains(q)) {
        found.add(article(a));
      }
    }
    found.add(0, table("res_count", found.size()));
    return new Reply(200, found);
  }

  private synchronized Reply vote(String id, String action) {
    Hashtable a = articles.get(id);
    if (a == null) {
      return error(404, 17002, "no such article");
    }
    String vote = action == null ? "" : action.toLowerCase();
    String counter = vote.equals("viewed") ? "viewed" : vote.startsWith("like") ? "liked" : vote.startsWith("dislike") ? "disliked" : null;
    int type = counter == null ? 2 : counter.equals("viewed") ? 1 : counter.equals("liked") ? 3 : 4;
    if (counter != null) {
      a.put(counter, (Integer) a.get(counter) + 1);
    }
    Hashtable out = table("type", list(type));
    out.put("id", Json.write(list(id)));
    return new Reply(200, out);
  }

  /** The shared rules plus the section of the theme ("light", "dark"); 404 for a theme the stylesheet lacks. */
  private Reply articleCss(String theme) {
    String[] parts = articleCss == null ? new String[0] : articleCss.split("/\\* theme: ");
    for (int i = 1; i < parts.length; i++) {
      if (parts[i].startsWith(theme + " */")) {
        String css = parts[0] + "/* theme: " + parts[i];
        return new Reply(200, css.getBytes(StandardCharsets.UTF_8), "text/css; charset=utf-8");
      }
    }
    return error(404, 404, "no stylesheet for theme " + theme);
  }

  private synchronized Reply presence() {
    ArrayList list = new ArrayList();
    for (Hashtable d : departments.values()) {
      Hashtable t = table("id", d.get("id"));
      t.put("status", d.get("status"));
      list.add(t);
    }
    return new Reply(200, table("data", table("departments", list)));
  }

  private Hashtable conversationTable(Conversation c) {
    Hashtable t = table("id", c.id);
    t.put("chat_id", c.chid);
    t.put("visitor_id", c.visitorId);
    t.put("department_id", c.deptId);
    t.put("status", c.status);
    if (c.attender != null) {
      t.put("attender", c.attender);
    }
    if (c.question != null) {
      t.put("question", c.question);
    }
    if (c.email != null) {
      t.put("email", c.email);
    }
    t.putAll(c.details);
    return t;
  }

  // ---- request parsing and small helpers

  /** Query parameters plus the body: JSON, url-encoded form or multipart (file part as "file"). */
  private static Map<String, Object> parameters(HttpExchange ex) throws IOException {
    Map<String, Object> in = new HashMap<>();
    decodeForm(ex.getRequestURI().getRawQuery(), in);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ex.getRequestBody().transferTo(buf);
    byte[] body = buf.toByteArray();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    if (body.length == 0) {
      return in;
    }
    String text = new String(body, StandardCharsets.UTF_8).trim();
    // The media type and "boundary=" are matched case-sensitively, though HTTP treats both names
    // as case-insensitive, and the boundary is all text after "boundary=", so a quoted boundary
    // such as boundary="x" keeps its quotes in the delimiter.
    if (type.startsWith("multipart/")) {
      multipart(body, type.substring(type.indexOf("boundary=") + 9), in);
    } else if (!text.startsWith("{")) {
      decodeForm(text, in);
    } else {
      Object json = parseOrNull(text);
      if (json instanceof Hashtable) {
        in.putAll((Hashtable) json);
      }
    }
    return in;
  }

  private static void decodeForm(String raw, Map<String, Object> in) {
    if (raw == null || raw.isEmpty()) {
      return;
    }
    // A name repeated in a query or form keeps only its last value, where url-encoded data may
    // carry several; values from the body also replace query values of the same name.
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      in.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  private static void multipart(byte[] body, String boundary, Map<String, Object> in) {
    String all = new String(body, StandardCharsets.ISO_8859_1);
    // The body is split on "--" plus the boundary wherever that text occurs, not only at a line
    // start as multipart requires; the preamble and the closing "--" piece have no blank line and
    // are skipped below.
    for (String part : all.split("--" + boundary)) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) {
        continue;
      }
      String head = part.substring(0, split);
      String value = part.substring(split + 4);
      if (value.endsWith("\r\n")) {
        value = value.substring(0, value.length() - 2);
      }
      String name = attribute(head, "name");
      String fileName = attribute(head, "filename");
      if (name == null) {
        continue;
      }
      if (fileName != null) {
        Hashtable f = table("name", new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        f.put("bytes", value.getBytes(StandardCharsets.ISO_8859_1));
        String lower = head.toLowerCase();
        int ct = lower.lastIndexOf("content-type:");
        f.put("type", ct < 0 ? "application/octet-stream" : head.substring(ct + 13).split("\r\n")[0].trim());
        in.put(name, f);
      } else {
        in.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      }
    }
  }

  private static String attribute(String head, String key) {
    String lower = head.toLowerCase();
    int at = -1;
    // Only a double-quoted value is found, so name=x as a bare token, which Content-Disposition
    // allows, gives null, and filename*= is never read, so a part carrying only filename*= is
    // stored as a text field.
    for (int i = lower.indexOf(key + "=\""); i >= 0; i = lower.indexOf(key + "=\"", i + 1)) {
      char before = i == 0 ? ' ' : lower.charAt(i - 1);
      if (before == ' ' || before == ';') {
        at = i;
        break;
      }
    }
    if (at < 0) {
      return null;
    }
    int start = at + key.length() + 2;
    return head.substring(start, head.indexOf('"', start));
  }

  private static Object parseOrNull(String text) {
    try {
      return Json.parse(text);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String str(Map<String, Object> in, String key) {
    Object v = in.get(key);
    return v == null ? null : String.valueOf(v);
  }

  private static Hashtable table(String key, Object value) {
    Hashtable t = new Hashtable();
    t.put(key, value);
    return t;
  }

  private static ArrayList list(Object item) {
    ArrayList l = new ArrayList();
    l.add(item);
    return l;
  }

  private static Reply error(int status, int code, String message) {
    Hashtable e = table("code", code);
    e.put("message", message);
    return new Reply(status, table("error", e));
  }
}
