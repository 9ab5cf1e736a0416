/*
 * Keeps the screen size read at construction and converts the view's X and Y position to and from
 * fractions of that width and height.
 */
package ninja.sesame.app.edge.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.util.SystemUtils;

/**
 * A FrameLayout that allows you to get and set the current offset position
 *   as a fraction of the screen width or height.
 */

public class SlidingFrameLayout
        extends FrameLayout
{
    /**
     * Filled once by SystemUtils.getSize2; it is not updated if the screen size changes later.
     */
    private Point size = new Point();

    public SlidingFrameLayout(Context context) {
        super(context);
        initScreenSize(context);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenSize(context);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScreenSize(context);
    }

    private void initScreenSize(Context context) {
        // In the layout editor size stays at 0,0, so the getters divide by zero and return NaN or
        // Infinity instead of throwing.
        if (!isInEditMode()) {
            SystemUtils.getSize2(context, size);
        }
    }

    public float getXFraction() {
        return getX() / size.x;
    }

    public float getYFraction() {
        return getY() / size.y;
    }

    public void setXFraction(float fraction) {
        // With a width of 1080, a fraction of 0.5 gives setX(540), and -1 places the view one full
        // width to the left.
        setX(fraction * size.x);
    }

    public void setYFraction(float fraction) {
        setY(fraction * size.y);
    }
}
