package app.chat2;

import java.util.Hashtable;

import api.RequestType;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.livechat.net.PexConnection;
import pex.PexRequest;

/**
 * Tells the server what the visitor is typing in a chat, so the operator sees the draft. An empty
 * draft means the visitor stopped typing. Sent over the push connection only while it is
 * connected; a notice that cannot go out is dropped, since the next one replaces it.
 */
public class TypingNotifier {
  private final String visitorId;
  private final String text;
  private final String uvid;
  private final String chatId;

  public TypingNotifier(String visitorId, String text, String uvid, String chatId) {
    this.visitorId = visitorId;
    this.text = text;
    this.uvid = uvid;
    this.chatId = chatId;
  }

  public void send() {
    if (chatId == null || PexConnection.getState() != PexConnection.ConnectionState.CONNECTED) {
      return;
    }
    Hashtable<String, String> data = new Hashtable<>();
    data.put("chid", chatId);
    if (visitorId != null) {
      data.put("visitorid", visitorId);
    }
    if (uvid != null) {
      data.put("uvid", uvid);
    }
    String draft = text == null ? "" : text;
    data.put("msg", draft);
    data.put("typing", String.valueOf(draft.length() > 0));
    PexRequest request = new PexRequest(RequestType.API, ChatUtils.getServerUrl() + "/visitortyping.wms", data);
    request.addHeader("X-Pex-Agent", AppUtils.getPexAgent());
    request.setMethod("POST");
    PexConnection.send(request);
  }
}
