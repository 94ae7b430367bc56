package mx.org.cydemex.gaceta.content;

import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;

/**
 * The order in which pending renders run. Content in view comes before its neighbours, focused
 * content before unfocused, and cheap layers (backgrounds) before expensive ones so that
 * something is shown fast. A lower value sorts first.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order is the tie-break: a lower ordinal renders first, so backgrounds come
     * before foregrounds and overlays, and viewport layers come last.
     */
    public enum ContentType
    {
        TILE_BACKGROUND,
        OVERLAY_BACKGROUND,
        TILE_FOREGROUND,
        OVERLAY,
        TILE_VIEWPORT,
        OVERLAY_VIEWPORT
    }

    public final IContentLifecycle.LifecycleState lifecycleState;
    public final ContentType contentType;
    public final boolean focused;

    public LoadPriority(IContentLifecycle.LifecycleState lifecycleState, ContentType contentType, boolean focused)
    {
        this.lifecycleState = lifecycleState;
        this.contentType = contentType;
        this.focused = focused;
    }

    /**
     * Example: this IN_VIEW (ordinal 3) against other NEAR (ordinal 2) gives 2 - 3 = -1, so the
     * in-view content runs first. Focus decides only between equal states.
     */
    @Override
    public int compareTo(LoadPriority other)
    {
        // Nearer states have higher ordinals, so they are compared the other way round.
        int result = other.lifecycleState.ordinal() - lifecycleState.ordinal();
        if (result == 0 && focused != other.focused)
        {
            result = focused ? -1 : 1;
        }
        if (result == 0)
        {
            result = contentType.ordinal() - other.contentType.ordinal();
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "LoadPriority(" + lifecycleState + ", " + contentType + (focused ? ", focused)" : ")");
    }
}
