/*
 * Holds the details attached to a stored message: file data (id, size, name, url, dimensions,
 * blurred preview), operator and user tables, transfer details, rating, comment, time and type. It
 * is built from a parsed Hashtable or from values for a rating or a file. toString is the only way
 * out, writing the set fields as JSON under the same keys the parsing constructor reads.
 */
package app.model;

import app.dialcode.ChatUtils;
import json.JsonParser;

import java.util.Hashtable;

public class MessageDetails {
	private String fileId, content, fileName, url, mode, comment, ratingMessage, blurImg, type;
	private long size, userId, msgTime;
	private Hashtable dim, transferDetails, opruser, userlist;
	private boolean hideEmailView = false;
	private int rating = 0;

    /**
     * Each key is read only when present and is converted through ChatUtils.asString, asLong,
     * asInt or asBoolean. Absent keys keep the defaults null, 0 or false. The nested tables are
     * stored as the same objects that were passed in. Key spellings differ from the field names
     * ("fName", "blurimg", "msg_time", "userid"), so a renamed key stops being read.
     */
    public MessageDetails(Hashtable hashtable) {
        if(hashtable.containsKey("mode")) {
            this.mode = ChatUtils.asString(hashtable.get("mode"));
        }
        if(hashtable.containsKey("fileId")) {
            this.fileId = ChatUtils.asString(hashtable.get("fileId"));
        }
        if(hashtable.containsKey("content")) {
            this.content = ChatUtils.asString(hashtable.get("content"));
        }
        if(hashtable.containsKey("blurimg")) {
            this.blurImg = ChatUtils.asString(hashtable.get("blurimg"));
        }
        if(hashtable.containsKey("size")) {
            this.size = ChatUtils.asLong(hashtable.get("size"));
        }
        if(hashtable.containsKey("fName")) {
            this.fileName = ChatUtils.asString(hashtable.get("fName"));
        }
        if(hashtable.containsKey("url")) {
            this.url = ChatUtils.asString(hashtable.get("url"));
        }
        if(hashtable.containsKey("dim")) {
            this.dim = (Hashtable) hashtable.get("dim");
        }
        if(hashtable.containsKey("opruser")) {
            this.opruser = (Hashtable) hashtable.get("opruser");
        }
        if(hashtable.containsKey("userlist")) {
            this.userlist = (Hashtable) hashtable.get("userlist");
        }
        if(hashtable.containsKey("transferdetails")) {
            this.transferDetails = (Hashtable) hashtable.get("transferdetails");
        }
        if(hashtable.containsKey("hideemailview")) {
            this.hideEmailView = ChatUtils.asBoolean(hashtable.get("hideemailview"));
        }
        if(hashtable.containsKey("ratingmessage")) {
            this.ratingMessage = ChatUtils.asString(hashtable.get("ratingmessage"));
        }
        if(hashtable.containsKey("rating")) {
            this.rating = ChatUtils.asInt(hashtable.get("rating"));
        }
        if(hashtable.containsKey("msg_time")) {
            this.msgTime = ChatUtils.asLong(hashtable.get("msg_time"));
        }
        if(hashtable.containsKey("userid")) {
            this.userId = ChatUtils.asLong(hashtable.get("userid"));
        }
        if(hashtable.containsKey("type")) {
            this.type = ChatUtils.asString(hashtable.get("type"));
        }
        if(hashtable.containsKey("comment")) {
            this.comment = ChatUtils.asString(hashtable.get("comment"));
        }
    }
	
	/**
	 * The comment goes into ratingMessage, not comment, so toString writes it under
	 * "ratingmessage".
	 */
	public MessageDetails(int rating, String comment) {
		this.rating = rating;
		this.ratingMessage = comment;
	}
	
	/**
	 * fileId, mode, the nested tables and the rating fields stay unset here.
	 */
	public MessageDetails(String content, String blurImg, Hashtable dim, long size, String fileName, String url, long msgTime) {
		this.content = content;
		this.blurImg = blurImg;
		this.dim = dim;
		this.size = size;
		this.fileName = fileName;
		this.url = url;
		this.msgTime = msgTime;
	}

	/**
	 * Zero numbers, false and null are left out. A rating of 0 or a size of 0 therefore disappears
	 * from the JSON and reads back as the same default.
	 */
	private Hashtable toHashtable() {
		Hashtable hashtable = new Hashtable();

		if(this.fileId != null) {
			hashtable.put("fileId", this.fileId);
		}
		if(this.content != null) {
			hashtable.put("content", this.content);
		}
		if(this.blurImg != null) {
			hashtable.put("blurimg", this.blurImg);
		}
		if(this.size != 0) {
			hashtable.put("size", this.size);
		}
		if(this.fileName != null) {
			hashtable.put("fName", this.fileName);
		}
		if(this.url != null) {
			hashtable.put("url", this.url);
		}
		if(this.dim != null) {
			hashtable.put("dim", this.dim);
		}
		if(this.opruser != null) {
			hashtable.put("opruser", this.opruser);
		}
		if(this.userlist != null) {
			hashtable.put("userlist", this.userlist);
		}
		if(this.transferDetails != null) {
			hashtable.put("transferdetails", this.transferDetails);
		}
		if(this.mode != null) {
			hashtable.put("mode", this.mode);
		}
		if(this.rating != 0) {
			hashtable.put("rating", this.rating);
		}
		if(this.ratingMessage != null) {
			hashtable.put("ratingmessage", this.ratingMessage);
		}
		if(this.hideEmailView) {
			hashtable.put("hideemailview", this.hideEmailView);
		}
		if(this.msgTime != 0) {
			hashtable.put("msg_time", this.msgTime);
		}
		if(this.userId != 0) {
			hashtable.put("userid", this.userId);
		}
		if(this.type != null) {
			hashtable.put("type", this.type);
		}
		if(this.comment != null) {
			hashtable.put("comment", this.comment);
		}
		return hashtable;
	}

	public String getBlurImg() {
		return blurImg;
	}

	public String getComment() {
		return comment;
	}

	public String getContent() {
		return content;
	}
	
	public Hashtable getDim() {
		return dim;
	}

	public String getMode() {
		return mode;
	}

	public long getMsgTime() {
		return msgTime;
	}
	
	public Hashtable getOpruser() {
		return opruser;
	}

	/** Id of the operator who sent the message (key "userid"), 0 when none. */
	public long getAgentId() {
		return userId;
	}

	/** Name of that operator from "opruser", null when not given. */
	public String getAgentName() {
		// Reads the "name" entry of the opruser table, converted with ChatUtils.asString.
		return opruser == null ? null : ChatUtils.asString(opruser.get("name"));
	}

	public int getRating() {
		return rating;
	}

	public String getRatingMessage() {
		return ratingMessage;
	}
	
	public long getSize() {
		return size;
	}

	public Hashtable getTransferDetails() {
		return transferDetails;
	}

	public String getUrl() {
		return url;
	}

	public Hashtable getUserlist() {
		return userlist;
	}

	public String getFileName() {
		return fileName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return JsonParser.toJson(toHashtable());
	}
}
