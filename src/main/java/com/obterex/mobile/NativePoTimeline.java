/*
 * Renders a purchase-order plan from JSON as a card: heading lines, a Gantt chart, a list of
 * planned termin submissions and a collapsible list of stage details. The chart is a fixed label
 * column next to a horizontally scrolling Plot view. Both are laid out row for row in the same
 * order, first the header, then the stages, then the agency windows, then the termin footer. They
 * use the same header, row and footer heights, so each label lines up with its bar. Plot reads the
 * stages, windows and milestones of its enclosing instance while drawing. addTo builds nothing
 * unless the plan has stages and a period count from 1 to 120.
 */
package com.obterex.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded Gantt data/rendering only. */
final class NativePoTimeline {
    /**
     * ARGB colours used both for the label text and for the Plot paint.
     */
    private static final int GRID = 0xFFDCE8E5;
    private static final int TERMIN = 0xFF932952;
    private static final int AGENCY = 0xFF955B21;
    private static final int INK = 0xFF172B35;
    private static final int MUTED = 0xFF5F707A;
    private static final int WHITE = 0xFFFFFFFF;

    private final Context context;
    private final JSONObject plan;
    private final JSONArray stages;
    private final JSONArray windows;
    private final JSONArray milestones;
    /**
     * Already checked by addTo to be 1..120, so the Plot never divides by zero periods.
     */
    private final int periods;
    private final String unit;

    /**
     * Adds nothing for a null plan, for missing or empty stages, or for a period count outside
     * 1..120.
     */
    static void addTo(LinearLayout parent, JSONObject plan) {
        if (plan == null || plan.optJSONArray("stages") == null
                || plan.optJSONArray("stages").length() == 0) return;
        final int periods = plan.optInt("periods");
        if (periods >= 1 && periods <= 120) {
            parent.addView(new NativePoTimeline(parent.getContext(), plan, periods).card());
        }
    }

    private NativePoTimeline(Context context, JSONObject plan, int periods) {
        this.context = context;
        this.plan = plan;
        this.periods = periods;
        // Any unit other than "bulan", including a missing one, shows as "Minggu"; its first
        // letter also prefixes the chart's period headers.
        this.unit = "bulan".equals(plan.optString("unit")) ? "Bulan" : "Minggu";
        this.stages = plan.optJSONArray("stages");
        this.windows = array("agencyWindows");
        this.milestones = array("milestones");
    }

    /**
     * Missing arrays become empty arrays, so the loops can use length() without null checks;
     * stages needs no default because addTo already required it.
     */
    private JSONArray array(String key) {
        final JSONArray value = plan.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private LinearLayout card() {
        final LinearLayout root = NativeUi.card(context, WHITE);
        root.addView(text("Timeline PO", 18, INK, true));
        root.addView(text(value(plan, "label"), 15, NativeUi.PRIMARY, true));
        final String range = dateRange(plan);
        // With no date range it falls back to the period count, for example 12 periods in weeks
        // gives "12 minggu".
        root.addView(text(range.isEmpty()
                        ? periods + " " + unit.toLowerCase(Locale.ROOT)
                        : "Rencana " + range,
                13, MUTED, false));
        // A concrete end date takes precedence over a month count; when neither is present, no
        // deadline line is shown.
        final String maximumEnd = value(plan, "maximumEndDate");
        if (!maximumEnd.isEmpty()) {
            root.addView(text("Batas waktu "
                            + NativeCommerceWorkspace.formatDate(maximumEnd),
                    13, MUTED, false));
        } else if (plan.optInt("maximumMonths") > 0) {
            root.addView(text("Batas waktu " + plan.optInt("maximumMonths")
                            + " bulan",
                    13, MUTED, false));
        }

        root.addView(chart());
        root.addView(NativeUi.divider(context));
        root.addView(text("Rencana pengajuan termin", 15, INK, true));
        for (int i = 0; i < milestones.length(); i++) {
            final JSONObject row = milestones.optJSONObject(i);
            if (row == null) continue;
            // A missing position counts as 0, which gives "Awal <unit> 1"; other values round up,
            // so 2.3 becomes "<unit> 3".
            final double position = row.optDouble("position", 0);
            final String timing = position == 0
                    ? "Awal " + unit + " 1"
                    : unit + " " + (int) Math.ceil(position);
            final String date = value(row, "date");
            root.addView(text(value(row, "code") + " · " + timing
                            + (date.isEmpty()
                            ? ""
                            : " · " + NativeCommerceWorkspace.formatDate(date)),
                    14, TERMIN, true));
            root.addView(text(value(row, "event"), 14, INK, false));
        }
        root.addView(text("Pengajuan mengikuti tanggal kejadian aktual.",
                13, MUTED, false));

        // Built hidden; the button below toggles both its visibility and its own label.
        final LinearLayout details = NativeUi.column(context);
        addField(details, "Syarat mulai", value(plan, "prerequisites"));
        for (int i = 0; i < stages.length(); i++) {
            final JSONObject stage = stages.optJSONObject(i);
            if (stage == null) continue;
            details.addView(NativeUi.divider(context));
            // When a stage has no "number", its 1-based list position is used instead.
            details.addView(text((stage.optInt("number", i + 1)) + ". "
                            + value(stage, "title"),
                    15, INK, true));
            final String period = dateRange(stage);
            final String owner = value(stage, "owner");
            details.addView(text(span(stage)
                            + (owner.isEmpty() ? "" : " · " + owner)
                            + (period.isEmpty() ? "" : " · " + period),
                    13, MUTED, false));
            details.addView(text(value(stage, "outcome"), 14, INK, false));
        }
        addField(details, "Serah terima", value(plan, "deliverable"));
        details.setVisibility(View.GONE);
        final Button open = NativeUi.smallButton(context, "Rincian tahapan", null);
        open.setOnClickListener(view -> {
            final boolean show = details.getVisibility() == View.GONE;
            details.setVisibility(show ? View.VISIBLE : View.GONE);
            open.setText(show ? "Tutup rincian" : "Rincian tahapan");
        });
        root.addView(open);
        root.addView(details);
        return root;
    }

    private void addField(LinearLayout parent, String label, String content) {
        // Skips both the label and the content when the content is empty.
        if (content.isEmpty()) return;
        parent.addView(text(label, 14, NativeUi.PRIMARY, true));
        parent.addView(text(content, 14, INK, false));
    }

    /**
     * Treats a missing key and a JSON null alike as "", and trims everything else, including
     * numbers read as text.
     */
    private static String value(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    /**
     * Needs both dates; equal dates collapse to one formatted date instead of a range.
     */
    private static String dateRange(JSONObject object) {
        final String start = value(object, "startDate");
        final String end = value(object, "endDate");
        if (start.isEmpty() || end.isEmpty()) return "";
        final String first = NativeCommerceWorkspace.formatDate(start);
        return start.equals(end) ? first
                : first + " – " + NativeCommerceWorkspace.formatDate(end);
    }

    /**
     * "period-start" rows show only their start, as in "Awal Minggu 3"; other rows give "Minggu 3"
     * or "Minggu 3–5". Missing bounds read as 0.
     */
    private String span(JSONObject row) {
        final int start = row.optInt("start");
        final int end = row.optInt("end");
        if ("period-start".equals(value(row, "timing"))) {
            return "Awal " + unit + " " + start;
        }
        return unit + " " + start + (start == end ? "" : "–" + end);
    }

    private LinearLayout chart() {
        final LinearLayout frame = new LinearLayout(context);
        frame.setPadding(0, dp(8), 0, dp(6));
        final LinearLayout rows = NativeUi.column(context);
        final int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        // One third of the screen width, clamped to 86–139 dp: 360 dp gives 120, 600 gives 139,
        // 200 gives 86.
        final int columnWidth = Math.max(86, Math.min(139, screenWidth / 3));
        frame.addView(rows, new LinearLayout.LayoutParams(
                dp(columnWidth), LinearLayout.LayoutParams.WRAP_CONTENT));
        // Floored at 1 so small font settings never shrink rows, while large ones grow them; for
        // example 1.3 makes each row 43 × 1.3 ≈ 56 dp.
        final float fontScale = Math.max(1f,
                context.getResources().getConfiguration().fontScale);
        final int headerHeight = dp(34 * fontScale);
        final int rowHeight = dp(43 * fontScale);
        final int footerHeight = dp(25 * fontScale);

        // Row order here must match the order Plot draws in, or the labels drift away from their
        // bars.
        labelRow(rows, "Tahap", INK, headerHeight,
                "Tahap, skala " + unit);
        for (int i = 0; i < stages.length(); i++) {
            final JSONObject stage = stages.optJSONObject(i);
            final String label = stage == null
                    ? ""
                    : (stage.optInt("number", i + 1)) + ". "
                    + value(stage, "title");
            labelRow(rows, label, INK, rowHeight,
                    stage == null ? label : label + ", " + span(stage));
        }
        for (int i = 0; i < windows.length(); i++) {
            final JSONObject row = windows.optJSONObject(i);
            // The prefix depends on the plan's key and is the same for every window row.
            final String base = "rkl-rpl-rinci".equals(value(plan, "key"))
                    ? "Proses kawasan" : "Proses instansi";
            final String label = base
                    + (row == null || value(row, "label").isEmpty()
                    ? "" : " " + value(row, "label"));
            labelRow(rows, label, AGENCY, rowHeight,
                    row == null ? label : label + ", " + span(row));
        }
        labelRow(rows, "Termin", TERMIN, footerHeight,
                "Perkiraan pengajuan termin");

        final HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setFillViewport(true);
        scroll.setContentDescription("Bagan per " + unit.toLowerCase(Locale.ROOT)
                + ", geser untuk periode berikutnya");
        frame.addView(scroll,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Gives each period 38 dp plus 40 dp of slack; 24 periods at scale 1 gives 952 dp. Plot
        // recomputes its period width from its actual width minus its margins.
        final int periodWidth = dp(38 * fontScale);
        // The height adds up exactly the label column's rows, keeping both sides the same height.
        final int height = headerHeight
                + rowHeight * (stages.length() + windows.length()) + footerHeight;
        final int width = periodWidth * periods + dp(40 * fontScale);
        final Plot plot = new Plot(headerHeight, rowHeight, footerHeight);
        plot.setMinimumWidth(width);
        scroll.addView(plot,
                new FrameLayout.LayoutParams(width, height));
        return frame;
    }

    private void labelRow(LinearLayout parent, String label, int color,
                          int height, String description) {
        // Wrapped to two lines and ellipsized, while the content description keeps the full label
        // and span for screen readers.
        final TextView view = text(label, 12, color, true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(0, 0, dp(6), 0);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setContentDescription(description);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    private int dp(float value) {
        return NativeUi.dp(context, value);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        return NativeUi.text(context, value, size, color, bold);
    }

    /** Draws the period grid, bars and termin markers; the label column carries the accessible text. */
    private final class Plot extends View {
        /**
         * One Paint is reused for every draw, so each step sets its own colour, width and style.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float margin;
        private final float textSize;
        private final int headerHeight;
        private final int rowHeight;
        private final int footerHeight;

        Plot(int headerHeight, int rowHeight, int footerHeight) {
            super(NativePoTimeline.this.context);
            this.headerHeight = headerHeight;
            this.rowHeight = rowHeight;
            this.footerHeight = footerHeight;
            // Uses scaledDensity so chart text follows the user's font size like the labels do.
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            textSize = 12f * scaledDensity;
            // The margin is at least 18 dp, or 1.3 times the text size, so the end labels centred
            // on a boundary are not clipped.
            margin = Math.max(dp(18), textSize * 1.3f);
            // Hidden from accessibility, because the label column already describes every row.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Derived from the real width, so bars and stripes fill the space between the two
            // margins.
            final float periodWidth = (getWidth() - margin * 2) / periods;
            final float chartBottom = getHeight() - footerHeight;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < periods; i++) {
                final float left = margin + periodWidth * i;
                // Alternating stripes, one for each period, fill the area above the footer.
                paint.setColor(i % 2 == 0 ? NativeUi.SOFT : WHITE);
                canvas.drawRect(left, 0, left + periodWidth,
                        chartBottom, paint);
                paint.setColor(MUTED);
                // The header reads, for example, "M1" or "B12"; subtracting (ascent + descent) / 2
                // centres the text vertically in the header.
                canvas.drawText(unit.substring(0, 1) + (i + 1),
                        left + periodWidth / 2,
                        headerHeight / 2f - (paint.ascent() + paint.descent()) / 2f,
                        paint);
            }

            final int barRows = stages.length() + windows.length();
            for (int i = 0; i < barRows; i++) {
                // Rows at index stages.length() and above are agency windows.
                final boolean agency = i >= stages.length();
                final JSONObject data = agency
                        ? windows.optJSONObject(i - stages.length())
                        : stages.optJSONObject(i);
                final int top = headerHeight + rowHeight * i;
                paint.setColor(GRID);
                paint.setStrokeWidth(dp(1));
                // The grid line is drawn before the null check, so empty rows still get a line.
                canvas.drawLine(margin, top, getWidth() - margin,
                        top, paint);
                if (data == null) continue;
                final int start = data.optInt("start");
                final int end = data.optInt("end");
                // Skips bars outside 1..periods or with start after end. For start 3 and end 5 the
                // bar runs from the left edge of period 3 to the right edge of period 5, inset 1
                // dp.
                if (start < 1 || start > end || end > periods) continue;
                float left = margin + periodWidth * (start - 1)
                        + dp(1);
                float right = margin + periodWidth * end - dp(1);
                // A "period-start" row is capped at a 7 dp tick at the start of its first period.
                if ("period-start".equals(value(data, "timing"))) {
                    right = Math.min(right, left + dp(7));
                }
                final float center = top + rowHeight / 2f;
                paint.setColor(agency ? AGENCY : NativeUi.PRIMARY);
                // Agency windows are outlined and stages are filled; the style is reset to FILL
                // afterwards for the milestone drawing.
                paint.setStyle(agency
                        ? Paint.Style.STROKE : Paint.Style.FILL);
                canvas.drawRoundRect(left, center - dp(4),
                        right, center + dp(4), dp(3), dp(3), paint);
                paint.setStyle(Paint.Style.FILL);
            }

            for (int i = 0; i < milestones.length(); i++) {
                final JSONObject row = milestones.optJSONObject(i);
                if (row == null) continue;
                // A missing position is skipped here, although the text list treats it as 0; a
                // fractional value such as 2.5 lands midway through period 3.
                final double position = row.optDouble("position", Double.NaN);
                if (Double.isNaN(position) || position < 0
                        || position > periods) continue;
                final float x = margin + (float) position * periodWidth;
                // A wider white line is drawn under the coloured one so the marker stands out
                // against the stripes and bars.
                paint.setColor(WHITE);
                paint.setStrokeWidth(dp(3));
                canvas.drawLine(x, headerHeight, x, chartBottom, paint);
                paint.setColor(TERMIN);
                paint.setStrokeWidth(dp(1.5f));
                canvas.drawLine(x, headerHeight, x, chartBottom, paint);
                // A dot marks the top of the line, and the code is centred in the footer band
                // below the chart.
                canvas.drawCircle(x, headerHeight, dp(2), paint);
                canvas.drawText(value(row, "code"), x,
                        chartBottom + footerHeight / 2f
                                - (paint.ascent() + paint.descent()) / 2f,
                        paint);
            }
        }
    }
}
