package listeners;

/** Progress of a file download. */
public interface DownloadCallback {
  void onStart();

  void onProgress(int downloaded, int total);

  void onSuccess();

  void onFailure();
}
