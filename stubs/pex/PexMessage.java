/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

public abstract class PexMessage {
  private PexCallback callback;

  public void setCallback(PexCallback callback) {
    this.callback = callback;
  }

  public PexCallback getCallback() {
    return callback;
  }
}
