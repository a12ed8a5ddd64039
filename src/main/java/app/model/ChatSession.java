/*
 * Holds the state of one chat conversation: ids, attender, department, last message, draft,
 * feedback, queue and timer values. It is loaded from a database Cursor row by column name, or
 * built from ids, a time and a status and then filled in through setters. The retry values are set
 * together through setRetry and are never read from the cursor. All fields are Strings or
 * primitives, so the Serializable object can be passed whole.
 */
package app.model;

import android.database.Cursor;

import app.dialcode.ChatUtils;

import java.io.Serializable;

public class ChatSession implements Serializable {
	private String rowId, convId, chatId, visitorId, deptId, visitId, attenderId, rchatId, question;
	private String attenderEmail, attenderImgKey, attender, lastMsg, draft, feedback, deptName;
	private boolean isBotAttender, showFeedback, showContinueChat, showQueue;
	private int status, queuePosition;
	/**
	 * These three start at 0, which the cursor constructor overwrites and the id constructors
	 * keep.
	 */
	private int unreadCount = 0, timerEndTime = 0, rating = 0;
	private long time, lmTime, timerStartTime = 0, queueStartTime = 0, queueEndTime = 0,
			waitingTimerStartTime = 0;
	/**
	 * Queue details the server sends with a visit: seconds an operator takes per queued chat
	 * (stored), and the retry of a chat request that found no operator (not stored).
	 */
	private long averageResponseTime, retryStartTime;
	private int retryCount, retryInterval;

	/**
	 * Reads every column by name from the cursor's current row, so the caller must have moved the
	 * cursor onto a row first. Any exception is logged and swallowed. The object is still
	 * returned, and every field after the failing read keeps its default (null, 0 or false).
	 */
	public ChatSession(Cursor cursor) {
		try {
			this.rowId = cursor.getString(cursor.getColumnIndex("_id"));
			this.chatId = cursor.getString(cursor.getColumnIndex("CHATID"));
			this.visitorId = cursor.getString(cursor.getColumnIndex("VISITORID"));
			this.time = cursor.getLong(cursor.getColumnIndex("TIME"));
			this.attender = cursor.getString(cursor.getColumnIndex("ATTENDER"));
			this.question = cursor.getString(cursor.getColumnIndex("QUESTION"));
			this.attenderImgKey = cursor.getString(cursor.getColumnIndex("ATTENDER_IMGKEY"));
			this.lastMsg = cursor.getString(cursor.getColumnIndex("LASTMSG"));
			// Integer flags count as true only when the column holds 1; 0 or any other number
			// gives false.
			this.isBotAttender = cursor.getInt(cursor.getColumnIndex("ISBOTATTENDER")) == 1;
			this.visitId = cursor.getString(cursor.getColumnIndex("VISITID"));
			this.deptId = cursor.getString(cursor.getColumnIndex("DEPTID"));
			this.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
			this.attenderId = cursor.getString(cursor.getColumnIndex("ATTENDER_ID"));
			this.lmTime = cursor.getLong(cursor.getColumnIndex("LMTIME"));
			this.attenderEmail = cursor.getString(cursor.getColumnIndex("ATTENDER_EMAIL"));
			this.deptName = cursor.getString(cursor.getColumnIndex("DEPTNAME"));
			this.draft = cursor.getString(cursor.getColumnIndex("DRAFT"));
			this.showFeedback = cursor.getInt(cursor.getColumnIndex("SHOW_FEEDBACK")) == 1;
			this.showContinueChat = cursor.getInt(cursor.getColumnIndex("SHOW_CONTINUE_CHAT")) == 1;
			this.rchatId = cursor.getString(cursor.getColumnIndex("RCHATID"));
			this.unreadCount = cursor.getInt(cursor.getColumnIndex("UNREAD_COUNT"));
			this.timerStartTime = cursor.getLong(cursor.getColumnIndex("TIMER_START_TIME"));
			// The end time is read as an int, while the start time beside it is a long.
			this.timerEndTime = cursor.getInt(cursor.getColumnIndex("TIMER_END_TIME"));
			this.feedback = cursor.getString(cursor.getColumnIndex("FEEDBACK"));
			this.rating = cursor.getInt(cursor.getColumnIndex("RATING"));
			this.queuePosition = cursor.getInt(cursor.getColumnIndex("QUEUEPOSITION"));
			this.showQueue = cursor.getInt(cursor.getColumnIndex("SHOW_QUEUE"))==1;
			this.queueStartTime = cursor.getLong(cursor.getColumnIndex("QUEUE_START_TIME"));
			this.queueEndTime = cursor.getLong(cursor.getColumnIndex("QUEUE_END_TIME"));
			this.waitingTimerStartTime = cursor.getLong(cursor.getColumnIndex("WAITING_TIMER_START_TIME"));
            // These two are read last, so any earlier failing read leaves them null and 0.
            this.convId = cursor.getString(cursor.getColumnIndex("CONVID"));
            this.averageResponseTime = cursor.getLong(cursor.getColumnIndex("AVG_RESPONSE_TIME"));
		} catch (Exception e) {
            ChatUtils.logException(e);
		}
	}

    /**
     * Leaves every field other than these five at its default; attender, department and queue
     * values are filled in later through setters.
     */
    public ChatSession(String convId, String chatId, String visitorId, long time, int status) {
        this.convId = convId;
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.time = time;
        this.status = status;
    }

	/**
	 * Same as the constructor above, except convId stays null.
	 */
	public ChatSession(String chatId, String visitorId, long time, int status) {
		this.chatId = chatId;
		this.visitorId = visitorId;
		this.time = time;
		this.status = status;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public String getVisitId() {
		return visitId;
	}

	public String getVisitorId() {
		return visitorId;
	}

	public long getWaitingTimerStartTime() {
		return waitingTimerStartTime;
	}

	public boolean isBotAttender() {
		return isBotAttender;
	}

	public void setAttenderEmail(String attenderEmail) {
		this.attenderEmail = attenderEmail;
	}

	public void setAttenderImgKey(String attenderImgKey) {
		this.attenderImgKey = attenderImgKey;
	}

	public void setAttender(String attender) {
		this.attender = attender;
	}

	public void setAttenderId(String attenderId) {
		this.attenderId = attenderId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public void setBotAttender(boolean botAttender) {
		isBotAttender = botAttender;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public void setLmTime(long lmTime) {
		this.lmTime = lmTime;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * Positive values below 30 are raised by 30. For example, 12 becomes 42 and 29 becomes 59,
	 * while 0, negative values and values of 30 or more are stored unchanged. The cursor
	 * constructor writes the field directly and skips this step.
	 */
	public void setQueueEndTime(long queueEndTime) {
		if(queueEndTime > 0 && queueEndTime < 30) {
			queueEndTime += 30;
		}
		this.queueEndTime = queueEndTime;
	}

	public void setQueuePosition(int queuePosition) {
		this.queuePosition = queuePosition;
	}

	public void setQueueStartTime(long queueStartTime) {
		this.queueStartTime = queueStartTime;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setRchatId(String rchatId) {
		this.rchatId = rchatId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTimerEndTime(int timerEndTime) {
		this.timerEndTime = timerEndTime;
	}

	public boolean isShowContinueChat() {
		return showContinueChat;
	}

	public void setTimerStartTime(long timerStartTime) {
		this.timerStartTime = timerStartTime;
	}

	public boolean isShowFeedback() {
		return showFeedback;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public boolean isShowQueue() {
		return showQueue;
	}

	public void setVisitId(String visitId) {
		this.visitId = visitId;
	}

	public String getAttenderEmail() {
		return attenderEmail;
	}

	public void setVisitorId(String visitorId) {
		this.visitorId = visitorId;
	}

	public String getAttenderImgKey() {
		return attenderImgKey;
	}

	public void setWaitingTimerStartTime(long waitingTimerStartTime) {
		this.waitingTimerStartTime = waitingTimerStartTime;
	}

	public String getAttender() {
		return attender;
	}

	public void setShowContinueChat(boolean showContinueChat) {
		this.showContinueChat = showContinueChat;
	}

	public String getAttenderId() {
		return attenderId;
	}

	public void setShowFeedback(boolean showFeedback) {
		this.showFeedback = showFeedback;
	}

	public String getChatId() {
		return chatId;
	}

	public void setShowQueue(boolean showQueue) {
		this.showQueue = showQueue;
	}

	public String getConvId() {
		return convId;
	}

	public String getDeptId() {
		return deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public String getDraft() {
		return draft;
	}

	public String getFeedback() {
		return feedback;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public long getLmTime() {
		return lmTime;
	}

	public String getRowId() {
		return rowId;
	}

	public String getQuestion() {
		return question;
	}

	public long getQueueEndTime() {
		return queueEndTime;
	}

	public int getQueuePosition() {
		return queuePosition;
	}

	public long getQueueStartTime() {
		return queueStartTime;
	}

	public int getRating() {
		return rating;
	}

	public String getRchatId() {
		return rchatId;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public int getTimerEndTime() {
		return timerEndTime;
	}

	public long getTimerStartTime() {
		return timerStartTime;
	}

	public long getAverageResponseTime() {
		return averageResponseTime;
	}

	public void setAverageResponseTime(long averageResponseTime) {
		this.averageResponseTime = averageResponseTime;
	}

	/**
	 * Only a positive retryCount counts as a retry. A session loaded from a cursor therefore
	 * reports none until setRetry is called, and setRetry(0, ...) clears it.
	 */
	public boolean hasRetry() {
		return retryCount > 0;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public long getRetryStartTime() {
		return retryStartTime;
	}

	/**
	 * All three retry values are replaced in one call, so the interval and start time always
	 * belong to the current count.
	 */
	public void setRetry(int count, int interval, long startTime) {
		this.retryCount = count;
		this.retryInterval = interval;
		this.retryStartTime = startTime;
	}
}
