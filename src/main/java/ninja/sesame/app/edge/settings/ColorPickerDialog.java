/*
 * Shows a dialog of colour swatches and reports the colour the user picks. Every FrameLayout in
 * the layout whose tag is a String is treated as a swatch. Its tag is parsed as a colour to tint
 * its background, and a click on it records that colour and dismisses the dialog. The swatch whose
 * RGB matches the starting colour gets a check mark. Any dismissal, including a cancel, passes
 * selectedColor to the listener, so it still holds the starting colour unless a swatch was
 * clicked.
 */
package ninja.sesame.app.edge.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import app.core.App;
import app.core.AppResources;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

import ninja.sesame.app.edge.R;

public class ColorPickerDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    private int initialColor;
    private int selectedColor;
    private OnColorPickedListener listener;

    public ColorPickerDialog(Context context, int initialColor, OnColorPickedListener listener) {
        super(context);

        this.initialColor = initialColor;
        // Starting equal to initialColor means a cancel reports the original colour unchanged.
        this.selectedColor = initialColor;
        this.listener = listener;
    }

    @Override public void onClick(View v) {
        // Only String-tagged frames get this listener, so the cast holds. A tag such as "#FF0000"
        // parses to 0xFFFF0000, and a tag that is not a colour makes parseColor throw.
        selectedColor = Color.parseColor((String) v.getTag());
        dismiss();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);
        setCancelable(true);
        // The dialog is its own dismiss listener, so swatch clicks and cancels both end in
        // onDismiss.
        setOnDismissListener(this);

        View view = findViewById(android.R.id.content);
        TypefaceUtils.applyTypeface(view, AppResources.lightFont);

        // Only red, green and blue are compared, so alpha is ignored: an initial 0x80FF0000 still
        // marks the "#FF0000" swatch.
        final int initialRed = Color.red(initialColor);
        final int initialGreen = Color.green(initialColor);
        final int initialBlue = Color.blue(initialColor);

        ViewUtils.visitViews(view, new ViewUtils.ViewVisitor() {
            @Override public void visit(View deepChild) {
                if(deepChild instanceof FrameLayout && deepChild.getTag() instanceof String) {
                    FrameLayout frame = (FrameLayout) deepChild;

                    frame.setOnClickListener(ColorPickerDialog.this);

                    int frameColor = Color.parseColor(String.valueOf(deepChild.getTag()));

                    // SRC mode replaces the background's pixels with the swatch colour instead of
                    // blending them.
                    frame.getBackground().setColorFilter(frameColor, PorterDuff.Mode.SRC);

                    int frameRed = Color.red(frameColor);
                    int frameGreen = Color.green(frameColor);
                    int frameBlue = Color.blue(frameColor);

                    if(frameRed == initialRed && frameGreen == initialGreen && frameBlue == initialBlue) {
                        // Exact white takes a darker check, since the default one would not show
                        // on a white swatch.
                        if(frameRed == 255 && frameGreen == 255 && frameBlue == 255) {
                            // special WHITE exception
                            // set white check mark with 50% black background,
                            // so it'll still be visible against white

                            Drawable d = App.context.getResources().getDrawable(R.drawable.ic_check_in_circle);
                            d.setTint(androidx.core.content.ContextCompat.getColor(App.context, R.color.black_opacity_50));

                            frame.setForeground(d);
                        } else {
                            // set normal check mark to indicate this color is selected.
                            Drawable d = App.context.getResources().getDrawable(R.drawable.ic_check_in_circle);
                            frame.setForeground(d);
                        }
                    }
                }
            }
        });
    }

    @Override public void onDismiss(DialogInterface dialog) {
        if(listener != null) {
            // Runs on every dismissal, whether or not a swatch was picked.
            listener.onColorPicked(selectedColor);
        }
    }
}
