/*
 * Collects the fields of a new StoredMessage. The conversation, chat, type, sender, times and
 * status are passed to the constructor, and the rest are added by chained with... calls. build
 * then hands everything to StoredMessage's field constructor.
 */
package app.model;

import java.util.Hashtable;

public class StoredMessageBuilder {
	private String convId, chatId, sender, dname, msgId, text;
	private long sendTime, createTime;
	private int type, status;
	private boolean isBot;
	private Hashtable respondedValue;
	private MessageDetails meta;
	private ChatMessage2 msgMeta;

	public StoredMessageBuilder(String convId, String chatId, int type, String sender,
                                long sendTime, long createTime, int status) {
        this.convId = convId;
		this.chatId = chatId;
		this.type = type;
		this.sender = sender;
		this.sendTime = sendTime;
		this.createTime = createTime;
		this.status = status;
	}

	/**
	 * Values are reordered into StoredMessage's parameter order, where neighbouring Strings and
	 * longs could be swapped without a type error. Unset optional values arrive as null or false,
	 * and each call makes a new message that shares the same table and meta objects.
	 */
	public StoredMessage build() {
		return new StoredMessage(convId, chatId, sender, dname, msgId, sendTime, createTime, type,
                text, status, isBot, respondedValue, meta, msgMeta);
	}

	public StoredMessageBuilder withDname(String dname) {
		this.dname = dname;
		return this;
	}

	public StoredMessageBuilder withBot(boolean isBot) {
		this.isBot = isBot;
		return this;
	}

	public StoredMessageBuilder withMsgMeta(ChatMessage2 msgMeta) {
		this.msgMeta = msgMeta;
		return this;
	}

	public StoredMessageBuilder withMsgId(String msgId) {
		this.msgId = msgId;
		return this;
	}

	public StoredMessageBuilder withRespondedValue(Hashtable respondedValue) {
		this.respondedValue = respondedValue;
		return this;
	}

	public StoredMessageBuilder withText(String text) {
		this.text = text;
		return this;
	}

	public StoredMessageBuilder withMeta(MessageDetails meta) {
		this.meta = meta;
		return this;
	}
}
