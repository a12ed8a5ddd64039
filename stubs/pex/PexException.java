/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

public class PexException extends RuntimeException {
  public PexException(String message) {
    super(message);
  }
}
