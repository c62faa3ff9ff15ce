/*
 * Builds styled Android views in code from a shared palette of ARGB colors and a dp converter:
 * vertical columns, cards, text, buttons, input fields, spinners, badges and dividers. Most
 * factories size their padding and corner radii through dp and shape, so each measure is scaled by
 * the screen density when the view is built. Both button kinds go through one private builder that
 * takes a state-aware background wrapped in a ripple. Fields pick their background from a state
 * list, and spinners from a layer list with a drawn chevron on top. Every factory except column,
 * text and spinner sets LinearLayout layout params, so those views expect a LinearLayout parent.
 */
package com.obterex.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class NativeUi {
  /**
   * Shared palette, all fully opaque ARGB, passed straight to setColor, setTextColor and the shape
   * helper.
   */
  public static final int INK = 0xff172b35;
  public static final int MUTED = 0xff5f707a;
  public static final int LINE = 0xffe5ebee;
  public static final int SURFACE = 0xffffffff;
  public static final int BACKGROUND = 0xfff4f7f8;
  public static final int PRIMARY = 0xff174f46;
  public static final int PRIMARY_DARK = 0xff103d36;
  public static final int MINT = 0xffcde4d9;
  public static final int SOFT = 0xffecf4f1;
  public static final int DANGER = 0xffb94d52;
  public static final int GOLD = 0xffb88b4a;
  /**
   * Disabled fill and text colors, used only by the button state lists below.
   */
  private static final int DISABLED = 0xffe9eef0;
  private static final int DISABLED_TEXT = 0xff8a969e;
  private NativeUi() {}

  /**
   * Converts dp to pixels, rounding to the nearest pixel: 16 dp at density 2.75 gives 44 px. The 1
   * dp strokes elsewhere clamp the result to at least 1 px in case it rounds to 0.
   */
  public static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * A plain vertical LinearLayout with no padding or layout params; card builds on it.
   */
  public static LinearLayout column(Context context) {
    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  /**
   * Rounded rectangle with the radius given in dp. A strokeColor of 0 means no border, so a fully
   * transparent stroke cannot be requested; any other color draws a 1 dp border of at least 1 px.
   */
  public static GradientDrawable shape(Context context, int color, int radiusDp, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radiusDp));
    if (strokeColor != 0) drawable.setStroke(Math.max(1, dp(context, 1)), strokeColor);
    return drawable;
  }

  public static TextView text(Context context, String value, int sp, int color, boolean bold) {
    TextView view = new TextView(context);
    // Both null and the literal text "null" display as empty text.
    view.setText(value == null || value.equals("null") ? "" : value);
    // The single-argument setTextSize reads the int as sp, so the size follows the user's font
    // scale.
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    // Boldness comes from choosing the medium family with NORMAL style, not from a bold style
    // flag.
    view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    // Adds 3 dp between lines on top of the normal line height (multiplier 1), and 3 dp above and
    // below to replace the font padding turned off above.
    view.setLineSpacing(dp(context, 3), 1f);
    view.setPadding(0, dp(context, 3), 0, dp(context, 3));
    return view;
  }

  public static LinearLayout card(Context context, int background) {
    LinearLayout view = column(context);
    int pad = dp(context, 16);
    view.setPadding(pad, pad, pad, pad);
    // Only an exactly SURFACE (white) card gets a LINE border and 1 dp elevation; tinted cards are
    // flat and borderless.
    view.setBackground(shape(context, background, 16, background == SURFACE ? LINE : 0));
    if (background == SURFACE) view.setElevation(dp(context, 1));
    // Clips children to the rounded outline of the background, so content cannot show past the 16
    // dp corners.
    view.setClipToOutline(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(context, 12);
    view.setLayoutParams(params);
    return view;
  }

  /**
   * Primary buttons get a dark fill, white text and a white ripple at alpha 0x26. Secondary
   * buttons get a white fill with a LINE border, PRIMARY text and a PRIMARY-tinted ripple at alpha
   * 0x14. Both stretch to full width with 14 dp of side padding.
   */
  public static Button button(Context context, String label, Runnable action, boolean primary) {
    int background = primary ? PRIMARY : SURFACE;
    int text = primary ? SURFACE : PRIMARY;
    Button button = baseButton(context, label, action, text, 14,
        buttonBackground(context, background, primary ? PRIMARY : LINE,
            primary ? 0x26ffffff : 0x14174f46));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // These 4 dp margins add to the 4 dp inset inside the background. Two stacked buttons
    // therefore show 4+4+4+4 = 16 dp between their visible shapes.
    params.topMargin = dp(context, 4);
    params.bottomMargin = dp(context, 4);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * A transparent, borderless, wrap-content button with PRIMARY text and 10 dp of side padding. It
   * still keeps the 48 dp minimum set by baseButton.
   */
  public static Button smallButton(Context context, String label, Runnable action) {
    Button button = baseButton(context, label, action, PRIMARY, 10,
        buttonBackground(context, 0x00000000, 0, 0x18174f46));
    button.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return button;
  }

  /**
   * Shared setup for both button kinds. The label keeps its case and wraps onto several lines
   * instead of being cut with an ellipsis. A null action leaves the button with no click listener.
   */
  private static Button baseButton(Context context, String label, Runnable action, int textColor,
      int horizontalDp, Drawable backgroundDrawable) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(14f);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setLetterSpacing(0.005f);
    button.setSingleLine(false);
    button.setEllipsize(null);
    button.setGravity(Gravity.CENTER);
    button.setTextColor(buttonText(textColor));
    // Dropping the state list animator and elevation removes the theme's press shadow. Clearing
    // the tint keeps a theme tint from recoloring the custom background.
    button.setStateListAnimator(null);
    button.setElevation(0f);
    button.setBackgroundTintList(null);
    button.setBackground(backgroundDrawable);
    // TextView's setMinWidth/setMinHeight and View's setMinimumWidth/setMinimumHeight are separate
    // minimums, so both pairs get the 48 dp floor.
    int minimum = dp(context, 48);
    button.setMinWidth(minimum);
    button.setMinimumWidth(minimum);
    button.setMinHeight(minimum);
    button.setMinimumHeight(minimum);
    int horizontal = dp(context, horizontalDp);
    int vertical = dp(context, 10);
    button.setPadding(horizontal, vertical, horizontal, vertical);
    if (action != null) button.setOnClickListener(ignored -> action.run());
    return button;
  }

  /**
   * ColorStateList returns the first entry whose states match, so the not-enabled entry must come
   * before the empty catch-all. A disabled button gets DISABLED_TEXT, and every other state gets
   * enabledColor.
   */
  private static ColorStateList buttonText(int enabledColor) {
    return new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
        new int[] {DISABLED_TEXT, enabledColor});
  }

  /**
   * From the outside in: a 4 dp top and bottom inset around a ripple. The ripple's content is a
   * state list (DISABLED fill when disabled, otherwise the given fill and stroke). Its mask is an
   * opaque rounded shape, which keeps the ripple inside the 10 dp corners even when the fill is
   * transparent.
   */
  private static Drawable buttonBackground(Context context, int background, int stroke,
      int rippleColor) {
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {-android.R.attr.state_enabled},
        shape(context, DISABLED, 10, 0));
    states.addState(new int[0], shape(context, background, 10, stroke));
    Drawable ripple = new RippleDrawable(ColorStateList.valueOf(rippleColor), states,
        shape(context, SURFACE, 10, 0));
    return new InsetDrawable(ripple, 0, dp(context, 4), 0, dp(context, 4));
  }

  /**
   * type is an InputType bit mask. value gets the same null and "null" handling as text.
   */
  public static EditText field(Context context, String hint, int type, String value) {
    EditText view = new EditText(context);
    view.setHint(hint);
    // Single-line unless the input type carries the multi-line flag. Set before the input type,
    // which would otherwise lose a password's masking to it.
    view.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
    view.setInputType(type);
    view.setText(value == null || value.equals("null") ? "" : value);
    view.setTextSize(16);
    view.setTextColor(INK);
    view.setHintTextColor(MUTED);
    view.setIncludeFontPadding(false);
    view.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
    view.setMinimumHeight(dp(context, 50));
    // Clears any theme tint so the state-list background below shows in its own colors.
    view.setBackgroundTintList(null);
    // StateListDrawable picks the first matching entry, so order sets priority. Disabled wins over
    // focused, the PRIMARY focus border shows only while enabled, and every other state falls to
    // the white box with a LINE border.
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {-android.R.attr.state_enabled},
        shape(context, 0xfff0f3f4, 10, LINE));
    states.addState(new int[] {android.R.attr.state_focused}, shape(context, SURFACE, 10, PRIMARY));
    states.addState(new int[0], shape(context, SURFACE, 10, LINE));
    view.setBackground(states);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, 4);
    params.bottomMargin = dp(context, 10);
    view.setLayoutParams(params);
    return view;
  }

  public static Spinner spinner(Context context, String[] values) {
    Spinner spinner = new Spinner(context);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
        android.R.layout.simple_spinner_item, values) {
      // The adapter may pass back a recycled convertView, so every property is set again on each
      // call; reused rows therefore keep no stale styling.
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(INK);
        view.setTextSize(14);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setPadding(0, dp(context, 8), 0, dp(context, 8));
        return view;
      }

      @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(INK);
        view.setTextSize(16);
        view.setMinimumHeight(dp(context, 48));
        view.setSingleLine(false);
        view.setEllipsize(null);
        // Replaces any fixed row height from the item layout so a wrapped label can make the row
        // taller. The null check covers a row that has no layout params yet.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        return view;
      }
    };
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // The 34 dp right padding keeps the label clear of the chevron, which spans 15 to 21 dp from
    // the right edge (drawn 18 dp in, 3 dp to each side).
    spinner.setPadding(dp(context, 12), dp(context, 2), dp(context, 34), dp(context, 2));
    spinner.setMinimumHeight(dp(context, 48));
    // Both layers fill the full bounds: a bordered white rectangle underneath and the chevron
    // drawn over it.
    spinner.setBackground(new LayerDrawable(new Drawable[] {
        shape(context, SURFACE, 10, LINE), new Chevron(context) }));
    spinner.setPopupBackgroundDrawable(shape(context, SURFACE, 12, LINE));
    return spinner;
  }

  /**
   * A compact 12 sp medium label on a 7 dp-radius tinted background. It reuses text, so null shows
   * as empty, then replaces text's 3 dp vertical padding with 5 dp plus 8 dp at the sides.
   */
  public static TextView badge(Context context, String value, int foreground, int background) {
    TextView view = text(context, value, 12, foreground, true);
    view.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
    view.setBackground(shape(context, background, 7, 0));
    view.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

  /**
   * A full-width rule in LINE color, 1 dp high (at least 1 px), with 10 dp above and below.
   */
  public static View divider(Context context) {
    View view = new View(context);
    view.setBackgroundColor(LINE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1)));
    params.topMargin = dp(context, 10);
    params.bottomMargin = dp(context, 10);
    view.setLayoutParams(params);
    return view;
  }

  /**
   * A small downward V drawn as a stroked path for the spinner's top layer. It keeps the context
   * only to convert dp on each draw.
   */
  private static final class Chevron extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context context;

    Chevron(Context context) {
      this.context = context;
      paint.setColor(MUTED);
      paint.setStrokeWidth(dp(context, 1.5f));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The V runs from (right-3, center-1.5) down to (right, center+1.5) and back up to (right+3,
     * center-1.5), in dp. That makes it 6 dp wide and 3 dp tall, centred vertically in the bounds.
     */
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      float right = bounds.right - dp(context, 18);
      float center = bounds.exactCenterY();
      Path path = new Path();
      path.moveTo(right - dp(context, 3), center - dp(context, 1.5f));
      path.lineTo(right, center + dp(context, 1.5f));
      path.lineTo(right + dp(context, 3), center - dp(context, 1.5f));
      canvas.drawPath(path, paint);
    }

    /**
     * Alpha and color filter go to the paint, so a parent LayerDrawable's setAlpha also reaches
     * the stroke.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }
    /**
     * TRANSLUCENT because only the stroke is painted and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
