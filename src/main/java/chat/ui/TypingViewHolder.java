/*
 * Shows a typing indicator made of three dots that share one oval background in the tertiary text
 * colour. Each bind stops any running loop and builds a new set in which the dots pulse one after
 * another. The set restarts itself when it ends, so it loops until stopAnimation removes that
 * listener, cancels the set and resets the dots to full size. stopAnimation needs a prior bind,
 * because animatorSet is only created there.
 */
package chat.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ColorUtils;
import app.model.ChatSession;
import app.model.StoredMessage;

public class TypingViewHolder extends MessageViewHolder {

	private TextView label;
    private View dotOne, dotTwo, dotThree;
    /**
     * Holds the current loop; it is replaced on each bind, and the end listener restarts whichever
     * set this field refers to.
     */
    private AnimatorSet animatorSet;

    public TypingViewHolder(View view, boolean isSender) {
        super(view, isSender);
        dotOne = view.findViewById(ViewIds.DOT_ONE);
        dotTwo = view.findViewById(ViewIds.DOT_TWO);
        dotThree = view.findViewById(ViewIds.DOT_THREE);

		// A single drawable instance is shared by all three dots, so any change to it shows on
		// every dot.
		GradientDrawable gradientDrawable = ColorUtils.createBackground(GradientDrawable.OVAL, ColorUtils.getColor(dotOne.getContext(), android.R.attr.textColorTertiary));
		dotOne.setBackground(gradientDrawable);
		dotTwo.setBackground(gradientDrawable);
		dotThree.setBackground(gradientDrawable);

		// The label is looked up and set only when the theme type is 1; otherwise the label field
		// stays null.
		if(ColorUtils.getThemeType(dotOne.getContext()) == 1) {
			label = view.findViewById(ViewIds.TYPING_LABEL);
			String localized = label.getContext().getResources().getString(StringRes.TYPING_HINT);
			// Upper-cases only the first character, so "typing…" becomes "Typing…"; the string
			// must not be empty, or substring(0, 1) throws.
			label.setText(localized.substring(0, 1).toUpperCase() + localized.substring(1));
		}
	}

    @Override
    public void bind(ChatSession session, StoredMessage info, boolean isLatest) {
        super.bind(session, info, isLatest);

        // Stopping the old set first keeps a rebind from leaving two loops running on the same
        // dots.
        if (animatorSet != null && animatorSet.isRunning())
            stopAnimation();

        // Each dot pulses in turn, staggered by 250 ms
        ObjectAnimator oneAnimX = ObjectAnimator.ofFloat(dotOne, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator oneAnimY = ObjectAnimator.ofFloat(dotOne, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet oneSet = new AnimatorSet();
        oneSet.playTogether(oneAnimX, oneAnimY);

        ObjectAnimator twoAnimX = ObjectAnimator.ofFloat(dotTwo, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator twoAnimY = ObjectAnimator.ofFloat(dotTwo, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet twoSet = new AnimatorSet();
        twoSet.playTogether(twoAnimX, twoAnimY);
        // Start delays are measured from the parent set's start, so the dots begin at 0, 250 and
        // 500 ms.
        twoSet.setStartDelay(250);

        ObjectAnimator threeAnimX = ObjectAnimator.ofFloat(dotThree, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator threeAnimY = ObjectAnimator.ofFloat(dotThree, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet threeSet = new AnimatorSet();
        threeSet.playTogether(threeAnimX, threeAnimY);
        threeSet.setStartDelay(500);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(oneSet, twoSet, threeSet);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The parent's duration of 500 ms and its interpolator apply to the child animations, so
        // each pulse runs 1 → 1.6 → 1 over 500 ms; dot three ends at 1000 ms, and then the whole
        // cycle restarts.
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            // Restart on end so the animation loops
            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animatorSet.start();
    }

    public void stopAnimation() {
        // cancel() also calls onAnimationEnd, which would restart the loop.
        animatorSet.removeAllListeners();
        animatorSet.cancel();
        // Cancelling leaves each dot at whatever scale it had mid-pulse, so all scales are reset
        // to 1 here.
        dotOne.setScaleX(1f);
        dotOne.setScaleY(1f);
        dotTwo.setScaleX(1f);
        dotTwo.setScaleY(1f);
        dotThree.setScaleX(1f);
        dotThree.setScaleY(1f);
    }
}
