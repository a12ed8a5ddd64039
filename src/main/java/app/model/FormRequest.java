/*
 * Parses a form prompt from a Hashtable: visitor question, form type, display name, title and an
 * optional "msglist" of messages. Each element of that list is turned into a ChatMessage.
 * toHashtable writes the same keys back, and toString gives them as JSON.
 */
package app.model;

import java.util.ArrayList;
import java.util.Hashtable;

public class FormRequest {
	private String visitorQuestion, formType, dname, title;
	private ArrayList<ChatMessage> messages;
	
	public FormRequest(Hashtable hashtable) {
		this.visitorQuestion = (String) hashtable.get("visitor_question");
		this.formType = (String) hashtable.get("form_type");
		this.dname = (String) hashtable.get("dname");
		this.title = (String) hashtable.get("title");
		
		// Every element of "msglist" must be a Hashtable, or the cast fails. Without the key,
		// messages stays null rather than empty, and getMessages returns null.
		ArrayList list = (ArrayList) hashtable.get("msglist");
		if(list != null) {
			messages = new ArrayList();
			for(int i = 0; i < list.size(); i++) {
				Hashtable msgHash = (Hashtable) list.get(i);
				messages.add(new ChatMessage(msgHash));
			}
		}
	}

	public String getDname() {
		return dname;
	}

	public String getFormType() {
		return formType;
	}
	
	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * visitorQuestion has no getter, but it is still written back under its key here. The messages
	 * are turned back into tables one by one.
	 */
	public Hashtable toHashtable() {
		Hashtable hashtable = new Hashtable();

		if (this.visitorQuestion != null) {
			hashtable.put("visitor_question", this.visitorQuestion);
		}
		if (this.formType != null) {
			hashtable.put("form_type", this.formType);
		}
		if (this.dname != null) {
			hashtable.put("dname", this.dname);
		}
		if (this.title != null) {
			hashtable.put("title", this.title);
		}
		if (this.messages != null) {
			ArrayList<Hashtable> list = new ArrayList<>();
			for (ChatMessage message : this.messages) {
				list.add(message.toHashtable());
			}
			hashtable.put("msglist", list);
		}

		return hashtable;
	}

	@Override
	public String toString() {
		return json.JsonParser.toJson(toHashtable());
	}
}
