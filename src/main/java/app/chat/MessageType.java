/*
 * Enumerates message kinds, with CHAT as its only constant.
 */
package app.chat;

public enum MessageType {
CHAT, 
}
