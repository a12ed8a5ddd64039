package listeners;

/** Progress of a file upload. */
public interface DownloadProgressCallback {
  void onProgress(int progress, int total);
}
