package mx.org.cydemex.gaceta.content;

import android.graphics.Rect;

/**
 * Content that follows the pinch zoom of its article container.
 */
public interface IScalableContent
{
    /**
     * @param startingScale the scale the content was laid out at
     * @param currentScale the scale it is shown at now
     * @param viewportWhenScaling the visible part of the content, in its own unscaled coordinates
     */
    void setScalingFactor(float startingScale, float currentScale, Rect viewportWhenScaling, boolean isScalingAnimated);

    /**
     * Called once the scale has settled with the visible part of the content, in its own unscaled
     * coordinates.
     */
    void setViewportWhenScaled(Rect viewport, boolean isScalingAnimated);
}
