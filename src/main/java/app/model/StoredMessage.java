/*
 * Represents one chat message row, read from a database Cursor or built through
 * StoredMessageBuilder. Three columns hold JSON text: the responded value, the MessageDetails data
 * and the ChatMessage2 data. Each is parsed when the row is read. The two has... checks look into
 * that parsed ChatMessage2 data to decide whether the message carries a rating request or input
 * card options.
 */
package app.model;

import android.database.Cursor;
import android.text.TextUtils;

import app.dialcode.ChatUtils;
import json.JsonParser;

import java.util.Hashtable;

public class StoredMessage {
	/**
	 * Stays -1 for messages made with the field constructor, so only cursor-loaded messages hold a
	 * real row id.
	 */
	private int rowId = -1;
	private String chatId, convId, sender, dname, msgId, text;
	private long sendTime, createTime;
	private int type, status;
	private boolean isBot;
	private Hashtable respondedValue;
	private MessageDetails meta;
	private ChatMessage2 msgMeta;

	public StoredMessage(Cursor cursor) {
		// The plain column reads are not inside a try, so an exception here reaches the caller.
		this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		this.chatId = cursor.getString(cursor.getColumnIndex("CHATID"));
        this.convId = cursor.getString(cursor.getColumnIndex("CONVID"));
		this.sender = cursor.getString(cursor.getColumnIndex("SENDER"));
		this.dname = cursor.getString(cursor.getColumnIndex("DNAME"));
		this.msgId = cursor.getString(cursor.getColumnIndex("MSGID"));
		this.sendTime = cursor.getLong(cursor.getColumnIndex("STIME"));
		this.createTime = cursor.getLong(cursor.getColumnIndex("CTIME"));
		this.type = cursor.getInt(cursor.getColumnIndex("TYPE"));
		this.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
		this.text = cursor.getString(cursor.getColumnIndex("TEXT"));
		this.isBot = cursor.getInt(cursor.getColumnIndex("IS_BOT")) == 1;

		// Each JSON column is parsed in its own try. A bad value logs the error and leaves only
		// that one field null, and null or empty text is skipped without parsing.
		String respondedValueStr = cursor.getString(cursor.getColumnIndex("RESPONDED_VALUE"));
		try {
			if (!TextUtils.isEmpty(respondedValueStr)) {
				this.respondedValue = (Hashtable) JsonParser.parse(respondedValueStr);
			}
		} catch(Exception e) {
            ChatUtils.logException(e);
		}

		String metaStr = cursor.getString(cursor.getColumnIndex("META"));
		try {
			if(!TextUtils.isEmpty(metaStr)) {
				Hashtable metaTable = (Hashtable) JsonParser.parse(metaStr);
				if(metaTable != null) {
					this.meta = new MessageDetails(metaTable);
				}
			}
		} catch(Exception e) {
            ChatUtils.logException(e);
		}
		
		String msgMetaStr = cursor.getString(cursor.getColumnIndex("MSGMETA"));
		try {
			if(!TextUtils.isEmpty(msgMetaStr)) {
				Hashtable msgMetaTable = (Hashtable) JsonParser.parse(msgMetaStr);
				if(msgMetaTable != null) {
					this.msgMeta = new ChatMessage2(msgMetaTable);
				}
			}
		} catch(Exception e) {
            ChatUtils.logException(e);
		}
	}

    public StoredMessage(String convId, String chatId, String sender, String dname, String msgId,
                         long sendTime, long createTime, int type, String text, int status,
                         boolean isBot, Hashtable respondedValue, MessageDetails meta, ChatMessage2 msgMeta) {

        this.convId = convId;
        this.chatId = chatId;
        this.sender = sender;
        this.dname = dname;
        this.msgId = msgId;
        this.sendTime = sendTime;
        this.createTime = createTime;
        this.type = type;
        this.text = text;
        this.status = status;
        this.isBot = isBot;
        this.respondedValue = respondedValue;
        this.meta = meta;
        this.msgMeta = msgMeta;
    }

	public MessageDetails getMeta() {
		return meta;
	}

	public String getChatId() {
		return chatId;
	}

    public String getConvId() {
        return convId;
    }

	public long getCreateTime() {
		return createTime;
	}

	public String getDname() {
		return dname;
	}

	public int getRowId() {
		return rowId;
	}

	public ChatMessage2 getMsgMeta() {
		return msgMeta;
	}

	public String getMsgId() {
		return msgId;
	}

	public int getType() {
		return type;
	}

	public Hashtable getRespondedValue() {
		return respondedValue;
	}

	public String getSender() {
		return sender;
	}

	public int getStatus() {
		return status;
	}

	public long getSendTime() {
		return sendTime;
	}

	public String getText() {
		return text;
	}

	public boolean isBot() {
		return isBot;
	}

	/**
	 * True only when msgMeta exists, isFormMsg holds and suggestions are present.
	 */
	public boolean hasRatingRequest() {
		ChatMessage2 msgMeta = getMsgMeta();
		if(msgMeta != null && msgMeta.isFormMsg() && msgMeta.getSuggestions() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only bot messages qualify, and only when their input card has an options list.
	 */
	public boolean hasInputCard() {
		if(isBot()) {
			ChatMessage2 msgMeta = getMsgMeta();
			if(msgMeta != null && msgMeta.getInputCard() != null && msgMeta.getInputCard().getOptions() != null) {
				return true;
			}
		}
		return false;
	}

	public void setMeta(MessageDetails meta) {
		this.meta = meta;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setMsgMeta(ChatMessage2 msgMeta) {
		this.msgMeta = msgMeta;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRespondedValue(Hashtable respondedValue) {
		this.respondedValue = respondedValue;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
