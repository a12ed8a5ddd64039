/*
 * Parses the extra data of a prompt message: answer format, target field name, suggestion list,
 * skippable flag and an optional input card. toHashtable and toString write these back, with
 * InputCard supplying its own table under "input_card".
 */
package app.model;

import java.util.ArrayList;
import java.util.Hashtable;

public class MessageMeta {
	private String format, fieldName;
	private ArrayList suggestions;
	private InputCard inputCard;
	private boolean skippable;

	/**
	 * A present "skippable" value must be a Boolean, or the cast fails. The suggestions list is
	 * kept as the same object and written back unchanged.
	 */
	public MessageMeta(Hashtable metas) {
		if(metas.containsKey("input_card")) {
			this.inputCard = new InputCard((Hashtable) metas.get("input_card"));
		}

		this.suggestions =  (ArrayList) metas.get("suggestions");
		this.format = (String) metas.get("format");
		this.fieldName = (String) metas.get("field_name");

		if(metas.containsKey("skippable")) {
			this.skippable = (Boolean) metas.get("skippable");
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public InputCard getInputCard() {
		return inputCard;
	}

	public ArrayList getSuggestions() {
		return suggestions;
	}

	public boolean isSkippable() {
		return skippable;
	}

	/**
	 * "skippable" is always written, even when false, so a table without it reads back as one
	 * holding false.
	 */
	public Hashtable toHashtable() {
		Hashtable hashtable = new Hashtable();

		if (this.format != null) {
			hashtable.put("format", this.format);
		}
		hashtable.put("skippable", this.skippable);
		if(this.fieldName != null) {
			hashtable.put("field_name", this.fieldName);
		}
		if(this.inputCard != null) {
			hashtable.put("input_card", this.inputCard.toHashtable());
		}
		if(this.suggestions != null) {
			hashtable.put("suggestions", this.suggestions);
		}

		return hashtable;
	}

	@Override
	public String toString() {
		return json.JsonParser.toJson(toHashtable());
	}

	/**
	 * An inner, non-static class, so each card can only be created through a MessageMeta instance
	 * and keeps a reference to it.
	 */
	public class InputCard {
		private String visibility, placeholder, type;
		private ArrayList options;
		private int maxLength;

		/**
		 * A present "maxlength" must be an Integer, or the cast fails; without it the length stays
		 * 0.
		 */
		public InputCard(Hashtable hashtable) {
			this.visibility = (String) hashtable.get("visibility");
			if(hashtable.containsKey("maxlength")) {
				this.maxLength = (Integer) hashtable.get("maxlength");
			}
			this.options = (ArrayList) hashtable.get("options");
			this.placeholder = (String) hashtable.get("placeholder");
			this.type = (String) hashtable.get("type");
		}

		public int getMaxLength() {
			return maxLength;
		}

		public String getType() {
			return type;
		}

		public Hashtable toHashtable() {
			Hashtable hashtable = new Hashtable();

			if(this.visibility != null) {
				hashtable.put("visibility", this.visibility);
			}
			// maxlength is always written, so a missing length comes back out as 0.
			hashtable.put("maxlength", maxLength);
			if(this.options != null) {
				hashtable.put("options", this.options);
			}
			if(this.placeholder != null) {
				hashtable.put("placeholder", this.placeholder);
			}
			if(this.type != null) {
				hashtable.put("type", this.type);
			}

			return hashtable;
		}

		@Override
		public String toString() {
			return json.JsonParser.toJson(toHashtable());
		}
	}
}
