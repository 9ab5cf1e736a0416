/*
 * A settings row that inflates its own layout of label, HTML decor label, details, vertical
 * divider, remove image and switch into itself. Layout attributes set the initial texts, flags and
 * checked state through the same setters callers use. Each text setter hides its view when the
 * text is empty. Setting a click listener also turns the ripple background on or off. setEnabled
 * covers the texts and the switch, while setTextEnabled covers only the texts.
 */
package ninja.sesame.app.edge.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.core.StyleableIds;

import ninja.sesame.app.edge.R;

/** Control composed of a few text labels, a divider, a remove image and a switch. */
public class SettingsItemView extends LinearLayout {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // State data.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private TypedValue selectableBackground = new TypedValue();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI components.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public TextView labelDecorView;
    public TextView detailsView;
    public SwitchCompat switchView;
    public TextView labelView;
    public View vertDividerView;

    public ImageView removeImage;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public SettingsItemView(Context context, AttributeSet attrs) {
        // The XML constructor applies the settingsItemContainer style resource with no default
        // style attribute. The three-argument form uses the given attribute and no style resource.
        this(context, attrs, 0, R.style.settingsItemContainer);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    private SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        //------------------------------------------------------------------------------------------
        // Inflate our layout into `this`.
        //------------------------------------------------------------------------------------------
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.settings_item_view, this, true);

        //------------------------------------------------------------------------------------------
        // Get references to our components.
        //------------------------------------------------------------------------------------------
        labelView = view.findViewById(R.id.compo_label);
        labelDecorView = view.findViewById(R.id.compo_labelDecor);
        detailsView = view.findViewById(R.id.compo_details);
        vertDividerView = view.findViewById(R.id.compo_vertDivider);

        removeImage = view.findViewById(R.id.compo_remove);

        switchView = view.findViewById(R.id.compo_switch);

        //------------------------------------------------------------------------------------------
        // Configure view appearance based on attributes.
        //------------------------------------------------------------------------------------------
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.settingsItemView);

            // The numbers are positions in the StyleableIds.settingsItemView array, so changing
            // that array's order changes which attribute each value is read from.
            String label = a.getString(5);
            String labelDecor = a.getString(4);
            String details = a.getString(0);
            boolean hasRemove = a.getBoolean(1, false);
            boolean hasSwitch = a.getBoolean(2, false);
            boolean checked = a.getBoolean(3, false);

            // The TypedArray must be recycled only after every value has been read from it.
            a.recycle();

            // Applying the values through the setters means an unset label, decor or details text
            // also hides its view.
            setLabel(label);
            setLabelDecor(labelDecor);
            setDetails(details);
            setHasRemove(hasRemove);
            setHasSwitch(hasSwitch);
            setChecked(checked);
        }

        //------------------------------------------------------------------------------------------
        // Get other misc resources.
        //------------------------------------------------------------------------------------------
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Functionality - Public.
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** The column of label, decor and details (the first child), e.g. to indent it. */
    public View getContent() { return getChildAt(0); }

    /** The {@code switchView} comp's {@code isChecked()} result. */
    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    public CharSequence getDetails() { return detailsView.getText(); }

    public ImageView getImgRemove() {
        return removeImage;
    }

    /** The {@code labelView} comp's {@code getText()} result. */
    public CharSequence getLabel() {
        return labelView.getText();
    }

    /** The {@code labelDecorView} comp's {@code getText()} result. */
    public CharSequence getLabelDecor() {
        return labelDecorView.getText();
    }

    public SwitchCompat getSwitch() { return switchView; }

    /**
     * Only VISIBLE counts as visible; the INVISIBLE state set by setVertDividerVisible(false)
     * reports false.
     */
    public boolean getVertDividerVisible() { return (vertDividerView.getVisibility() == VISIBLE); }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    /** Sets the checked state of the {@code switchView} comp. */
    public void setChecked(boolean value) {
        switchView.setChecked(value);
    }

    /** Sets the {@code detailsView} comp's text, hiding it when the text is empty. */
    public void setDetails(CharSequence details) {
        detailsView.setText(details);
        // Null and "" both count as empty and hide the view (GONE).
        detailsView.setVisibility(TextUtils.isEmpty(details) ? GONE : VISIBLE);
    }

    /** Also enables or disables the text labels and the switch. */
    @Override
    public void setEnabled(boolean enabled) {
        // Unlike setTextEnabled, this also enables or disables the switch and the row itself.
        super.setEnabled(enabled);
        labelView.setEnabled(enabled);
        labelDecorView.setEnabled(enabled);
        detailsView.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }

    public void setHasRemove(boolean hasRemove) {
        removeImage.setVisibility(hasRemove ? View.VISIBLE : View.GONE);
    }

    public void setHasSwitch(boolean value) {
        switchView.setVisibility(value ? VISIBLE : GONE);
    }

    /** Sets the {@code labelView} comp's text, hiding it when the text is empty. */
    public void setLabel(CharSequence label) {
        labelView.setText(label);
        labelView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    public void setLabelDecor(CharSequence labelDecor) {
        TextView.BufferType bufferType = TextView.BufferType.NORMAL;
        // Only a plain String is parsed as HTML. Other CharSequences, such as ready-made spans,
        // are shown as given. For example, "<b>Pro</b>" displays as a bold "Pro".
        if(labelDecor instanceof String) {
            labelDecor = Html.fromHtml((String) labelDecor);
            bufferType = TextView.BufferType.SPANNABLE;
        }

        labelDecorView.setText(labelDecor, bufferType);
        // Visibility is checked on the parsed text, so a string made only of tags, such as
        // "<b></b>", hides the view.
        labelDecorView.setVisibility(TextUtils.isEmpty(labelDecor) ? GONE : VISIBLE);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Passing 0 removes the background, so the ripple appears only while the row is clickable.
        // The resource id comes from the theme lookup at the end of the constructor.
        super.setBackgroundResource((l == null) ? 0 : selectableBackground.resourceId);
    }

    public void setRemoveOnClickListener(OnClickListener l) {
        removeImage.setOnClickListener(l);
    }

    /**
     * Dims or restores the texts only; the switch and the row's own click state are left alone.
     */
    public void setTextEnabled(boolean enabled) {
        labelView.setEnabled(enabled);
        labelDecorView.setEnabled(enabled);
        detailsView.setEnabled(enabled);
    }

    public void setVertDividerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the divider's space in the layout, so the row's layout
        // does not shift.
        vertDividerView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
