package mx.org.cydemex.gaceta.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import javax.inject.Inject;

/**
 * Cross-fades from one state of a multi-state overlay to the next.
 */
public class SlideshowAnimator
{
    /**
     * In ms.
     */
    private static final int CROSSFADE_DURATION = 300;

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    @Inject
    public SlideshowAnimator()
    {
    }

    /**
     * Fades the incoming view in over the outgoing one; onEnd runs once the fade is over (or
     * cancelled).
     */
    public AnimatorSet crossfade(final View outgoing, View incoming, final Runnable onEnd)
    {
        final AnimatorSet animatorSet = _animatorSetFactory.createAnimatorSet();
        // Both fades run together, and the incoming view starts fully transparent.
        animatorSet.playTogether(ObjectAnimator.ofFloat(outgoing, "alpha", 1.0f, 0.0f),
                                 ObjectAnimator.ofFloat(incoming, "alpha", 0.0f, 1.0f));
        animatorSet.setDuration(CROSSFADE_DURATION);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The fade leaves the outgoing view at alpha 0; this restores it before onEnd
                // runs.
                outgoing.setAlpha(1.0f);
                onEnd.run();
            }
        });
        animatorSet.start();
        return animatorSet;
    }
}
