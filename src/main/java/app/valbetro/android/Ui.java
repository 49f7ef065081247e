/*
 * Builds styled Android views for one Activity, with every colour fixed at construction from the
 * night-mode bits of its configuration. Each factory reads the palette fields and converts dp
 * sizes through d. Because the colours are final, a Ui made before a theme change keeps the old
 * palette.
 */
package app.valbetro.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Shared widget helper with one palette for light and dark mode. */
final class Ui {
    final Activity a;
    /**
     * True when the configuration's night-mode bits say night at construction time.
     */
    final boolean dark;
    final int page;
    final int surface;
    final int ink;
    final int muted;
    final int accent;
    final int primaryInk;
    final int soft;
    final int outline;
    /**
     * hero is the header background. heroInk, its text colour, is the same in both modes.
     */
    final int hero;
    final int heroInk;

    public Ui(Activity activity) {
        this.a = activity;
        dark = (activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        page = colorFor("#F6F7F2", "#101613");
        surface = colorFor("#FFFFFF", "#1B2420");
        ink = colorFor("#15241D", "#EDF5EF");
        muted = colorFor("#4C6056", "#B8CABD");
        accent = colorFor("#116550", "#8ADFBF");
        primaryInk = colorFor("#FFFFFF", "#12372A");
        soft = colorFor("#E5F0E7", "#263C31");
        outline = colorFor("#D2DDD3", "#34483C");
        hero = colorFor("#173E32", "#1D4436");
        heroInk = Color.parseColor("#DAF7DA");
    }

    /**
     * Parses the night hex string when dark, otherwise the light one.
     */
    private int colorFor(String light, String night) {
        return Color.parseColor(dark ? night : light);
    }

    /**
     * TextView.setTextSize reads size as sp. Bold text uses the medium sans-serif family rather
     * than a bold style.
     */
    public TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Tints the glyph drawable and pads it equally on all sides. It is hidden from accessibility
     * services as a decorative image.
     */
    public ImageView icon(int color, int paddingDp) {
        ImageView view = new ImageView(a);
        view.setImageResource(R.drawable.glyph);
        view.setColorFilter(color);
        view.setPadding(d(paddingDp), d(paddingDp), d(paddingDp), d(paddingDp));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * LinearLayout is horizontal by default, so only vertical centring is set here.
     */
    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(a);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public LinearLayout col() {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A primary button uses an accent fill with primaryInk text; others use the soft fill with
     * accent text. The ripple draws over a shape with 16 dp rounded corners, and removing the
     * state list animator drops the theme's press elevation.
     */
    public Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(a);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Clear the theme's default minimum width; keep a 48 dp touch height.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(d(48));
        button.setMinimumHeight(d(48));
        button.setTextColor(primary ? primaryInk : accent);
        button.setStateListAnimator(null);
        int background = primary ? accent : soft;
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24777777),
                shape(background, 16), null));
        pad(button, 16, 8);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(d(radiusDp));
        return shape;
    }

    /**
     * Gives a determinate horizontal bar running 0 to 100, with both tints in accent.
     */
    public ProgressBar bar() {
        ProgressBar progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setIndeterminateTintList(ColorStateList.valueOf(accent));
        return progress;
    }

    /**
     * Zero width with weight 1 makes the view take the row's remaining width.
     */
    public void grow(LinearLayout parent, View view) {
        parent.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Adds a spacer along the parent's orientation: size dp tall in a vertical layout and size dp
     * wide otherwise, 1 px across.
     */
    public void gap(LinearLayout parent, int size) {
        View spacer = new View(a);
        if (parent.getOrientation() == LinearLayout.VERTICAL) {
            parent.addView(spacer, new LinearLayout.LayoutParams(1, d(size)));
        } else {
            parent.addView(spacer, new LinearLayout.LayoutParams(d(size), 1));
        }
    }

    public void pad(View view, int horizontalDp, int verticalDp) {
        view.setPadding(d(horizontalDp), d(verticalDp), d(horizontalDp), d(verticalDp));
    }

    /** Converts density-independent pixels to pixels. */
    public int d(float value) {
        // Rounds to the nearest pixel; for example, 48 dp at density 2.75 gives 132 px.
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
}
