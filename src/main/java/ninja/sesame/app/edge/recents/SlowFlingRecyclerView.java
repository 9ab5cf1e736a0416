/*
 * Subclasses RecyclerView so that calls to b pass the horizontal velocity through unchanged and
 * the vertical velocity scaled to two thirds.
 */
package ninja.sesame.app.edge.recents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SlowFlingRecyclerView extends RecyclerView
{
    public SlowFlingRecyclerView(Context context, AttributeSet attr) { this(context, attr, 0); }
    public SlowFlingRecyclerView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
    }

    @Override
    public boolean b(int velocityX, int velocityY) {
        // The scaled value is truncated toward zero, so 900 becomes 600 and -300 becomes -200.
        return super.b(velocityX, (int) (0.66666667f * velocityY));
    }
}
