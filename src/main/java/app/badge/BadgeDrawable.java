/*
 * A Drawable that also implements b_2. It draws nothing and ignores alpha and color filters, and
 * getOpacity returns 0, which is PixelFormat.UNKNOWN.
 */
package app.badge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import z.b_2;

public class BadgeDrawable extends Drawable implements b_2 {

	@Override
	public void draw(Canvas canvas) {

	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
