/*
 * Uploads one file as a chat message by POSTing a multipart/form-data body to the conversation's
 * messages endpoint on its own thread. run marks the stored message ONPROGRESS and computes the
 * exact body size with totalBodyLength. It then streams the text fields and the file through
 * writeFormFields and records the outcome: SENT on a 204 reply unless the row is already
 * DELIVERED, and FAILURE on any other status or exception. The length helpers mirror the writers
 * part by part, so any change to a header line, field or its bytes must be made in both.
 * UploadManager is shared state: copyFileBody aborts once the path leaves its upload list,
 * progress goes to the callback stored for the path, and run removes the path in its finally
 * block.
 */
package app.dialcode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.CharBuffer;

import javax.net.ssl.HttpsURLConnection;

import app.chat.ChatSdk;
import app.model.ChatSession;
import app.model.MessageDetails;
import app.model.StoredMessage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import config.ServerConfig;
import app.common.AppUtils;

class FileMessageSender extends Thread {
    /**
     * When true, an extra "filetype" part with the value "applogs" is sent and is counted by
     * totalBodyLength.
     */
    private boolean appLog = false;
    private MessageDetails attachment;
    /**
     * One value per instance, used in the Content-Type header and in every delimiter line of the
     * body.
     */
    private String boundary;
    private CharBuffer headerBuffer;
    private FileInputStream fileStream;
    private String filePath;
    /**
     * Set in run before any length is computed; fileHeaderLength and writeFilePart both put it
     * into the file part's Content-Type line.
     */
    private String mimeType;
    private StoredMessage message;
    private ChatSession conversation;
    private final String userAgent = "LiveDesk/1.1(" + AppUtils.getDeviceInfo().trim() + ";" + AppUtils.getAppInfo().trim() + ")";
    private Socket socket = null;
    private InputStream responseStream = null;

    private OutputStream requestStream = null;

    public FileMessageSender(String filePath, StoredMessage message, boolean appLog, ChatSession conversation, boolean resume) {
        this.boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
        this.headerBuffer = CharBuffer.allocate(1024);
        this.fileStream = null;
        this.filePath = filePath;
        this.message = message;
        this.appLog = appLog;
        this.conversation = conversation;
        this.attachment = message.getMeta();
    }

    /**
     * The file part goes last because copyFileBody ends the body with the closing boundary. sid
     * and filetype come in the opposite order in totalBodyLength, which leaves the sum unchanged.
     */
    private void writeFormFields() throws Exception {
        writeFormField("client_message_id", this.message.getMsgId(), this.requestStream, this.boundary);

        writeFormField("session_id", ChatUtils.getSessionId(), this.requestStream, this.boundary);
        writeFormField("sender", this.message.getSender(), this.requestStream, this.boundary);
        writeFormField("chid", this.message.getChatId(), this.requestStream, this.boundary);
        writeFormField("mod", "att", this.requestStream, this.boundary);
        writeFormField("msgid", this.message.getMsgId(), this.requestStream, this.boundary);

        writeFormField("sid", ChatUtils.getSessionId(), this.requestStream, this.boundary);
        if (this.appLog) {
            writeFormField("filetype", "applogs", this.requestStream, this.boundary);
        }

        writeFormField("visitorid", ChatUtils.getVisitorId(this.message.getChatId()), this.requestStream, this.boundary);
        writeFormField("dname", this.message.getDname(), this.requestStream, this.boundary);
        File file = new File(this.filePath);
        // Kept in a field so closeQuietly closes it even when the upload fails midway.
        this.fileStream = new FileInputStream(file);
        // Spaces in the file name become underscores, exactly as totalBodyLength measures it.
        writeFilePart((int) file.length(), this.attachment.getFileName().replace(' ', '_'), this.fileStream, this.requestStream, this.boundary, this.mimeType);
    }

    /**
     * Appends one "name: value\r\n" line to the 1024-char headerBuffer; CharBuffer.put throws
     * BufferOverflowException past that capacity.
     */
    private void appendHeader(String header, String value) {
        this.headerBuffer.put(header);
        this.headerBuffer.put(": ");
        this.headerBuffer.put(value);
        this.headerBuffer.put("\r\n");
    }

    /**
     * Each stream field is set to null after closing, so a second call skips it. Exceptions are
     * logged, not thrown.
     */
    private void closeQuietly() {
        try {
            if (this.responseStream != null) {
                this.responseStream.close();
                this.responseStream = null;
            }
            if (this.fileStream != null) {
                this.fileStream.close();
                this.fileStream = null;
            }
            if (this.requestStream != null) {
                this.requestStream.close();
                this.requestStream = null;
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    // Streams the file and reports progress in twentieths of the file length.
    private void copyFileBody(int fileLength, FileInputStream fileInputStream, OutputStream outputStream)
            throws Exception {
        byte[] buffer = new byte[4096];
        int chunk = 1;
        int bytesWritten = 0;
        int progressSent = 0;
        while (true) {
            int bytesRead = fileInputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            } else if (UploadManager.getInstance().isUploading(this.filePath)) {
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                bytesWritten += bytesRead;
                // A post is made only when chunk has moved past 1, none has been made for this
                // chunk, and bytesWritten is at or below fileLength*chunk/20. With 4096-byte reads
                // of a 100000-byte file (5000 bytes per step), chunk reaches 5 at 20480 bytes, and
                // the read ending at 24576 posts onProgress(5, 20).
                if (!(chunk == 1 || bytesWritten > (fileLength * chunk) / 20 || progressSent != 0)) {
                    final int currentChunk = chunk;
                    if (UploadManager.getInstance().getCallback(filePath) != null) {
                        // The callback is looked up again on the handler because it may be gone by
                        // the time the posted task runs.
                        ChatSdk.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (UploadManager.getInstance().getCallback(filePath) != null) {
                                        UploadManager.getInstance().getCallback(filePath).onProgress(currentChunk, 20);
                                    }
                                } catch (Exception e1) {
                                    ChatUtils.logException(e1);
                                    // A throwing callback marks the message FAILURE, but the
                                    // upload on this thread continues.
                                    updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.FAILURE);
                                }
                            }
                        });
                    }
                    progressSent = 1;
                    // Skipping the advance below means chunk moves on only at a later read, which
                    // then clears progressSent.
                    continue;
                }
                if (bytesWritten >= (fileLength * chunk) / 20) {
                    chunk++;
                    progressSent = 0;
                }
            } else {
                throw new Exception("upload cancelled");
            }
        }
        // fileHeaderLength counts this closing CRLF and the final boundary as part of the file
        // part.
        outputStream.write("\r\n".getBytes());
        outputStream.write(new StringBuilder("--").append(this.boundary).append("--").toString().getBytes());
        outputStream.flush();
    }

    /**
     * The disposition is measured in UTF-8 bytes because writeFilePart encodes that line as UTF-8
     * and the file name may hold non-ASCII characters. The other lines are counted in chars.
     */
    private int fileHeaderLength(String fileName, String boundary, String mimeType) {
        int sum = 0;
        String boundaryLine = "--" + boundary + "\r\n";
        sum += boundaryLine.length();

        String disposition = "content-disposition:form-data;name=\"file\";filename=\""+fileName+"\"\r\n";

        try {
            sum += disposition.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            ChatUtils.logException(e);
        }

        sum += ("Content-Type:"+mimeType+"\r\n").length();

        sum += "Content-Transfer-Encoding: binary\r\n".length();
        sum += "\r\n".length();

        sum += "\r\n".length();
        sum += ("--"+boundary+"--").length();
        return sum;
    }

    /**
     * Counts one text part in the layout writeFormField writes, the value in the bytes it writes.
     */
    private int formFieldLength(String name, String value, String boundary) {
        int result = 0;
        String boundaryLine = "--" + boundary + "\r\n";
        result += boundaryLine.length();
        String disposition = "content-disposition:form-data; name=\"" + name + "\"\r\n";
        result += disposition.length();
        result += ("Content-Type:text/plain;charset=UTF-8\r\n").length();
        result += ("Content-Transfer-Encoding: 8bit\r\n").length();
        result += ("\r\n").length();
        result += value.getBytes().length;
        result+="\r\n".length();
        // With a 19-character boundary, name "mod" and value "att" give 23 + 43 + 39 + 33 + 2 + 3
        // + 2 = 145 bytes.
        return result;
    }

    /**
     * Covers every form field plus the file part's framing, and run adds the file length. A field
     * added to writeFormFields must be added here too, or the declared length will not match the
     * bytes sent.
     */
    private int totalBodyLength() {
        int sum = 0;
        sum += formFieldLength("client_message_id", message.getMsgId(), boundary);
        sum += formFieldLength("session_id", ChatUtils.getSessionId(), boundary);
        sum += formFieldLength("sender", message.getSender(), boundary);
        sum += formFieldLength("chid", message.getChatId(), boundary);
        sum += formFieldLength("mod", "att", boundary);
        sum += formFieldLength("msgid", message.getMsgId(), boundary);
        if (appLog) {
            sum += formFieldLength("filetype", "applogs" ,boundary);
        }
        sum += formFieldLength("sid", ChatUtils.getSessionId(), boundary);
        sum += formFieldLength("visitorid", ChatUtils.getVisitorId(message.getChatId()), boundary);
        sum += formFieldLength("dname", message.getDname(), boundary);

        sum += fileHeaderLength(attachment.getFileName().replace(' ', '_'), boundary, mimeType);
        return sum;
    }

    /**
     * Sets STATUS on the row whose MSGID matches, then broadcasts refreshchat for the
     * conversation's chat id. It runs on the upload thread and, from the progress callback's
     * catch, on the handler's thread.
     */
    private void updateMessageStatus(String msgId, ChatContract.MessageStatus newStatus) {
        ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("STATUS", newStatus.getValue());
        contentResolver.update(ChatContract.MessagesTable.CONTENT_URI, contentValues, "MSGID=?", new String[]{msgId});

        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", conversation.getChatId());
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    private void writeFilePart(int lengthAvailable, String fileName, FileInputStream fileInputStream, OutputStream outputStream, String boundary, String mimeType) throws Exception {
        outputStream.write(("--" + boundary + "\r\n").getBytes());
        outputStream.write(("content-disposition:form-data;name=\"file\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
        outputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
        outputStream.write(("Content-Type:"+mimeType+"\r\n").getBytes());
        outputStream.write("\r\n".getBytes());
        copyFileBody(lengthAvailable, fileInputStream, outputStream);
    }

    /**
     * The value is encoded with the platform default charset, the same call formFieldLength uses
     * to count it.
     */
    private void writeFormField(String name, String message, OutputStream outputStream, String boundary) throws IOException {
        outputStream.write(("--" + boundary + "\r\n").getBytes());
        outputStream.write(("content-disposition:form-data; name=\"" + name + "\"\r\n").getBytes());
        outputStream.write(("Content-Type:text/plain;charset=UTF-8\r\n").getBytes());
        outputStream.write(("Content-Transfer-Encoding: 8bit\r\n").getBytes());
        outputStream.write("\r\n".getBytes());
        outputStream.write(message.getBytes());
        outputStream.write("\r\n".getBytes());
        outputStream.flush();
    }

    @Override
    public void run() {
        try {
            // For screen name "s" and conversation "c1", the path is
            // "/visitor/v2/s/conversations/c1/messages".
            String urlFormat = "%1$s/visitor/v2/%2$s/conversations/%3$s/messages";
            String url = String.format(urlFormat, ServerConfig.getServerUrl(), ChatUtils.getScreenName(), conversation.getConvId());

            ChatUtils.log("Conversation SendMessage | API call");

            URL postURL = new URL(url);
            HttpURLConnection postConnection = (HttpURLConnection) postURL.openConnection();

            postConnection.setRequestProperty("X-SIQ-Channel","android");
            postConnection.setRequestProperty("X-Pex-Agent",AppUtils.getPexAgent());
            postConnection.setRequestProperty("X-Mobilisten-Version-Name",ChatUtils.getVersionName());
            postConnection.setRequestProperty("X-Mobilisten-Platform",ChatUtils.getPlatform());
            // Taken from the same field as the body's delimiter lines, so the header and the body
            // agree.
            postConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            postConnection.setRequestProperty("user-agent", userAgent);
            postConnection.setRequestProperty("Host", ServerConfig.getHost());
            postConnection.setRequestProperty("Connection", "keep-alive");
            postConnection.setRequestProperty("Origin",ServerConfig.getServerUrl());


            // The row shows as in progress before any byte is sent.
            updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.ONPROGRESS);

            File file = new File(filePath);
            // Must come before totalBodyLength, which counts the Content-Type line. For a name
            // with no known type, getContentTypeFor returns null, and both the counter and the
            // writer then use the text "null".
            mimeType = HttpsURLConnection.getFileNameMap().getContentTypeFor(file.getName());
            appendHeader("Content-Length", String.valueOf((int) (file.length() + totalBodyLength())));
            // The body goes out as it is written, so progress follows the upload.
            postConnection.setFixedLengthStreamingMode(file.length() + totalBodyLength());

            postConnection.setRequestMethod("POST");
            postConnection.setDoOutput(true);
            // getOutputStream connects, so the headers and the streaming mode must be set before
            // this call.
            this.requestStream = postConnection.getOutputStream();
            writeFormFields();
            int responseCode = postConnection.getResponseCode();

            ChatUtils.log("Conversation SendMessage | status code: " + responseCode);

            String result = "";
            // Only 204 No Content counts as success, and any reply body is still read and logged.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                InputStream is = postConnection.getInputStream();
                this.responseStream = is;
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
                StoredMessage storedMessage = ChatUtils.getMessage(message.getMsgId());
                // A row already marked DELIVERED keeps that status. Otherwise the message object
                // is set SENT, saved through ChatDatabase, and the chat is refreshed.
                if (storedMessage.getStatus() != ChatContract.MessageStatus.DELIVERED.getValue()) {
                    message.setStatus(ChatContract.MessageStatus.SENT.getValue());
                    ChatDatabase.INSTANCE.updateMessage(ChatSdk.getInstance().getContext().getContentResolver(), message);
                    Intent intent = new Intent("receivelivechat");
                    intent.putExtra("message", "refreshchat");
                    intent.putExtra("chid", message.getChatId());
                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                }
            } else {
                // FAILURE is recorded before the error stream is read, so the row is marked even
                // if that read throws.
                updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.FAILURE);
                InputStream es = postConnection.getErrorStream();
                this.responseStream = es;
                BufferedReader br = new BufferedReader(new InputStreamReader(es));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
            }
            ChatUtils.log("Conversation SendMessage | response: " + result);
        } catch (Exception e) {
            // Any exception, including a cancelled upload, marks the message FAILURE without
            // logging it.
            updateMessageStatus(message.getMsgId(), ChatContract.MessageStatus.FAILURE);
        } finally {
            // Removing the path lets UploadManager start a new upload of the same file.
            UploadManager.getInstance().removeUpload(filePath);
            closeQuietly();
        }
    }
}
