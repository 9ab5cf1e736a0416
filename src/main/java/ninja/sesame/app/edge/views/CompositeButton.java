/*
 * Builds a centred, clickable and focusable horizontal row that holds one all-caps TextView. The
 * text accessors forward to that inner view, so callers never handle it directly.
 */
package ninja.sesame.app.edge.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A flat button made of a label inside a clickable row, so it can sit in the settings lists like
 * their other rows. The label comes from {@code android:text} or {@link #setText}.
 */
public class CompositeButton extends LinearLayout {
    private final TextView labelView;

    public CompositeButton(Context context) {
        this(context, null);
    }

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);

        TypedValue background = new TypedValue();
        // The touch highlight comes from the theme's selectableItemBackground. If the theme does
        // not resolve that attribute, the row keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        labelView = new TextView(context);
        labelView.setAllCaps(true);
        if (attrs != null) {
            // Only android:text is read. getText returns null when the attribute is absent, and
            // with the one-argument constructor attrs is null, so in both cases the label starts
            // empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            labelView.setText(a.getText(0));
            // recycle hands the TypedArray back to the system, so it must not be read after this
            // line.
            a.recycle();
        }
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    public void setText(int textRes) {
        labelView.setText(textRes);
    }

    public CharSequence getText() {
        return labelView.getText();
    }
}
