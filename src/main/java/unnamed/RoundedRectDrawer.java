/*
 * Fills a rounded rectangle with one paint. It draws four quarter-circle corners, a middle band,
 * and top and bottom strips between the corners. The shared CornerHolder's bounds are reused as
 * the arc oval, so each call overwrites them.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundedRectDrawer implements RoundRectDrawable.BackgroundDrawer {

    
    public final CornerHolder shape;

    
    public RoundedRectDrawer(final CornerHolder shape) {
        this.shape = shape;
    }

    
    @Override
    public void draw(final Canvas canvas, final RectF bounds, final float r, final Paint paint) {
        // w and h are the distances between corner centres. For example, a width of 100 with r 10
        // gives rad 10.5 and w 79, moving the centre from 10.5 to 89.5.
        final float w = bounds.width() - (r * 2) - 1;
        final float h = bounds.height() - (r * 2) - 1;
        if (r >= 1.0f) {
            /*
             * The four corners are drawn as quarter arcs only when the radius has at least 1 pixel.
             * The middle rect below is always drawn.
             */
            final float rad = r + .5f;
            shape.bounds.set(-rad, -rad, rad, rad);
            final int count = canvas.save();
            // Each translate along the current x axis followed by a 90-degree rotate moves to the
            // next corner clockwise. This lets the same 180-to-270 arc serve all four corners.
            canvas.translate(bounds.left + rad, bounds.top + rad);
            canvas.drawArc(shape.bounds, 180, 90, true, paint);
            canvas.translate(w, 0f);
            canvas.rotate(90f);
            canvas.drawArc(shape.bounds, 180, 90, true, paint);
            canvas.translate(h, 0f);
            canvas.rotate(90f);
            canvas.drawArc(shape.bounds, 180, 90, true, paint);
            canvas.translate(w, 0f);
            canvas.rotate(90f);
            canvas.drawArc(shape.bounds, 180, 90, true, paint);
            canvas.restoreToCount(count);
            // These strips extend 1 px past each corner centre, so they overlap the arcs.
            canvas.drawRect(bounds.left + rad - 1.0f, bounds.top,
                    bounds.right - rad + 1.0f, bounds.top + rad, paint);
            canvas.drawRect(bounds.left + rad - 1.0f, bounds.bottom - rad,
                    bounds.right - rad + 1.0f, bounds.bottom, paint);
        }
        // When r is below 1, this band alone fills the whole bounds.
        canvas.drawRect(bounds.left, bounds.top + r, bounds.right, bounds.bottom - r, paint);
    }
}
