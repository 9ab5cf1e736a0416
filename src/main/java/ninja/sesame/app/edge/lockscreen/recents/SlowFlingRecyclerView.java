/*
 * Slows vertical flings by passing RecyclerView two thirds of the requested y velocity, truncated
 * to int, so 3000 becomes 2000; x velocity passes unchanged.
 */
package ninja.sesame.app.edge.lockscreen.recents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class SlowFlingRecyclerView extends RecyclerView {
    public SlowFlingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlowFlingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX, (int) (velocityY * 0.6666667F));
    }
}
