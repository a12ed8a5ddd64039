/*
 * Stand-in for the push-connection client library, which cannot be had. Only the members the app
 * calls; it talks plain HTTP (long poll) to the local stand-in server in stubs/localserver.
 */
package pex;

public interface PexCallback {
  void onSuccess(PexResponse response, boolean isInstant);

  void onTimeout(PexMessage message);

  void onNext(PexResponse response);

  void onNotSent(PexMessage message);

  void onComplete(PexResponse response);

  void onFailure(PexFailure failure);
}
