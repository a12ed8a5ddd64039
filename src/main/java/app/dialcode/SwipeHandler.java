package app.dialcode;

/**
 * Direction of the slide on the record button while a voice message is recorded.
 */
public class SwipeHandler {
    private boolean slidingLeft;

    public void setSlidingLeft(boolean slidingLeft) {
        this.slidingLeft = slidingLeft;
    }
}
