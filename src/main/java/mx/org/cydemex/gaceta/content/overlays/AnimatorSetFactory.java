package mx.org.cydemex.gaceta.content.overlays;

import android.animation.AnimatorSet;

/**
 * Makes the animator sets of the slideshow transitions.
 */
public class AnimatorSetFactory
{
    public AnimatorSetFactory()
    {
    }

    /**
     * A new set on every call, so two transitions never share one.
     */
    public AnimatorSet createAnimatorSet()
    {
        return new AnimatorSet();
    }
}
