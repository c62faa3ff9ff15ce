/*
 * Builds a horizontally scrollable Gantt chart from a JSON array of tasks. The constructor parses
 * each object into a GanttDateModel.Task, keeping every object as a Row and only the parsed tasks
 * in valid. It then lays out a header, scale spinner, today button, chart and legend. renderChart
 * rebuilds the chart area from the current model: a fixed column of labels sits beside a
 * HorizontalScrollView that holds one Axis and one TaskBar per row, and they all read the shared
 * ticks, axisCaption and layout metrics. Picking another scale replaces model and calls
 * renderChart again.
 */
package com.obterex.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeGanttView extends LinearLayout {
    /**
     * Opaque ARGB colours; withAlpha swaps the top byte when a translucent variant of one is
     * needed.
     */
    private static final int INK = 0xFF172B35;
    private static final int PRIMARY = 0xFF174F46;
    private static final int MUTED = 0xFF5F707A;
    private static final int LINE = 0xFFE5EBEE;
    private static final int GRID = 0xFFF0F3F5;
    private static final int BACKGROUND = 0xFFF4F7F8;
    private static final int GREEN = 0xFF286C57;
    private static final int RED = 0xFFB94D52;
    private static final int AMBER = 0xFF946C2E;
    private static final int BLUE = 0xFF477593;

    /**
     * Epoch days become millis at UTC midnight, so every calendar and formatter here works in UTC
     * to keep each day label on its own day whatever the device zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Locale ID = new Locale("id", "ID");

    /**
     * Receives the row's original JSONObject, not the parsed task, and is called only when the
     * view is editable.
     */
    public interface OnTaskTap {
        void open(JSONObject task);
    }

    /**
     * Pairs a JSON object with its parsed task, which is null when parsing threw; the date range
     * label is built once here and is empty for such rows.
     */
    private static final class Row {
        final JSONObject source;
        final GanttDateModel.Task task;
        final String datesLabel;

        Row(JSONObject source, GanttDateModel.Task task) {
            this.source = source;
            this.task = task;
            this.datesLabel = task == null ? ""
                    : format(task.startDay, "d MMM") + " – " + format(task.endDay, "d MMM yy");
        }
    }

    /**
     * An epoch day where a grid line is drawn, with the text shown beside it on the axis.
     */
    private static final class Tick {
        final long day;
        final String label;

        Tick(long day, String label) {
            this.day = day;
            this.label = label;
        }
    }

    /**
     * Holds every non-null JSON object in input order, valid or not. valid holds only the tasks
     * that parsed, and the legend counts the difference as rows to check.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<GanttDateModel.Task> valid = new ArrayList<>();
    /**
     * Captured once at construction and used for every state colour, state label and today line.
     */
    private final long today;
    private final OnTaskTap listener;
    private final boolean editable;
    /**
     * Stays null when there are no rows or no valid tasks; renderChart runs only when it is set.
     */
    private final LinearLayout chartHost;

    /**
     * These metrics are computed once in the constructor and shared by the label column and the
     * drawn views, so each label row and bar row has the same height and they stay aligned.
     */
    private int labelWidth;
    private int headerHeight;
    private int rowHeight;
    private float barTopY;
    private float barBottomY;
    private float barPercentY;
    private float barDatesY;
    private float axisTitleY;
    private float axisTickY;
    /**
     * Replaced on every renderChart; the today button reads whichever scroller is current.
     */
    private HorizontalScrollView scroller;
    private GanttDateModel model;
    /**
     * Recomputed by renderChart before it creates the Axis and TaskBar views that read them in
     * onDraw.
     */
    private List<Tick> ticks = Collections.emptyList();
    private String axisCaption = "";

    public NativeGanttView(Context context, JSONArray tasks, boolean editable, OnTaskTap listener) {
        super(context);
        this.today = GanttDateModel.todayWib(System.currentTimeMillis());
        this.listener = listener;
        this.editable = editable;
        setOrientation(VERTICAL);
        setPadding(0, dp(12), 0, dp(12));
        setBackground(shape(Color.WHITE, 20));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float screenDp = screenWidth / getResources().getDisplayMetrics().density;
        // Label column is 39% of the screen width in dp, clamped to 126–164 dp; a 360 dp screen
        // gives 140.4, truncated to 140 dp.
        labelWidth = dp(Math.max(126, Math.min(164, (int) (screenDp * 0.39f))));

        // Ratio of scaled to plain density, 1.0 at the default text size, used to grow rows with
        // larger fonts.
        float fontScale = getResources().getDisplayMetrics().scaledDensity / getResources().getDisplayMetrics().density;
        axisTitleY = dp(10) + sp(14);
        axisTickY = axisTitleY + dp(12) + sp(14);
        // Caption baseline sits at 10dp + 14sp and tick labels 12dp + 14sp below it; the header is
        // at least 76dp or tall enough for the tick line plus 14dp.
        headerHeight = Math.max(dp(76), (int) Math.ceil(axisTickY + dp(14)));

        // At fontScale 1.0 this gives 44 + 56 = 100 dp; at 1.3 it gives 116.8 dp, so rows grow
        // with the font.
        rowHeight = dp(Math.max(100, 44 + 56 * fontScale));
        barTopY = dp(20);
        barBottomY = barTopY + Math.max(dp(33), sp(14) * 1.6f);
        // Baseline for the percent text: the bar's middle plus about 0.36 of the text size, which
        // roughly centres the digits vertically.
        barPercentY = barTopY + ((barBottomY - barTopY + sp(14) * 0.72f) / 2f);
        barDatesY = barBottomY + dp(12) + sp(13);
        // Ensures the date line under the bar plus a 14dp margin fits inside the row.
        rowHeight = Math.max(rowHeight, (int) Math.ceil(barDatesY + dp(14)));

        for (int index = 0; index < tasks.length(); index += 1) {
            JSONObject source = tasks.optJSONObject(index);
            // Null entries are dropped entirely and get no row at all.
            if (source == null) continue;
            GanttDateModel.Task parsed = null;
            try {
                // Missing keys reach the parser as empty strings or 0 from optString and optInt; a
                // rejected task is caught below and still gets a Row, but with a null task.
                parsed = new GanttDateModel.Task(source.optString("id"), source.optString("title"),
                        source.optString("start_date"), source.optString("end_date"),
                        source.optInt("progress"), source.optString("status"));
                valid.add(parsed);
            } catch (IllegalArgumentException ignored) {
            }
            rows.add(new Row(source, parsed));
        }

        LinearLayout header = column();
        header.setPadding(dp(16), 0, dp(16), dp(8));
        addView(header);
        header.addView(text("Jadwal Gantt", 18, INK, true));
        header.addView(text("Tahapan dan progres pekerjaan dalam satu jadwal.", 14, MUTED, false));

        if (rows.isEmpty()) {
            header.addView(text("Belum ada tahap pekerjaan. Jadwal akan muncul setelah tim mengisi tanggal mulai dan selesai.", 14, MUTED, false));
            chartHost = null;
            return;
        }
        // Every row failed to parse, so the titles are listed in the header and no chart is built.
        if (valid.isEmpty()) {
            header.addView(text("Tanggal tahap belum valid. Periksa tanggal mulai dan selesai agar jadwal dapat ditampilkan.", 14, RED, false));
            for (Row row : rows) header.addView(taskLabel(row));
            chartHost = null;
            return;
        }

        // The two-argument constructor picks the initial scale, which the spinner then mirrors.
        model = new GanttDateModel(valid, today);
        header.addView(text(shortDate(model.startDay) + " – " + shortDate(model.endDay), 13, PRIMARY, true));
        header.addView(text("Hari ini · " + shortDate(today) + " WIB", 12, MUTED, false));

        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(6), 0, dp(6));
        header.addView(controls);

        Spinner scale = NativeUi.spinner(context, new String[]{"Hari", "Minggu", "Bulan"});
        scale.setContentDescription("Skala jadwal Gantt");
        // The spinner position equals the Scale ordinal, so the order of the three labels must
        // match the Scale enum; the listener below maps back with values()[position].
        scale.setSelection(model.scale.ordinal());
        controls.addView(scale, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        Button todayButton = NativeUi.smallButton(context, "Hari ini", null);
        // Same range check as includesToday; outside the range the button is disabled.
        boolean todayVisible = today >= model.startDay && today <= model.endDay;
        todayButton.setEnabled(todayVisible);
        todayButton.setContentDescription(todayVisible ? "Geser ke hari ini dalam WIB"
                : "Hari ini di luar rentang jadwal proyek");
        todayButton.setOnClickListener(view -> {
            if (scroller == null) return;
            // Centres today in the viewport: today's x inside the timeline minus half the scroller
            // width, clamped at 0. With dayX 500, density 2 and a 720 px scroller: 32 + 1000 − 360
            // = 672.
            int target = Math.round(dp(16) + (model.dayX(today) * density()) - (scroller.getWidth() / 2f));
            scroller.smoothScrollTo(Math.max(0, target), 0);
        });
        LinearLayout.LayoutParams todayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        todayParams.setMarginStart(dp(10));
        controls.addView(todayButton, todayParams);

        header.addView(text(editable
                ? "Geser jadwal ke samping. Ketuk tahap untuk memperbarui."
                : "Geser jadwal ke samping untuk melihat seluruh periode.", 12, MUTED, false));

        chartHost = column();
        addView(chartHost);
        renderChart();

        // Skips the callback fired for the initial selection.
        final boolean[] initialSelection = {true};
        scale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initialSelection[0]) {
                    initialSelection[0] = false;
                    return;
                }
                GanttDateModel.Scale next = GanttDateModel.Scale.values()[position];
                // Choosing the current scale again skips the rebuild.
                if (model.scale == next) return;
                // A fresh model over the same valid tasks with the chosen scale; renderChart then
                // replaces the whole chart area.
                model = new GanttDateModel(valid, today, next);
                renderChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout legend = new LinearLayout(context);
        legend.setPadding(dp(16), dp(10), dp(12), 0);
        legend.setOrientation(VERTICAL);
        addView(legend);
        legend.addView(text("Hijau · Selesai     Biru · Berjalan", 12, MUTED, false));
        legend.addView(text("Kuning · Review     Merah · Lewat target", 12, MUTED, false));
        legend.addView(text("Abu · Belum dimulai", 12, MUTED, false));
        // Rows whose task failed to parse still appear in the chart, so the legend reports how
        // many there are.
        if (rows.size() != valid.size()) {
            legend.addView(text((rows.size() - valid.size()) + " tahap memiliki tanggal yang perlu diperiksa.", 13, RED, false));
        }
    }

    /**
     * Clears the previous chart and recomputes ticks and caption before building views that draw
     * from them, so the new views never read stale values.
     */
    private void renderChart() {
        chartHost.removeAllViews();
        ticks = makeTicks();

        String startMonth = format(model.startDay, "MMM yyyy");
        String endMonth = format(model.endDay, "MMM yyyy");
        // Shows a single month label when start and end fall in the same month and year, otherwise
        // a range.
        axisCaption = startMonth.equals(endMonth) ? startMonth : startMonth + " – " + endMonth;

        LinearLayout body = new LinearLayout(getContext());
        chartHost.addView(body);

        LinearLayout labels = column();
        labels.setBackgroundColor(0xFFF8FAFB);
        // Fixed-width label column; the scroller takes the remaining width through its weight.
        body.addView(labels, new LinearLayout.LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT));

        LinearLayout labelHeader = column();
        labelHeader.setPadding(dp(12), dp(12), dp(8), dp(6));
        labelHeader.setGravity(Gravity.CENTER_VERTICAL);
        labelHeader.addView(text("Tahap", 13, INK, true));
        labelHeader.addView(text(rows.size() + " tahap", 12, MUTED, false));
        // Label header height matches the Axis height so the label rows below line up with the
        // bars.
        labels.addView(labelHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

        scroller = new HorizontalScrollView(getContext());
        scroller.setHorizontalScrollBarEnabled(true);
        // With fillViewport off the timeline keeps its computed width instead of stretching to the
        // viewport.
        scroller.setFillViewport(false);
        scroller.setContentDescription("Jadwal proyek, geser horizontal untuk periode lain");
        body.addView(scroller, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout timeline = column();
        // The model's canvas width scaled to pixels plus 32dp: a 16dp inset on each side that
        // matches the offset in x(). canvasWidth 600 at density 2 gives 64 + 1200 = 1264 px.
        int timelineWidth = dp(32) + Math.round(model.canvasWidth * density());
        // HorizontalScrollView is a FrameLayout, so its child takes FrameLayout params.
        timeline.setLayoutParams(new FrameLayout.LayoutParams(timelineWidth, LayoutParams.WRAP_CONTENT));
        scroller.addView(timeline);
        timeline.addView(new Axis(), new LinearLayout.LayoutParams(timelineWidth, headerHeight));

        // Each row adds one label and one bar of the same height in the same order, invalid rows
        // included, keeping both columns aligned.
        for (Row row : rows) {
            labels.addView(taskLabel(row), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
            timeline.addView(new TaskBar(row), new LinearLayout.LayoutParams(timelineWidth, rowHeight));
        }

        // Shown for spans over 370 days.
        if (model.spanDays > 370) {
            TextView compressed = text("Rentang panjang otomatis dipadatkan; tanggal tahap tetap mengikuti data proyek.", 12, MUTED, false);
            compressed.setPadding(dp(16), dp(10), dp(16), 0);
            chartHost.addView(compressed);
        }
    }

    private View taskLabel(Row row) {
        LinearLayout label = column();
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setPadding(dp(12), dp(8), dp(8), dp(8));

        TextView title = text(row.source.optString("title", "Tahap pekerjaan"), 15, INK, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        label.addView(title);

        // Invalid rows take progress from the raw JSON, clamped to 0–100; parsed rows use the
        // task's value.
        int progress = row.task == null ? Math.max(0, Math.min(100, row.source.optInt("progress"))) : row.task.progress;
        TextView meta = text(progress + "% · " + (row.task == null ? "Periksa tanggal" : stateLabel(row.task)), 12,
                row.task == null ? RED : stateColor(row.task), false);
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        label.addView(meta);

        label.setContentDescription(description(row));
        label.setFocusable(true);
        // Without edit rights or a listener the label is only focusable, so accessibility services
        // can still read its description.
        if (editable && listener != null) {
            label.setOnClickListener(view -> listener.open(row.source));
            label.setClickable(true);
            // The white, square shape serves as the ripple mask, limiting the translucent ripple
            // to the label's bounds.
            label.setForeground(new RippleDrawable(ColorStateList.valueOf(withAlpha(PRIMARY, 22)), null, shape(Color.WHITE, 0)));
        }
        return label;
    }

    /**
     * Spoken summary shared by a row's label and its bar: title, raw progress, date range and
     * state, plus a tap hint when editable.
     */
    private String description(Row row) {
        return row.source.optString("title", "Tahap pekerjaan") + ", "
                + row.source.optInt("progress") + " persen, "
                + (row.task == null ? "tanggal mulai atau selesai belum valid"
                : shortDate(row.task.startDay) + " sampai " + shortDate(row.task.endDay)
                + ", " + stateLabel(row.task))
                + (editable ? ". Ketuk untuk memperbarui tahap." : "");
    }

    /**
     * Builds axis ticks for the current scale, aiming for at least 64 units between labels, and
     * always returns at least one tick.
     */
    private List<Tick> makeTicks() {
        List<Tick> result = new ArrayList<>();
        long cursor = model.startDay;
        if (model.scale == GanttDateModel.Scale.DAY) {
            // Days per tick: with 20 units per day, ceil(64 / 20) = 4, so every fourth day gets a
            // tick.
            long stepDays = Math.max(1, (long) Math.ceil(64f / model.pixelsPerDay));
            while (cursor <= model.endDay) {
                result.add(new Tick(cursor, format(cursor, "d MMM")));
                // Stops once another step would pass endDay, so the last tick never lies beyond
                // the range.
                if (model.endDay - cursor < stepDays) break;
                cursor += stepDays;
            }
        } else if (model.scale == GanttDateModel.Scale.WEEK) {
            // Align to the Monday on or before the start day.
            Calendar aligned = calendar(cursor);
            int dayOfWeek = aligned.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (dow + 5) % 7 is the number of
            // days since Monday: Monday gives 0, Sunday 6, Saturday 5.
            aligned.add(Calendar.DAY_OF_MONTH, -((dayOfWeek + 5) % 7));
            long monday = epochDay(aligned);
            // At 3 units per day a week spans 21, so ceil(64 / 21) = 4 weeks per tick.
            int stepWeeks = Math.max(1, (int) Math.ceil(64f / (model.pixelsPerDay * 7f)));
            long stepDays = stepWeeks * 7L;
            while (monday <= model.endDay) {
                // The aligned Monday can fall before startDay; such ticks are skipped but still
                // advance the cursor.
                if (monday >= model.startDay) result.add(new Tick(monday, format(monday, "d MMM")));
                if (model.endDay - monday < stepDays) break;
                monday += stepDays;
            }
        } else {
            Calendar calendar = calendar(cursor);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Steps are estimated from a 28-day month: at 1 unit per day, ceil(64 / 28) = 3 months
            // per step.
            int stepMonths = Math.max(1, (int) Math.ceil(64f / (model.pixelsPerDay * 28f)));
            // The iteration cap only bounds the loop; it normally ends through the endDay check.
            for (int index = 0; index < 120000; index += 1) {
                long day = epochDay(calendar);
                if (day > model.endDay) break;
                if (day >= model.startDay) {
                    // Months differ in length, so each tick is also checked against the previous
                    // tick's x; the −10000 start value lets the first month through.
                    float previous = result.isEmpty() ? -10000f : model.dayX(result.get(result.size() - 1).day);
                    if (model.dayX(day) - previous >= 64f) result.add(new Tick(day, format(day, "MMM yy")));
                }
                calendar.add(Calendar.MONTH, stepMonths);
            }
        }
        // When no aligned date lands inside the range, the start day becomes the single tick.
        if (result.isEmpty()) result.add(new Tick(model.startDay, format(model.startDay, "d MMM")));
        return result;
    }

    private boolean includesToday() {
        return today >= model.startDay && today <= model.endDay;
    }

    /**
     * Maps the model's task state to a bar colour; any other state falls to MUTED, shown as not
     * yet started.
     */
    private int stateColor(GanttDateModel.Task task) {
        switch (GanttDateModel.taskState(task, today)) {
            case FINISHED: return GREEN;
            case LATE: return RED;
            case REVIEW: return AMBER;
            case RUNNING: return BLUE;
            default: return MUTED;
        }
    }

    private String stateLabel(GanttDateModel.Task task) {
        switch (GanttDateModel.taskState(task, today)) {
            case FINISHED: return "Selesai";
            case LATE: return "Lewat target";
            case REVIEW: return "Review";
            case RUNNING: return "Berjalan";
            default: return "Rencana";
        }
    }

    /**
     * Draws the date header; it is hidden from accessibility because the labels and bars carry the
     * spoken descriptions.
     */
    private final class Axis extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Axis() {
            super(NativeGanttView.this.getContext());
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(BACKGROUND);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(sp(12));
            paint.setColor(MUTED);
            canvas.drawText(axisCaption, dp(16), axisTitleY, paint);
            for (Tick tick : ticks) {
                float left = x(tick.day);
                paint.setColor(LINE);
                paint.setStrokeWidth(dp(1));
                // Tick lines start just below the caption and run to the bottom of the header.
                canvas.drawLine(left, axisTitleY + dp(6), left, getHeight(), paint);
                paint.setColor(INK);
                paint.setTextSize(sp(12));
                canvas.drawText(tick.label, left + dp(5), axisTickY, paint);
            }
            paint.setColor(LINE);
            // Drawn at height − 1 so the bottom border stays inside the view's bounds.
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
            if (includesToday()) {
                paint.setColor(PRIMARY);
                paint.setStrokeWidth(dp(2));
                // Shifts the today line half a day's width, at least 0.5dp, so it sits in the
                // middle of today's column; the TaskBar uses the same formula so both lines match.
                float todayX = x(today) + dp(Math.max(.5f, model.pixelsPerDay / 2f));
                canvas.drawLine(todayX, axisTitleY + dp(6), todayX, getHeight(), paint);
            }
        }
    }

    /**
     * Draws one row of the timeline: grid lines, the bar with its progress fill, percent, date
     * range and today line, and forwards taps when editable.
     */
    private final class TaskBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Row row;

        TaskBar(Row row) {
            super(NativeGanttView.this.getContext());
            this.row = row;
            setContentDescription(description(row));
            setFocusable(true);
            if (editable && listener != null) {
                setOnClickListener(view -> listener.open(row.source));
                setForeground(new RippleDrawable(ColorStateList.valueOf(withAlpha(PRIMARY, 18)), null, shape(Color.WHITE, 0)));
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.WHITE);
            paint.setColor(GRID);
            paint.setStrokeWidth(dp(1));
            // Grid lines use the same x positions as the axis ticks, so they continue the header's
            // lines down each row.
            for (Tick tick : ticks) {
                float left = x(tick.day);
                canvas.drawLine(left, 0, left, getHeight(), paint);
            }
            paint.setColor(LINE);
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);

            if (row.task == null) {
                paint.setColor(MUTED);
                paint.setTextSize(sp(13));
                canvas.drawText("Tanggal belum valid", dp(16), getHeight() / 2f, paint);
                return;
            }

            // Uses the same 16dp inset as x(), so bars align with ticks and the today line.
            float left = dp(16) + model.barStart(row.task) * density();
            // At least 3dp wide so very short tasks stay visible.
            float width = Math.max(dp(3), model.barWidth(row.task) * density());
            float top = barTopY;
            float bottom = barBottomY;
            int color = stateColor(row.task);

            // A faint track over the full duration; the solid fill over it shows progress.
            paint.setColor(withAlpha(color, 24));
            rect.set(left, top, left + width, bottom);
            canvas.drawRoundRect(rect, dp(7), dp(7), paint);

            float filled = model.progressWidth(row.task) * density();
            if (filled > 0) {
                paint.setColor(color);
                // Any nonzero progress is at least 2dp wide and never exceeds the bar.
                rect.set(left, top, left + Math.min(width, Math.max(dp(2), filled)), bottom);
                canvas.drawRoundRect(rect, dp(7), dp(7), paint);
            }
            paint.setColor(withAlpha(color, 135));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            rect.set(left, top, left + width, bottom);
            canvas.drawRoundRect(rect, dp(7), dp(7), paint);
            // The paint is reused, so the style goes back to FILL before text and later rectangles
            // are drawn.
            paint.setStyle(Paint.Style.FILL);

            paint.setTextSize(sp(13));
            String percent = row.task.progress + "%";
            // The percent is drawn only when the text plus 16dp of padding fits inside the bar.
            if (width >= paint.measureText(percent) + dp(16)) {
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // From 65% up the text turns white, as the solid fill then covers most of the bar.
                paint.setColor(row.task.progress >= 65 ? Color.WHITE : INK);
                canvas.drawText(percent, left + dp(8), barPercentY, paint);
            }

            paint.setColor(MUTED);
            paint.setTextSize(sp(12));
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // The date range sits below the bar, starting at its left edge.
            canvas.drawText(row.datesLabel, left, barDatesY, paint);

            if (includesToday()) {
                paint.setColor(PRIMARY);
                paint.setStrokeWidth(dp(2));
                float todayX = x(today) + dp(Math.max(.5f, model.pixelsPerDay / 2f));
                canvas.drawLine(todayX, 0, todayX, getHeight(), paint);
            }
        }

        /**
         * Returns true to report the click as handled once the listener has run through super.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Converts an epoch day to a pixel x inside the timeline, including the 16dp left inset.
     */
    private float x(long day) {
        return dp(16) + model.dayX(day) * density();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to whole pixels: at density 2.75, 16 gives 44.
     */
    private int dp(float value) {
        return Math.round(value * density());
    }

    /**
     * Unlike dp, this keeps the fraction and follows the user's font scale.
     */
    private float sp(int value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    private TextView text(String content, int sizeSp, int color, boolean bold) {
        return NativeUi.text(getContext(), content, sizeSp, color, bold);
    }

    /**
     * Rounded background with a 1dp LINE border; radius 0 gives a square used as a ripple mask.
     */
    private GradientDrawable shape(int fill, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), LINE);
        return drawable;
    }

    /**
     * Setting the Gregorian change to the earliest possible date makes the calendar purely
     * Gregorian, so epoch-day arithmetic holds for all dates, and UTC keeps midnight on the same
     * day.
     */
    private static Calendar calendar(long epochDay) {
        GregorianCalendar calendar = new GregorianCalendar(UTC, Locale.US);
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setTimeInMillis(epochDay * GanttDateModel.MILLIS_PER_DAY);
        return calendar;
    }

    /**
     * floorDiv rounds toward negative infinity, so days before 1970 still map to the right epoch
     * day.
     */
    private static long epochDay(Calendar calendar) {
        return Math.floorDiv(calendar.getTimeInMillis(), GanttDateModel.MILLIS_PER_DAY);
    }

    /**
     * A new formatter on each call, with Indonesian month names and the same pure-Gregorian UTC
     * calendar used for epoch-day math.
     */
    private static String format(long epochDay, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, ID);
        GregorianCalendar calendar = new GregorianCalendar(UTC, ID);
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        formatter.setCalendar(calendar);
        formatter.setTimeZone(UTC);
        return formatter.format(new Date(epochDay * GanttDateModel.MILLIS_PER_DAY));
    }

    private static String shortDate(long epochDay) {
        return format(epochDay, "d MMM yyyy");
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits; alpha must be 0–255, e.g. 24 gives 0x18.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }
}
