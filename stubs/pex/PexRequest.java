/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

import api.RequestType;

import java.util.HashMap;
import java.util.Hashtable;

public class PexRequest extends PexMessage {
  final RequestType type;
  final String url;
  final Hashtable data;
  final HashMap<String, String> headers = new HashMap<>();
  String method = "POST";

  public PexRequest(RequestType type, String url, Hashtable data) {
    this.type = type;
    this.url = url;
    this.data = data;
  }

  public void addHeader(String name, String value) {
    if (value != null) {
      headers.put(name, value);
    }
  }

  public void setMethod(String method) {
    this.method = method;
  }

  @Override
  public String toString() {
    return method + " " + url + " " + data;
  }
}
