/*
 * Draws its single layer turned 180 degrees about the wrapped drawable's centre, as created by
 * ColourUtils.rotate180.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

final class RotatedDrawable extends LayerDrawable {
    private final Drawable drawable;
    private final float angle = 180f;

    RotatedDrawable(Drawable[] layers, Drawable drawable) {
        super(layers);
        this.drawable = drawable;
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        // The pivot is half the wrapped drawable's width and height, measured from the canvas
        // origin, e.g. 48x48 bounds give (24, 24); save and restore keep the rotation out of later
        // drawing.
        canvas.rotate(angle, drawable.getBounds().width() / 2, drawable.getBounds().height() / 2);
        super.draw(canvas);
        canvas.restore();
    }
}
