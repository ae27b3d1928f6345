package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of the editor, owned by its layer settings. Java, so Kotlin callers may read
 * {@link #isRelativeToCrop()} as a property.
 */
public interface LayerI {
    /**
     * Activation is signalled apart from attach and detach. Those two report through their result
     * whether the attached state changed.
     */
    void onActivated();

    void onDeactivated();

    /** @return true if the layer was not attached before. */
    boolean onAttached();

    /** @return true if the layer was attached before. */
    boolean onDetached();

    void onSizeChanged(int width, int height);

    void onMotionEvent(@NonNull TransformedMotionEvent event);

    boolean doRespondOnClick(@NonNull TransformedMotionEvent event);

    boolean isSelectable();

    /** @return true if the layer is drawn relative to the crop and hidden when layers relative to the crop are off. */
    boolean isRelativeToCrop();

    void setImageRect(@NonNull Rect rect);
}
