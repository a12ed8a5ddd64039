package config;

import android.net.Uri;

import app.chat.ChatSdk;
import app.dialcode.ChatUtils;

/**
 * Addresses of the chat server, all built from the one server setting the host passed to
 * ChatSdk.init (scheme and host, e.g. "http://127.0.0.1:8080").
 */
public class ServerConfig {

  /** The server's base address, without a trailing slash. */
  public static String getServerUrl() {
    String url = ChatSdk.getInstance().getServerUrl();
    if (url == null) {
      return null;
    }
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  /** Host (and port) of the server, for the Host header. */
  public static String getHost() {
    Uri uri = Uri.parse(getServerUrl());
    return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
  }

  /** Article search of the portal for {@code query}. */
  public static String getArticleSearchUrl(String query) {
    return getServerUrl() + "/visitor/v2/" + ChatUtils.getScreenName() + "/articles/search?app_id="
        + Uri.encode(String.valueOf(ChatUtils.getAppId())) + "&query=" + Uri.encode(query);
  }

  /** Avatar image of an operator or bot by its id. */
  public static String getAvatarUrl(String userId) {
    return getServerUrl() + "/visitor/v2/" + ChatUtils.getScreenName() + "/avatar/" + Uri.encode(String.valueOf(userId));
  }
}
