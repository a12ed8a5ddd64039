package app.constants;

/**
 * Error codes the server gives for a conversation request.
 */
public enum ConversationStatus {
    // The server knows no conversation under the id the request named.
    INVALID_CONVERSATION_ID(1404);

    public final int code;

    ConversationStatus(int code) {
        this.code = code;
    }
}
