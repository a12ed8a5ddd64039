/*
 * Keeps a process-wide registry of in-flight file uploads, keyed by local file path. startUpload
 * and startAppLogUpload add a path and start one FileMessageSender for it, ignoring a path already
 * listed. The sender polls isUploading while streaming and calls removeUpload when it ends, so a
 * removeUpload from elsewhere also cancels a running upload. Progress callbacks are stored per
 * path and looked up by the sender.
 */
package app.dialcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import app.model.ChatSession;
import app.model.StoredMessage;
import listeners.DownloadProgressCallback;

public class UploadManager {
    private static UploadManager instance = null;
    private Map<String, DownloadProgressCallback> callbacks = Collections.synchronizedMap(new WeakHashMap<>());
    private ArrayList<String> uploadingPaths = new ArrayList<>();

    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Returns null for a path with no stored callback.
     */
    DownloadProgressCallback getCallback(String filePath) {
        if (this.callbacks.containsKey(filePath)) {
            return this.callbacks.get(filePath);
        }
        return null;
    }

    public synchronized boolean isUploading(String filePath) {
        return this.uploadingPaths.contains(filePath);
    }

    public synchronized void removeUpload(String filePath) {
        this.uploadingPaths.remove(filePath);
    }

    /**
     * A callback is stored only while the path is uploading, so one registered before startUpload
     * is dropped. It replaces any earlier callback for that path.
     */
    public void setCallback(StoredMessage storedMessage, String filePath, DownloadProgressCallback downloadProgressCallback) {
        if (isUploading(filePath)) {
            this.callbacks.put(filePath, downloadProgressCallback);
        }
    }

    /**
     * The manager's lock is held across the check and the add, so two calls for the same path
     * start only one sender. The nested isUploading call takes the same lock again, which Java
     * allows.
     */
    public synchronized void startUpload(ChatSession chatSession, String filePath, StoredMessage storedMessage, boolean appLog) {
        if (!isUploading(filePath)) {
            this.uploadingPaths.add(filePath);
            new FileMessageSender(filePath, storedMessage, appLog, chatSession, false).start();
        }
    }

    /**
     * Behaves like startUpload except that the sender's last constructor argument is true.
     */
    public synchronized void startAppLogUpload(ChatSession chatSession, String filePath, StoredMessage storedMessage, boolean appLog) {
        if (!isUploading(filePath)) {
            this.uploadingPaths.add(filePath);
            new FileMessageSender(filePath, storedMessage, appLog, chatSession, true).start();
        }
    }
}
