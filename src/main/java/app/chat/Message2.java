package app.chat;

import app.cache.ActionTimer;

public class Message2 {

    public String title;
    public String subtitle;
    public String body;
    public String name;
    public String avatarUrl;
    public Boolean read;
    public String label;
    public String footer;
    public long timestamp;
    public ActionTimer author;

    public Message2(
        String title,
        String subtitle,
        String body,
        String name,
        String avatarUrl,
        boolean read,
        String label,
        String footer,
        long timestamp,
        ActionTimer author) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.name = name;
        this.avatarUrl = avatarUrl;
        // The parameter is a primitive, so read starts non-null; the field is public and can later
        // be set to null, and unboxing it would then throw.
        this.read = read;
        this.label = label;
        this.footer = footer;
        this.timestamp = timestamp;
        this.author = author;
    }
}
