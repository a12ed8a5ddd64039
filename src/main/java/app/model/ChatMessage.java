/*
 * Holds one chat message read from a Hashtable with the keys "msg", "dname" and an optional
 * "meta". The "meta" value is parsed into MessageMeta. toHashtable rebuilds the table from the
 * same keys, and toString renders that table as JSON through JsonParser.
 */
package app.model;

import java.util.Hashtable;

public class ChatMessage {
	private String text, dname;
	private MessageMeta msgMeta;
	private boolean pending = false;

	public ChatMessage(Hashtable values) {
		this.text = (String) values.get("msg");
		this.dname = (String) values.get("dname");

		// A MessageMeta is built only when the key exists, so messages without "meta" return null
		// from getMessageMeta.
		if(values.containsKey("meta")) {
			this.msgMeta = new MessageMeta((Hashtable) values.get("meta"));
		}
	}

	public String getDisplayName() {
		return dname;
	}

	public MessageMeta getMessageMeta() {
		return msgMeta;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Null fields are left out, so a table read by the constructor and written back keeps its
	 * absent keys absent.
	 */
	public Hashtable toHashtable() {
		Hashtable hashtable = new Hashtable();

		if (this.text != null) {
			hashtable.put("msg", this.text);
		}
		if (this.dname != null) {
			hashtable.put("dname", this.dname);
		}
		if (this.msgMeta != null) {
			hashtable.put("meta", this.msgMeta.toHashtable());
		}

		return hashtable;
	}

	@Override
	public String toString() {
		return json.JsonParser.toJson(toHashtable());
	}
}
