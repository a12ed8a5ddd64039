/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

import java.util.Hashtable;

public interface PexEventListener {
  void onConnect();

  void onReconnect();

  void onMessage(Hashtable data);

  void onDisconnect();
}
