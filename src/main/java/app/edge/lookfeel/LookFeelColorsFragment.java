/*
 * Lets the user pick one stored tint (a search bar or widget color, or its icon color, as chosen
 * by the isWidget and isIconColor arguments). The inputs are a hue column, a saturation/value
 * square, fixed swatches, a hex dialog and a transparency slider. Each input handler reads the
 * stored tint, builds a new ARGB value from the shared hsv array or its own input, and writes it
 * back with LookFeelUtils.setSearchBarTint; none of them calls refreshViews itself. refreshViews
 * runs from the preference listener, from onResume and from a one-shot layout listener, and
 * redraws the slider, swatch checks, palette, pointers and hex text from the stored tint and hsv.
 * onStart records the starting tint, and onStop compares against it before sending follow-up
 * updates.
 */
package app.edge.lookfeel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import bridge.BridgeUtils;
import app.core.App;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.BaseSettingsFragment;
import app.util.ClampUtils;
import app.util.ColorUtils;
import app.util.PrefsUtils;
import app.util.ViewUtils;

public class LookFeelColorsFragment extends BaseSettingsFragment {
    private static final String TAG = "LookFeelColorsFrag";

    /**
     * Both flags come from the fragment arguments in onCreateView and pick which stored tint every
     * get and set call in this class touches.
     */
    private boolean isWidget = false;
    private boolean isIconColor = false;
    /**
     * Kept across view recreations: each bitmap is created only while null, and later passes draw
     * over it.
     */
    private Bitmap hueBitmap;
    private Bitmap satValBitmap;
    /**
     * Tint captured in onStart; onStop compares against it to decide whether to call
     * setSearchBarTheme.
     */
    private int originalColor = 0;
    /**
     * Side in pixels of the square palette and height of the hue column, both paletteSatValSize
     * rounded up; stays -1 until onCreateView sets it.
     */
    private int paletteSize = -1;
    /**
     * Hue in degrees 0..360, then saturation and value in 0..1. The touch handlers write parts of
     * it, swatches and hex input overwrite all three, and refreshViews reads it for the pointers
     * and the square.
     */
    private float[] hsv = new float[3];
    /**
     * Hue the square was last drawn for; -1 can never match a hue, so it forces a redraw.
     */
    private float lastHue = -1f;
    /**
     * Set by any preference change seen while registered; onStop then calls
     * BridgeUtils.pushLookAndFeel.
     */
    private boolean prefsChanged = false;

    private SeekBar.OnSeekBarChangeListener transparencyListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
            try {
                // Maps slider position to alpha and keeps the RGB; with max 1000, progress 500
                // gives p 0.5 and alpha round(127.5) = 128.
                float p = (float) progress / seekBar.getMax();
                int oldColor = LookFeelUtils.getSearchBarTint(App.context, isWidget, isIconColor);
                int newAlpha = Math.round(p * 255);
                int newColor = Color.argb(newAlpha, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));

                LookFeelUtils.setSearchBarTint(App.context, isWidget, isIconColor, newColor);
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener hueTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                // Once a drag starts on the column, this stops a scrolling parent from taking over
                // the gesture, so move events keep arriving here.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }

                float relY = motionEvent.getY();

                // Position down the column maps linearly to degrees: with paletteSize 300, y 75
                // gives 90; drags above or below the column clamp to 0 or 360.
                float hue = ClampUtils.clampFloat(relY / paletteSize * 360f, 0f, 360f);
                hsv[0] = hue;

                int currentColor = LookFeelUtils.getSearchBarTint(App.context, isWidget, isIconColor);
                // Only the hue changes; the stored alpha and the saturation and value already in
                // hsv are kept.
                int newColor = Color.HSVToColor(Color.alpha(currentColor), hsv);

                LookFeelUtils.setSearchBarTint(App.context, isWidget, isIconColor, newColor);

                // Returning true claims the gesture so later move events reach this listener.
                return true;
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);

                return false;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener satValTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }

                float relX = motionEvent.getX();
                float relY = motionEvent.getY();

                // Saturation grows left to right and value falls top to bottom, matching the
                // square drawn in refreshViews; with paletteSize 300, x 150 and y 75 give
                // saturation 0.5 and value 0.75.
                hsv[1] = ClampUtils.clampFloat(relX / paletteSize, 0f, 1f);
                hsv[2] = ClampUtils.clampFloat(1f - relY / paletteSize, 0f, 1f);

                int currentColor = LookFeelUtils.getSearchBarTint(App.context, isWidget, isIconColor);
                int newColor = Color.HSVToColor(Color.alpha(currentColor), hsv);

                LookFeelUtils.setSearchBarTint(App.context, isWidget, isIconColor, newColor);

                return true;
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);

                return false;
            }
        }
    };

    private View.OnClickListener wallpaperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(getActivity(), R.string.lookFeel_colors_wallpaperColorsUnavailToast, Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener swatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int currentColor = LookFeelUtils.getSearchBarTint(App.context, isWidget, isIconColor);
                // Each swatch's tag holds its color as a hex string, the same tag refreshViews
                // checks when marking the current swatch.
                String hexTarget = (String) view.getTag();
                int target = Color.parseColor(hexTarget);
                // The swatch supplies only red, green and blue; the stored alpha survives.
                int newColor = Color.argb(Color.alpha(currentColor), Color.red(target), Color.green(target), Color.blue(target));

                // Syncing hsv moves the pointers to the swatch color on the next refresh.
                Color.colorToHSV(newColor, hsv);

                LookFeelUtils.setSearchBarTint(App.context, isWidget, isIconColor, newColor);
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
            }
        }
    };

    private View.OnClickListener hexClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int applyColor = LookFeelUtils.getSearchBarTint(App.context, isWidget, isIconColor);
                // Shows the tint as eight hex digits, alpha first, for example #80FF0000 for
                // half-transparent red.
                String hexOriginal = String.format(Locale.US, "#%08X", applyColor);

                View hexView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_settings_colors_hex_input, null, false);
                EditText edHex = hexView.findViewById(R.id.edHexColor);

                edHex.setText(hexOriginal);

                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            String hexNew = edHex.getText().toString();
                            // Color.parseColor needs the leading #, so adding it lets bare typed
                            // digits work.
                            if (!hexNew.startsWith("#")) {
                                hexNew = "#" + hexNew;
                            }

                            // Unlike swatches, the typed value sets the alpha too, so a six-digit
                            // entry comes back fully opaque. An unparsable entry throws, is
                            // logged, and leaves the tint unchanged.
                            int newColor = Color.parseColor(hexNew);

                            Color.colorToHSV(newColor, hsv);

                            LookFeelUtils.setSearchBarTint(App.context, isWidget, isIconColor, newColor);
                        } catch (Throwable e) {
                            DebugLog.logStackTrace(TAG, e);
                        }
                    }
                };

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(hexView)
                    .setPositiveButton(R.string.lookFeel_colors_hexDialog_setBtn, okListener)
                    .setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
                    .create();

                // Any editor action from the keyboard applies the value as the Set button would,
                // then closes the dialog.
                edHex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();

                        return true;
                    }
                });

                if (dialog.getWindow() != null) {
                    // Opens the soft keyboard along with the dialog so the value can be edited at
                    // once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                dialog.show();
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Any key change sets the flag, not only this tint.
            prefsChanged = true;
            refreshViews();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        refreshViews();

        // pointer positions depend on the laid out views, so refresh once more after layout
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes this a one-shot refresh; refreshViews returns
                    // early on its own if the view is gone.
                    if (getView() != null) {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    refreshViews();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Registered only for the started lifetime; onStop unregisters it.
        PrefsUtils.registerListener(prefsListener);

        originalColor = LookFeelUtils.getSearchBarTint(activity, isWidget, isIconColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        PrefsUtils.unregisterListener(prefsListener);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        int currentColor = LookFeelUtils.getSearchBarTint(activity, isWidget, isIconColor);
        if (currentColor != originalColor) {
            // Any tint change made while the screen was started leads to setSearchBarTheme being
            // called with a null theme.
            LookFeelUtils.setSearchBarTheme(activity, isWidget, null);
        }

        if (prefsChanged) {
            BridgeUtils.pushLookAndFeel(activity);
        }

        // The widget update broadcast goes out on every stop, whether or not anything changed.
        Intent broadcast = LookFeelUtils.createWidgetUpdateIntent(App.context);
        App.context.sendBroadcast(broadcast);
    }

    public void refreshViews() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        try {
            int tint = LookFeelUtils.getSearchBarTint(activity, isWidget, isIconColor);

            SeekBar seekBar = view.findViewById(R.id.seekTransparency);
            int alpha = Color.alpha(tint);
            // Inverse of the slider mapping: alpha 128 with max 1000 gives round(501.96) = 502, so
            // the slider can land a step away from where the user left it.
            int progress = Math.round((float) alpha / 255 * seekBar.getMax());
            // Detaching the listener keeps this programmatic setProgress from running
            // transparencyListener and writing a re-rounded alpha back to the tint.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(transparencyListener);

            ColorScheme wallpaperColors = LookFeelUtils.loadWallpaperPalette(activity);
            LookFeelUtils.applyWallpaperColorSwatches(activity, (ViewGroup) view, wallpaperColors, tint, swatchClickListener, wallpaperClickListener);

            ViewGroup vgSwatches = view.findViewById(R.id.vgPaletteColors);
            ViewUtils.forEachChild(vgSwatches, new ViewUtils.ViewVisitor() {
                @Override
                public void visit(View view) {
                    // Only ImageView children tagged with a hex string are treated as swatches;
                    // other children are skipped.
                    if (view instanceof ImageView && view.getTag() instanceof String) {
                        ImageView imgSwatch = (ImageView) view;

                        String hexColor = (String) view.getTag();
                        int color = Color.parseColor(hexColor);

                        // The swatch matching the current tint shows a check mark; every other
                        // swatch has its image cleared with resource 0.
                        if (ColorUtils.isSameColor(tint, color)) {
                            imgSwatch.setImageResource(R.drawable.ic_check_in_circle);

                            // On a pure white swatch the check is tinted with omni_iconTintColor;
                            // other matches keep the drawable's own colors.
                            if (color == Color.WHITE) {
                                imgSwatch.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.omni_iconTintColor)));
                            } else {
                                imgSwatch.setImageTintList(null);
                            }
                        } else {
                            imgSwatch.setImageResource(0);
                        }
                    }
                }
            });

            // Saturation and value changes do not alter the square, so it is redrawn only when the
            // hue has moved by more than 0.0001 degrees since the last draw.
            if (Math.abs(lastHue - hsv[0]) > 0.0001f) {
                lastHue = hsv[0];

                int w = satValBitmap.getWidth();
                int h = satValBitmap.getHeight();

                int hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
                LinearGradient hueGradient = new LinearGradient(0, 0, w, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
                LinearGradient valGradient = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
                // Multiplying a white-to-hue horizontal gradient by a white-to-black vertical one
                // gives white at top left, the pure hue at top right and black along the bottom.
                ComposeShader shader = new ComposeShader(hueGradient, valGradient, PorterDuff.Mode.MULTIPLY);
                Paint paint = new Paint();
                paint.setShader(shader);
                Canvas c = new Canvas(satValBitmap);
                c.drawPaint(paint);

                ImageView imgSatVal = view.findViewById(R.id.imgSatVal);
                imgSatVal.setImageBitmap(satValBitmap);
            }

            int hueDim = getResources().getDimensionPixelSize(R.dimen.paletteHuePointerHeight);
            // Centres the pointer on the hue position: with paletteSize 300 and hue 180 it sits
            // 150 pixels down from the column's own y, minus half its height.
            int huePtrY = ClampUtils.clampInt(Math.round(hsv[0] / 360f * paletteSize), 0, paletteSize) - hueDim / 2;
            ImageView imgHue = view.findViewById(R.id.imgHue);
            ImageView imgHuePtr = view.findViewById(R.id.imgHuePointer);
            imgHuePtr.setY(imgHue.getY() + huePtrY);

            int satValDim = getResources().getDimensionPixelSize(R.dimen.paletteSatValPointerSize);
            // Same centring for the square: saturation 0.5 and value 0.75 with paletteSize 300
            // give x 150 and y 75 before half the pointer size is subtracted.
            int satValPtrX = ClampUtils.clampInt(Math.round(hsv[1] * paletteSize), 0, paletteSize) - satValDim / 2;
            int satValPtrY = ClampUtils.clampInt(Math.round((1f - hsv[2]) * paletteSize), 0, paletteSize) - satValDim / 2;
            ImageView imgSatVal = view.findViewById(R.id.imgSatVal);
            ImageView imgSatValPtr = view.findViewById(R.id.imgSatValPointer);
            imgSatValPtr.setX(imgSatVal.getX() + satValPtrX);
            imgSatValPtr.setY(imgSatVal.getY() + satValPtrY);

            // Integer.toHexString does not pad, so an alpha below 0x10 yields fewer than eight
            // digits; for example 0x0AFF0000 shows as #AFF0000.
            String hexTint = "#" + Integer.toHexString(tint).toUpperCase(Locale.US);
            TextView edTint = view.findViewById(R.id.edHexColor);
            edTint.setText(hexTint);

            LookFeelUtils.inflatePreviewSearchBar(activity, (ViewGroup) view.findViewById(R.id.vgPreviewContainer), isWidget);
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Bundle args = getArguments();
        // Without both flags the fragment shows no view at all.
        if (args == null || !args.containsKey("isWidget") || !args.containsKey("isIconColor")) {
            return null;
        }

        isWidget = args.getBoolean("isWidget");
        isIconColor = args.getBoolean("isIconColor");

        View fragView = inflater.inflate(R.layout.settings_frag_look_feel_colors, viewGroup, false);

        int tint = LookFeelUtils.getSearchBarTint(activity, isWidget, isIconColor);
        Color.colorToHSV(tint, hsv);
        // Forces the first refreshViews to paint the square for the starting hue.
        lastHue = -1f;

        SeekBar seekBar = fragView.findViewById(R.id.seekTransparency);
        // 1000 steps move the slider more finely than 255 alpha levels. transparencyListener and
        // refreshViews both scale by getMax, so they follow this value.
        seekBar.setMax(1000);

        ViewGroup vgSwatches = fragView.findViewById(R.id.vgPaletteColors);
        ViewUtils.forEachChild(vgSwatches, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View swatch) {
                if (swatch instanceof ImageView && swatch.getTag() instanceof String) {
                    swatch.setOnClickListener(swatchClickListener);
                }
            }
        });

        int hueW = (int) Math.ceil(getResources().getDimension(R.dimen.paletteHueWidth));
        int hueH = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));
        // Both touch handlers and the pointer math divide by paletteSize.
        paletteSize = hueH;

        if (hueBitmap == null) {
            hueBitmap = Bitmap.createBitmap(hueW, hueH, Bitmap.Config.ARGB_8888);
        }

        int[] hueColors = new int[hueH];
        // One hue per pixel row: with hueH 300 the step is 1.2 degrees, so rows run from 0 to
        // 358.8.
        float step = 360f / hueH;
        float[] hsvColors = new float[] { 0f, 1f, 1f };
        for (int y = 0; y < hueH; ++y) {
            hsvColors[0] = y * step;
            hueColors[y] = Color.HSVToColor(hsvColors);
        }

        Paint huePaint = new Paint();
        // With null positions, the row colors are spaced evenly along the line from the bitmap's
        // top-left corner to its bottom-right corner.
        LinearGradient hueGradient = new LinearGradient(0, 0, hueW, hueH, hueColors, null, Shader.TileMode.CLAMP);
        huePaint.setShader(hueGradient);
        Canvas c = new Canvas(hueBitmap);
        c.drawPaint(huePaint);

        ImageView imgHue = fragView.findViewById(R.id.imgHue);
        imgHue.setImageBitmap(hueBitmap);
        imgHue.setOnTouchListener(hueTouchListener);

        int pokerW = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));
        // The square is the same size as paletteSize, which is why both touch handlers divide x
        // and y by it.
        int pokerH = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));

        if (satValBitmap == null) {
            satValBitmap = Bitmap.createBitmap(pokerW, pokerH, Bitmap.Config.ARGB_8888);
        }

        ImageView imgSatVal = fragView.findViewById(R.id.imgSatVal);
        imgSatVal.setOnTouchListener(satValTouchListener);

        TextView edHexTint = fragView.findViewById(R.id.edHexColor);
        edHexTint.setOnClickListener(hexClickListener);

        // Each of the four flag combinations sets its own title.
        if (!isWidget && !isIconColor) {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_searchBarColor));
        }

        if (!isWidget && isIconColor) {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_searchIconColor));
        }

        if (isWidget && !isIconColor) {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_widgetBarColor));
        }

        if (isWidget && isIconColor) {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_widgetIconColor));
        }

        setHomeUpEnabled(true);

        return fragView;
    }
}
