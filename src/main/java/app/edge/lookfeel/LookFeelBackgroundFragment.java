/*
 * Runs a settings screen that picks the search background: either the blurred wallpaper or a solid
 * color. The solid color can be set from swatches, a hue strip, a saturation/value square, a hex
 * dialog and a transparency slider. Every handler writes its value through LookFeelUtils;
 * preference changes and the registered broadcasts then call refreshUi, which reads the stored
 * values back and redraws check marks, sliders, handles and the preview. The shared hsv array
 * carries hue, saturation and value between the handlers and refreshUi. onCreateView must run
 * first so that paletteSize and both bitmaps exist.
 */
package app.edge.lookfeel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import app.core.App;
import app.core.DebugLog;
import bridge.BridgeUtils;
import imaging.BlurHelper;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.omni.WallpaperUpdateController;
import ninja.sesame.app.edge.settings.BaseSettingsFragment;
import ninja.sesame.app.edge.settings.SettingsItemView;

import app.util.ClampUtils;
import app.util.ColorUtils;
import app.util.ImageUtils;
import app.util.PrefsUtils;
import app.util.SystemUtils;
import app.util.ViewUtils;

public class LookFeelBackgroundFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LookFeelBackgroundFrag";

    /**
     * Used only in refreshUi, to blur the small thumbnail made from the cached wallpaper.
     */
    private BlurHelper blurHelper = new BlurHelper(0.5f);
    /**
     * blurredBitmap holds the hue strip gradient and satValBitmap holds the saturation/value
     * square. Each is created only while null, so it is reused when the view is recreated.
     */
    private Bitmap blurredBitmap, satValBitmap;
    /**
     * Stays -1 until onCreateView sets it to the pixel height of the palette. The touch handlers
     * divide by it and refreshUi multiplies by it, so neither may run before that.
     */
    private int paletteSize = -1;
    /**
     * Current color as hue (0–360), saturation (0–1) and value (0–1). It is seeded from the stored
     * color in onCreateView and overwritten by every color handler before the color is saved.
     */
    private float[] hsv = new float[3];
    /**
     * -1 can never equal a real hue, so the first refreshUi after onCreateView always draws the
     * saturation/value square.
     */
    private float lastHue = -1f;
    /**
     * Set by any preference change; onStop checks it to decide whether to push the look-and-feel
     * settings.
     */
    private boolean prefsChanged = false;

    private View.OnClickListener onBackgroundTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag is the boolean that refreshUi sets: true on the wallpaper row and false
                // on the solid color row.
                boolean wallpaperType = (boolean) view.getTag();
                LookFeelUtils.setOmniBackgroundUseWallpaper(view.getContext(), wallpaperType);
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    };

    private View.OnClickListener onWallpaperColorsUnavailable = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Click handler that refreshUi passes to applyWallpaperColorSwatches together with the
            // normal swatch handler.
            Toast.makeText(getActivity(),
                    R.string.lookFeel_colors_wallpaperColorsUnavailToast,
                    Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener onPaletteColorClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {

                Context context = view.getContext();

                // Only RGB comes from the swatch and the stored alpha is kept, so picking a swatch
                // does not reset transparency. For example, stored 0x80FFFFFF plus tapped
                // "#FF0000" gives 0x80FF0000.
                int memColor = LookFeelUtils.getBackgroundColor(context);
                int tappedColor = Color.parseColor((String) view.getTag());

                int newColor = Color.argb(
                        Color.alpha(memColor),
                        Color.red(tappedColor),
                        Color.green(tappedColor),
                        Color.blue(tappedColor)
                );

                // hsv is updated before saving because the save triggers refreshUi, which reads
                // hsv to place the handles and redraw the square.
                float[] hsv = getHsv();
                Color.colorToHSV(newColor, hsv);

                LookFeelUtils.setOmniBackgroundColor(context, newColor);

            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener blurSeekListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                // The bar's max is 2500, so the radius runs from 0 to 25; progress 1250 gives
                // 12.5. The value is written only when the drag ends, not on every step.
                final float radiusPct = seekBar.getProgress() / 100f;
                Context context = seekBar.getContext();
                LookFeelUtils.setBlurRadius(context, radiusPct);
                // The serial executor makes wallpaper updates run one at a time, in the order they
                // were started.
                new WallpaperUpdateController.WallpaperUpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    };

    private View.OnClickListener onBlurMultiplierClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            final CharSequence[] options = new CharSequence[] {
                getString(R.string.lookFeel_background_blurMultiplier_1x),
                getString(R.string.lookFeel_background_blurMultiplier_2x),
                getString(R.string.lookFeel_background_blurMultiplier_4x),
                getString(R.string.lookFeel_background_blurMultiplier_8x)
            };

            final int curMult = LookFeelUtils.getBlurMultiplier(activity);
            final int curOption;
            // Maps the stored multiplier to a dialog row. Any value other than 1, 2 or 4 shows the
            // 8x row as selected.
            switch (curMult) {
                case 1:
                    curOption = 0;
                    break;

                case 2:
                    curOption = 1;
                    break;

                case 4:
                    curOption = 2;
                    break;

                case 8:
                default:
                    curOption = 3;
                    break;
            }

            final DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newMult;
                    // Reverse mapping from row to multiplier; any unexpected index falls back to
                    // 4.
                    switch (which) {
                        case 0:
                            newMult = 1;
                            break;
                        case 1:
                            newMult = 2;
                            break;
                        case 3:
                            newMult = 8;
                            break;
                        case 2:
                        default:
                            newMult = 4;
                            break;
                    }
                    // Saving the multiplier fires the preference listener, which refreshes the
                    // detail text under the item.
                    LookFeelUtils.setBlurMultiplier(activity, newMult);
                    dialog.dismiss();
                    new WallpaperUpdateController.WallpaperUpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            };

            new AlertDialog.Builder(activity)
                .setTitle(R.string.lookFeel_background_blurMultiplierLabel)
                .setSingleChoiceItems(options, curOption, onSelect)
                .show();
        }
    };

    private SeekBar.OnSeekBarChangeListener transparencySeekListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            try {

                // The max is 1000, so progress 500 gives pct 0.5 and alpha Math.round(127.5) =
                // 128. Only the alpha byte of the stored color changes.
                float pct = progress / (float) seekBar.getMax();

                int memColor = LookFeelUtils.getBackgroundColor(seekBar.getContext());
                int alpha = Math.round(pct * 255f);
                int newColor = androidx.core.graphics.ColorUtils.setAlphaComponent(memColor, alpha);

                LookFeelUtils.setOmniBackgroundColor(seekBar.getContext(), newColor);

            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener hueTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            try {

                // Stops ancestor views from taking over the gesture once the finger goes down on
                // the strip, so dragging keeps changing the hue.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }

                // The strip height equals paletteSize, because onCreateView builds the strip with
                // the square's dimension as its height. With size 300, a touch at y=150 gives hue
                // 180; touches above or below the view clamp to 0 or 360.
                float viewHeight = getPaletteSize();
                float hue = (motionEvent.getY() / viewHeight) * 360f;
                hue = ClampUtils.clampFloat(hue, 0f, 360f);
                getHsv()[0] = hue;

                int memColor = LookFeelUtils.getBackgroundColor(view.getContext());
                // Keeps the stored alpha and rebuilds RGB from the updated hue plus the current
                // saturation and value.
                int newColor = Color.HSVToColor(Color.alpha(memColor), getHsv());
                LookFeelUtils.setOmniBackgroundColor(view.getContext(), newColor);

                return true;

            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
                return false;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener satValTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            try {

                // Same as in the hue strip: ancestors are told not to intercept, so the drag stays
                // on the square.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }

                float viewWidth = getPaletteSize();
                float viewHeight = getPaletteSize();

                // X maps to saturation from left to right. Y is inverted so the top edge is full
                // value. With size 300, a touch at (75, 75) gives saturation 0.25 and value 0.75.
                float sat = motionEvent.getX() / viewWidth;
                sat = ClampUtils.clampFloat(sat, 0f, 1f);
                getHsv()[1] = sat;

                float val = 1f - (motionEvent.getY() / viewHeight);
                val = ClampUtils.clampFloat(val, 0f, 1f);
                getHsv()[2] = val;

                int memColor = LookFeelUtils.getBackgroundColor(view.getContext());
                int newColor = Color.HSVToColor(Color.alpha(memColor), getHsv());
                LookFeelUtils.setOmniBackgroundColor(view.getContext(), newColor);

                return true;

            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
                return false;
            }
        }
    };

    private View.OnClickListener onHexInputClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {

                int curColor = LookFeelUtils.getBackgroundColor(view.getContext());
                // %08X writes all eight hex digits with alpha first, so 50%-alpha red shows as
                // #80FF0000.
                final String hexColor = String.format(Locale.US, "#%08X", curColor);

                View container = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_settings_colors_hex_input, null, false);
                final EditText edHexColor = (EditText) container.findViewById(R.id.edHexColor);

                edHexColor.setText(hexColor);

                final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {

                            String hexRgb = edHexColor.getText().toString();

                            // Input is accepted with or without a leading '#'. parseColor takes
                            // #RRGGBB or #AARRGGBB; anything it rejects throws, the catch logs it,
                            // and nothing is saved.
                            if (!hexRgb.startsWith("#")) {
                                hexRgb = "#" + hexRgb;
                            }

                            int newColor = Color.parseColor(hexRgb);

                            // convert newColor to hsv
                            float[] hsv = getHsv();
                            Color.colorToHSV(newColor, hsv);

                            // Saving here fires the preference listener, which redraws the screen
                            // with the new color.
                            LookFeelUtils.setOmniBackgroundColor(App.context, newColor);

                        } catch (Throwable t) {
                            DebugLog.logException(TAG, t);
                        }
                    }
                };

                final Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setView(container)
                        .setPositiveButton(R.string.lookFeel_colors_hexDialog_setBtn, positiveListener)
                        .setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener)
                        .create();

                // Any editor action, such as the keyboard's done key, runs the same code as the
                // Set button and then closes the dialog.
                edHexColor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                        return true;
                    }
                });

                // Asks for the soft keyboard to be shown as soon as the dialog appears.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                dialog.show();


            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }

        }
    };

    // refreshes the UI on data, state, wallpaper and time changes
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshUi();
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    };

    /**
     * Refreshes on every resume, so values that changed while the fragment was stopped are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    public void onStart() {
        super.onStart();

        PrefsUtils.registerListener(this);

        // App actions are delivered through the in-app broadcast manager. The time and timezone
        // actions below are system broadcasts, so the same receiver is also registered on the app
        // context.
        IntentFilter timeChangeIntentFilter = SystemUtils.intentFilterForActions(
            "ninja.sesame.app.action.LINK_DATA_UPDATED",
            "ninja.sesame.app.action.UPDATE_SERVICE_STATE",
            "ninja.sesame.app.action.UPDATE_PURCHASE_STATE",
            "ninja.sesame.app.action.UPDATED_WALLPAPER_BACKGROUND"
        );

        IntentFilter sysIntentFilter = SystemUtils.intentFilterForActions(
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED
        );

        // The receiver is registered in two places, and onStop unregisters it from both.
        App.broadcastManager.registerReceiver(timeChangeReceiver, timeChangeIntentFilter);
        App.context.registerReceiver(timeChangeReceiver, sysIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        PrefsUtils.unregisterListener(this);

        App.broadcastManager.unregisterReceiver(timeChangeReceiver);
        App.context.unregisterReceiver(timeChangeReceiver);

        // Pushes the look-and-feel settings at most once per stop, and only if some preference
        // changed.
        if (prefsChanged) {
            BridgeUtils.pushLookAndFeel(App.context);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.settings_frag_look_feel_background, container, false);

        // Seeds hsv from the stored color. Resetting lastHue makes the first refresh draw the
        // square into the newly inflated view.
        Color.colorToHSV(LookFeelUtils.getBackgroundColor(activity), hsv);
        lastHue = -1f;

        final SeekBar seekTransparency = (SeekBar) view.findViewById(R.id.seekTransparency);
        // 1000 steps, while the alpha channel has only 256 levels; refreshUi and the listener
        // convert between them by ratio.
        seekTransparency.setMax(1000);

        final SeekBar seekBlur = (SeekBar) view.findViewById(R.id.seekBlur);
        // The progress is the blur radius times 100, so hundredths of the 0–25 range can be
        // chosen.
        seekBlur.setMax(2500); // 25 * 100

        final View itmBlurMulti = view.findViewById(R.id.itmBlurMulti);
        itmBlurMulti.setOnClickListener(onBlurMultiplierClick);

        // Swatches are the ImageViews whose tag is a color string; only those get the swatch click
        // handler.
        ViewUtils.visitViews((ViewGroup) view.findViewById(R.id.vgPaletteColors), new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view instanceof ImageView && view.getTag() instanceof String) {
                    view.setOnClickListener(onPaletteColorClick);
                }
            }
        });

        // The strip is paletteHueWidth wide but as tall as the saturation/value square, and
        // paletteSize stores that shared height.
        int hueWidthInt = (int) Math.ceil(getResources().getDimension(R.dimen.paletteHueWidth));
        int hueHeightInt = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));
        paletteSize = hueHeightInt;

        if (blurredBitmap == null) {
            blurredBitmap = Bitmap.createBitmap(hueWidthInt, hueHeightInt, Bitmap.Config.ARGB_8888);
        }

        // One fully saturated, full-value color per pixel row, hue = i × 360/height. With height
        // 360 that is 1° per row, and the last row is 359°.
        int[] colors = new int[hueHeightInt];

        float interval = 360f / hueHeightInt;
        float[] hsv = new float[]{0, 1f, 1f};

        for (int i = 0; i < hueHeightInt; i++) {
            hsv[0] = i * interval;
            colors[i] = Color.HSVToColor(hsv);
        }

        // With null positions, the colors are spread evenly along the line from the top-left to
        // the bottom-right corner.
        Shader shader = new LinearGradient(0, 0, hueWidthInt, hueHeightInt,
                colors, null, Shader.TileMode.CLAMP);

        Paint p = new Paint();
        p.setShader(shader);

        Canvas canvas = new Canvas(blurredBitmap);
        canvas.drawPaint(p);

        ImageView imgHue = (ImageView) view.findViewById(R.id.imgHue);
        imgHue.setImageBitmap(blurredBitmap);
        imgHue.setOnTouchListener(hueTouchListener);

        // Both sides come from paletteSatValSize, so the square's side equals paletteSize, which
        // the touch math relies on.
        final int satHeightInt = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));
        final int valWidthInt = (int) Math.ceil(getResources().getDimension(R.dimen.paletteSatValSize));

        if (satValBitmap == null) {
            satValBitmap = Bitmap.createBitmap(satHeightInt, valWidthInt, Bitmap.Config.ARGB_8888);
        }

        ImageView imgSatVal = (ImageView) view.findViewById(R.id.imgSatVal);
        // The square's image is set in refreshUi, which draws it for the current hue.
        imgSatVal.setOnTouchListener(satValTouchListener);

        TextView edHexColor = (TextView) view.findViewById(R.id.edHexColor);
        edHexColor.setOnClickListener(onHexInputClick);

        setTitle2(getString(R.string.app_fragName_lookFeel_searchBackground));
        setHomeUpEnabled(true);

        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key counts as a change, and the whole screen is refreshed from the stored values.
        prefsChanged = true;
        refreshUi();
    }

    private float[] getHsv() {
        return hsv;
    }

    private int getPaletteSize() {
        return paletteSize;
    }

    /**
     * Returns early when the fragment has no activity or view, for example when a broadcast
     * arrives after the view has been destroyed.
     */
    private void refreshUi() {
        final FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        final View v = getView();
        if (v == null) { return; }

        boolean usingWallpaperBG = LookFeelUtils.isWallpaperBackgroundUsed(activity);
        int searchBgColor = LookFeelUtils.getBackgroundColor(activity);
        float blurRadiusPct = LookFeelUtils.getBlurRadius(activity);
        int blurMultiplier = LookFeelUtils.getBlurMultiplier(activity);

        // Background type
        ViewGroup vgWallpaperBackground = (ViewGroup) v.findViewById(R.id.vgWallpaperBackground);
        ImageView imgWallpaperIcon = (ImageView) vgWallpaperBackground.findViewById(R.id.imgIcon);
        // The thumbnail is the cached wallpaper scaled to 48dp square and then blurred; when no
        // cached file loads, the background is cleared.
        Bitmap blurredBg = ImageUtils.loadCachedBitmap(activity, "blurredWallpaper.png");
        if (blurredBg != null) {

            int imgSizeInt = Math.round(SystemUtils.dpToPx(48f));
            blurredBg = Bitmap.createScaledBitmap(blurredBg, imgSizeInt, imgSizeInt, true);
            blurredBg = blurHelper.blur(blurredBg);

            imgWallpaperIcon.setBackground(new BitmapDrawable(getResources(), blurredBg));

        } else {
            imgWallpaperIcon.setBackground(null);
        }

        // These tags tell onBackgroundTypeClick which background type each row selects.
        vgWallpaperBackground.setTag(true);
        vgWallpaperBackground.setOnClickListener(onBackgroundTypeClick);

        ViewGroup vgSolidColorBackground = (ViewGroup) v.findViewById(R.id.vgSolidColorBackground);
        ImageView imgSolidColorIcon = (ImageView) vgSolidColorBackground.findViewById(R.id.imgIcon);
        // The icon is tinted with the stored color at full opacity, so it stays visible even when
        // the chosen color is transparent.
        ColorStateList damnTint = ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(searchBgColor, 255));
        ViewCompat.setBackgroundTintList(imgSolidColorIcon, damnTint);
        vgSolidColorBackground.setTag(false);
        vgSolidColorBackground.setOnClickListener(onBackgroundTypeClick);

        // Resource 0 clears the image, so the check mark appears only on the selected type.
        imgWallpaperIcon.setImageResource(usingWallpaperBG
            ? R.drawable.ic_check_in_circle
            : 0);

        imgSolidColorIcon.setImageResource(usingWallpaperBG
            ? 0
            : R.drawable.ic_check_in_circle);

        // Only the options for the selected type are shown; the other group is removed from the
        // layout.
        v.findViewById(R.id.vgWallpaperOptions).setVisibility(usingWallpaperBG
            ? View.VISIBLE
            : View.GONE);

        v.findViewById(R.id.vgSolidColorOptions).setVisibility(usingWallpaperBG
            ? View.GONE
            : View.VISIBLE);

        // Blur wallpaper
        SeekBar seekBlur = (SeekBar) v.findViewById(R.id.seekBlur);
        // The listener is detached while the stored value is applied, so the programmatic
        // setProgress does not run the handler.
        seekBlur.setOnSeekBarChangeListener(null);
        // The stored radius runs from 0 to 25, so multiplying by 100 gives the bar's 0–2500 range;
        // the int cast truncates.
        seekBlur.setProgress((int) (blurRadiusPct * 100f));
        seekBlur.setOnSeekBarChangeListener(blurSeekListener);

        SettingsItemView itmSize = (SettingsItemView) v.findViewById(R.id.itmBlurMulti);
        String blurMultDesc = null;
        // A multiplier other than 1, 2, 4 or 8 leaves the detail text null.
        switch (blurMultiplier) {
            case 1:
                blurMultDesc = getString(R.string.lookFeel_background_blurMultiplier_1x);
                break;
            case 2:
                blurMultDesc = getString(R.string.lookFeel_background_blurMultiplier_2x);
                break;
            case 4:
                blurMultDesc = getString(R.string.lookFeel_background_blurMultiplier_4x);
                break;
            case 8:
                blurMultDesc = getString(R.string.lookFeel_background_blurMultiplier_8x);
                break;
        }
        itmSize.setDetails(blurMultDesc);

        // Transparent background
        SeekBar seekTransparency = (SeekBar) v.findViewById(R.id.seekTransparency);
        // Converts the alpha back to the 0–1000 bar: alpha 128 gives 0.502 and then progress 502.
        float currentAlphaPct = Color.alpha(searchBgColor) / 255f;
        int progress = Math.round(currentAlphaPct * seekTransparency.getMax());

        // As with the blur bar, the transparency listener is detached so that setting the stored
        // value does not write the color back.
        seekTransparency.setOnSeekBarChangeListener(null);
        seekTransparency.setProgress(progress);
        seekTransparency.setOnSeekBarChangeListener(transparencySeekListener);

        // (if available) wallpaper colors
        ColorScheme wallpaperScheme = LookFeelUtils.loadWallpaperPalette(activity);
        // Gets both click handlers and the current color along with the loaded scheme.
        LookFeelUtils.applyWallpaperColorSwatches(activity, (ViewGroup) v, wallpaperScheme, searchBgColor,
            onPaletteColorClick, onWallpaperColorsUnavailable);

        // highlight selected color

        ViewGroup vgPaletteColors = (ViewGroup) v.findViewById(R.id.vgPaletteColors);
        ViewUtils.visitViews(vgPaletteColors, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view instanceof ImageView && view.getTag() instanceof String) {
                    ImageView imgPaletteColor = (ImageView) view;
                    // The tag string is parsed again to compare the swatch with the stored color.
                    int swatchColor = Color.parseColor((String) view.getTag());

                    // A check mark marks each swatch that ColorUtils.isSameColor matches to the
                    // stored color. The white swatch gets an explicit tint so the mark is visible
                    // on it; every other swatch has its tint cleared.
                    boolean paletteSelected = ColorUtils.isSameColor(searchBgColor, swatchColor);
                    if (paletteSelected) {
                        imgPaletteColor.setImageResource(R.drawable.ic_check_in_circle);

                        if (swatchColor == Color.WHITE) {
                            imgPaletteColor.setImageTintList(
                                    ColorStateList.valueOf(getResources().getColor(R.color.omni_iconTintColor)));
                        } else {
                            imgPaletteColor.setImageTintList(null);
                        }

                    } else {
                        // Resource 0 removes the check mark from swatches that do not match.
                        imgPaletteColor.setImageResource(0);
                    }
                }
            }
        });

        // The square depends only on hue, so it is redrawn only when the hue moved by more than
        // 0.0001°. Changes to saturation, value or alpha skip the redraw.
        if (Math.abs(lastHue - getHsv()[0]) > 0.0001f) {
            lastHue = getHsv()[0];

            int newWidth = satValBitmap.getWidth();
            int newHeight = satValBitmap.getHeight();

            int newMainColor = Color.HSVToColor(new float[] { getHsv()[0], 1f, 1f });

            // Horizontal white-to-pure-hue multiplied by vertical white-to-black gives white at
            // the top-left, the pure hue at the top-right and black along the bottom.
            Shader xShader = new LinearGradient(0, 0, newWidth, 0, Color.WHITE, newMainColor, Shader.TileMode.CLAMP);
            Shader yShader = new LinearGradient(0, 0, 0, newHeight, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            ComposeShader compositeShader = new ComposeShader(xShader, yShader, PorterDuff.Mode.MULTIPLY);

            Paint p = new Paint();
            p.setShader(compositeShader);

            Canvas canvas = new Canvas(satValBitmap);
            canvas.drawPaint(p);

            ImageView imgSatValView = (ImageView) v.findViewById(R.id.imgSatVal);
            imgSatValView.setImageBitmap(satValBitmap);
        }

        // now position the hue/sat/val handles for the current color
        int satValHandleSize = getResources().getDimensionPixelSize(R.dimen.paletteSatValPointerSize);
        int hueHandleHeight = getResources().getDimensionPixelSize(R.dimen.paletteHuePointerHeight);

        int hueHeightInt = getPaletteSize();
        int satValDimenInt = getPaletteSize(); // we reuse here because we created this in onCreateView

        // Hue 180 on a 300 px strip gives row 150. Subtracting half the handle height centers the
        // handle on that row, so a 20 px handle gets y = 140.
        float hueScrollProgressF = (getHsv()[0] / 360f) * hueHeightInt;
        int hueScrollProgressInt = ClampUtils.clampInt(Math.round(hueScrollProgressF), 0, hueHeightInt);
        int hueHandleY = hueScrollProgressInt - hueHandleHeight / 2;

        ImageView imgHueView = (ImageView) v.findViewById(R.id.imgHue);
        ImageView imgHuePointerView = (ImageView) v.findViewById(R.id.imgHuePointer);
        imgHuePointerView.setY(imgHueView.getY() + hueHandleY);

        // Saturation 0.25 and value 0.75 on a 300 px square give (75, 75). Subtracting half of a
        // 24 px handle places it at (63, 63), offset from the square's own position.
        int satScrollProgressInt = ClampUtils.clampInt(Math.round(getHsv()[1] * satValDimenInt), 0, satValDimenInt);
        int valScrollProgressInt = ClampUtils.clampInt(Math.round((1f - getHsv()[2]) * satValDimenInt), 0, satValDimenInt);
        int satHandleX = satScrollProgressInt - (satValHandleSize / 2);
        int satHandleY = valScrollProgressInt - (satValHandleSize / 2);

        ImageView imgSatValView = (ImageView) v.findViewById(R.id.imgSatVal);
        ImageView imgSatValPointerView = (ImageView) v.findViewById(R.id.imgSatValPointer);
        imgSatValPointerView.setX(imgSatValView.getX() + satHandleX);
        imgSatValPointerView.setY(imgSatValView.getY() + satHandleY);

        // also EdHexColor here
        String newHexColor = "#" + Integer.toHexString(searchBgColor).toUpperCase(Locale.US);
        TextView edHexColor = (TextView) v.findViewById(R.id.edHexColor);
        edHexColor.setText(newHexColor);

        // Finally re-inflate the preview search view
        LookFeelUtils.inflatePreviewSearchBar(activity, (ViewGroup) v.findViewById(R.id.vgPreviewContainer), false);
    }

}
