/*
 * Static helpers for the settings screens. visitViews walks a view tree, and setDialogState uses
 * it to switch a dialog's content between busy and idle. The switch and seek-bar binders set a
 * widget's value with its listener detached, so only later changes reach the listener. expand,
 * collapse and the layout setters change a view's size by rewriting its layout params. The
 * remaining helpers compute scroll offsets, set up toolbars and pad containers.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ninja.sesame.app.edge.settings.SettingsItemView;

/**
 * View helpers of the settings screens, one per operation. Callers' other names for the same
 * operations: forEachView, visitChildViews, applyToViewTree, applyToViews = visitViews;
 * CANCEL_LISTENER, cancelListener, noOpListener, noOpClickListener, dismissClickListener =
 * dismissListener; bindToggle(view, listener, key, def), bindPrefToggle, bindPrefSwitch,
 * bindSwitch, bindItem = bindSwitchToPref; bindToggle(view, listener, checked), setCheckedListener,
 * setSwitchState, setToggleChecked, setSwitch = setSwitchChecked; setState = setDialogState.
 */
public class ViewUtils {

    /** Visits one view. */
    public interface ViewVisitor {
        void visit(View view);
    }

    /** A seek-bar listener that only needs onProgressChanged. */
    public static abstract class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Touch start and stop are ignored; subclasses override whichever of the three callbacks
         * they use.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        /** Empty, for a listener that only acts when the touch ends (the blur radius). */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    }

    /** A dialog button that just closes the dialog. */
    public static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        // One stateless instance serves every dialog, as the click only dismisses the dialog
        // passed in.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /** The dialog's content while it works (its progress shows, its buttons are off). */
    public static final int STATE_BUSY = 1;
    /** The dialog's content while it waits for the user. */
    public static final int STATE_IDLE = 0;

    /** Visits root and every view under it, parents before children. */
    public static void visitViews(View root, ViewVisitor visitor) {
        // A null root visits nothing. The visitor sees each view before its children, depth first,
        // with each child's subtree finished before the next child.
        if (root == null) return;
        visitor.visit(root);
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                visitViews(group.getChildAt(i), visitor);
            }
        }
    }

    /** Visits the direct children of parent. */
    public static void forEachChild(ViewGroup parent, ViewVisitor visitor) {
        // Only one level is visited: grandchildren are skipped, unlike in visitViews.
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            visitor.visit(parent.getChildAt(i));
        }
    }

    /** The switch of a settings row, or the view itself when it is a switch. */
    private static CompoundButton switchOf(View view) {
        // A SettingsItemView is checked first and yields its own switch. Any other view that is
        // not a CompoundButton yields null, and the callers then do nothing.
        if (view instanceof SettingsItemView) return ((SettingsItemView) view).getSwitch();
        if (view instanceof CompoundButton) return (CompoundButton) view;
        return null;
    }

    /** Sets a switch (or a settings row's switch) without telling listener, then sets listener. */
    public static void setSwitchChecked(View view, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        final CompoundButton button = switchOf(view);
        if (button == null) return;
        // setChecked calls the checked-change listener, so the listener is removed first; it only
        // hears changes made after it is set again below.
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    /** Like setSwitchChecked, with the checked state of the boolean pref key (def when unset). */
    public static void bindSwitchToPref(View view, CompoundButton.OnCheckedChangeListener listener, String key, boolean def) {
        // The checked state is what PrefsUtils.getBooleanDefault returns for key and def, applied
        // with the listener muted as in setSwitchChecked.
        setSwitchChecked(view, listener, PrefsUtils.getBooleanDefault(key, def));
    }

    /** Sets a seek bar to the int pref key (def when unset) without telling listener, then sets it. */
    public static void bindProgressBar(SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener, String key, int def) {
        // setProgress would report to the listener with fromUser false; detaching the listener
        // first means it only hears later changes.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(PrefsUtils.getIntDefault(key, def));
        seekBar.setOnSeekBarChangeListener(listener);
    }

    /** Turns the views of a dialog's content on (STATE_IDLE) or off (STATE_BUSY). */
    public static void setDialogState(View container, final int state) {
        visitViews(container, new ViewVisitor() {
            @Override
            public void visit(View view) {
                // Progress bars show only while busy; every other leaf view is disabled while busy
                // and enabled otherwise, so any state but STATE_BUSY acts as idle. SeekBar extends
                // ProgressBar, so a seek bar here is shown or hidden instead.
                if (view instanceof android.widget.ProgressBar) {
                    view.setVisibility(state == STATE_BUSY ? View.VISIBLE : View.GONE);
                } else if (!(view instanceof ViewGroup)) {
                    view.setEnabled(state != STATE_BUSY);
                }
            }
        });
    }

    /** Sets a view's layout height in pixels. */
    public static void setHeight(View view, int height) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet given layout params is left as it is.
        if (lp == null) return;
        lp.height = height;
        // setLayoutParams is needed after changing the height so the view is laid out again.
        view.setLayoutParams(lp);
    }

    /** Sets a view's end margin in pixels. */
    public static void setMarginEnd(View view, int px) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only margin-capable params have an end margin; other views are left unchanged.
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(px);
        view.setLayoutParams(lp);
    }

    /** Grows a view from height 0 to its measured height. */
    public static void expand(final View view, long duration) {
        // Width is capped at the parent's current width and height is left unspecified, so
        // getMeasuredHeight is the full content height at that width. The parent must be a View
        // and already laid out, or the width cap is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Starts from the current height, for example 0 after a collapse.
        animateHeight(view, view.getHeight(), view.getMeasuredHeight(), duration, true);
    }

    /** Shrinks a view to height 0. */
    public static void collapse(final View view, long duration) {
        // Ends at height 0 with the view still VISIBLE, since wrapAtEnd is false.
        animateHeight(view, view.getHeight(), 0, duration, false);
    }

    private static void animateHeight(final View view, int from, final int to, long duration, final boolean wrapAtEnd) {
        // Visibility is set first so a GONE view can be seen while it grows.
        view.setVisibility(View.VISIBLE);
        final ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                final int value = (Integer) a.getAnimatedValue();
                // On the last frame of an expand the height becomes WRAP_CONTENT, so the view can
                // follow later content changes. For example, going from 0 to 240 runs through the
                // values, then switches to wrap.
                setHeight(view, (value == to && wrapAtEnd) ? ViewGroup.LayoutParams.WRAP_CONTENT : value);
            }
        });
        anim.start();
    }

    /** The scroll position that shows child (any view inside the scroll view) at the top. */
    public static int getScrollOffset(ScrollView scrollView, View child) {
        int top = 0;
        View v = child;
        // getTop is relative to the parent, so the tops of the child and of each ancestor below
        // the scroll view are added; a child at 40 inside a layout at 100 gives 140. If child is
        // not inside scrollView, the sum runs up to the root.
        while (v != null && v != scrollView) {
            top += v.getTop();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return top;
    }

    /** Makes toolbar the activity's action bar, with the title and the up arrow as asked. */
    public static void setupToolbar(Activity activity, Toolbar toolbar, CharSequence title, boolean homeUp) {
        // The title is set on the toolbar first, so an activity that is not an AppCompatActivity
        // still shows it, though with no action bar or up arrow.
        toolbar.setTitle(title);
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) bar.setDisplayHomeAsUpEnabled(homeUp);
        }
    }

    /** Pads a list container on every side. */
    public static void styleContainer(View container, int paddingPx) {
        container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }
}
