/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

import java.util.Hashtable;

public class PexSubscribeMessage extends PexMessage {
  final PexCommand command;
  final Hashtable data;

  public PexSubscribeMessage(PexCommand command, Hashtable data) {
    this.command = command;
    this.data = data;
  }

  @Override
  public String toString() {
    return command + " " + data;
  }
}
