/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package params;

import java.util.Hashtable;

public class PexConnectParams {
  private final Hashtable<String, String> fields = new Hashtable<>();

  public PexConnectParams(String accessKey) {
    put("accesskey", accessKey);
  }

  public void setBundleId(String bundleId) {
    put("bundleid", bundleId);
  }

  public void setClientInfo(Object clientInfo) {
    put("clientinfo", clientInfo == null ? null : String.valueOf(clientInfo));
  }

  public void setAnnonId(String annonId) {
    put("annonid", annonId);
  }

  public void setVisitorName(String visitorName) {
    put("visitorname", visitorName);
  }

  /** The fields sent with the connect request. */
  public Hashtable<String, String> getFields() {
    return fields;
  }

  private void put(String key, String value) {
    if (value != null) {
      fields.put(key, value);
    }
  }
}
