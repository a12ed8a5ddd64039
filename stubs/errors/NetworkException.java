/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package errors;

public class NetworkException extends RuntimeException {
  public NetworkException(String message) {
    super(message);
  }
}
