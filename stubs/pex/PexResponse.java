/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

public class PexResponse {
  private final Object data;

  public PexResponse(Object data) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }

  @Override
  public String toString() {
    return String.valueOf(data);
  }
}
