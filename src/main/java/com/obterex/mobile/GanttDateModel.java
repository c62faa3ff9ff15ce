package com.obterex.mobile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure date geometry shared by every Gantt scroll surface.
 *
 * <p>All task coordinates are UTC day numbers on the proleptic Gregorian calendar, where
 * {@code 1970-01-01} is day zero. Task ranges are closed and timezone-independent.
 * The WIB helper only resolves the current date; no duration is derived from wall clock offsets.
 */
public final class GanttDateModel {

  public static final long MILLIS_PER_DAY = 86_400_000L;
  /** Inclusive range: 0001-01-01 through 9999-12-31. */
  public static final long MIN_DAY = -719_162L;
  public static final long MAX_DAY = 2_932_896L;
  public static final float MIN_CANVAS_DP = 280f;
  /** Maximum canvas width; longer ranges get a narrower dayWidth. */
  public static final float MAX_CANVAS_DP = 16_000f;

  public enum Scale { DAY, WEEK, MONTH }

  public enum State { FINISHED, LATE, RUNNING, REVIEW, PLANNED }

  /** Immutable, integer-date task contract consumed by the renderer. */
  public static final class Task {
    public final String id;
    public final String title;
    public final long startDay;
    public final long endDay;
    public final int progress;
    public final String status;

    public Task(String id, String title, String startDay, String endDay,
                int progress, String status) {
      // Both strings go through the strict parser, so a malformed date throws instead of becoming
      // a day.
      this(id, title, parseDay(startDay), parseDay(endDay), progress, status);
    }

    public Task(String id, String title, long startDay, long endDay,
                int progress, String status) {
      checkDay(startDay);
      checkDay(endDay);
      if (endDay < startDay) {
        throw new IllegalArgumentException("Tanggal selesai mendahului tanggal mulai.");
      }
      this.id = id == null ? "" : id;
      this.title = title == null ? "" : title;
      this.startDay = startDay;
      this.endDay = endDay;
      // Clamped so that, for example, 150 becomes 100 and counts as finished in taskState.
      this.progress = Math.max(0, Math.min(100, progress));
      this.status = status == null ? "todo" : status.trim().toLowerCase(Locale.ROOT);
    }
  }

  public final List<Task> tasks;
  public final long startDay;
  public final long endDay;
  public final long spanDays;
  /** Today's day number. */
  public final long todayDay;
  public final Scale scale;
  public final float canvasWidth;
  public final float pixelsPerDay;

  private final double dayWidth;

  /** Builds the model with the scale chosen from the span. */
  public GanttDateModel(List<Task> tasks, long today) {
    this(tasks, today, null);
  }

  /**
   * Measures the supplied tasks (or only today when there are none), with zoom chosen from the
   * exact inclusive length unless a scale is given.
   */
  public GanttDateModel(List<Task> tasks, long today, Scale requestedScale) {
    checkDay(today);
    todayDay = today;

    // The copy keeps later changes to the caller's list from moving the bounds. Null entries are
    // rejected rather than skipped.
    List<Task> copy = new ArrayList<>();
    if (tasks != null) for (Task task : tasks) {
      if (task == null) throw new IllegalArgumentException("Tahap pekerjaan tidak valid.");
      copy.add(task);
    }
    this.tasks = Collections.unmodifiableList(copy);

    // With no tasks the range is today alone. With tasks, today is not included unless a task
    // covers it.
    long minimum = today;
    long maximum = today;
    if (!copy.isEmpty()) {
      minimum = copy.get(0).startDay;
      maximum = copy.get(0).endDay;
      for (Task task : copy) {
        minimum = Math.min(minimum, task.startDay);
        maximum = Math.max(maximum, task.endDay);
      }
    }
    startDay = minimum;
    endDay = maximum;
    // Inclusive, so it is at least 1 and the division into dayWidth never hits zero.
    spanDays = endDay - startDay + 1L;

    scale = requestedScale == null ? chooseScale(spanDays) : requestedScale;
    int dayDp = scale == Scale.DAY ? 40 : scale == Scale.WEEK ? 16 : 5;
    // A 30-day DAY span gives 1200dp and 3 days is raised to 280dp. A 4000-day MONTH span would be
    // 20000dp and is capped at 16000, giving 4dp per day.
    double measured = Math.max(MIN_CANVAS_DP, spanDays * (double) dayDp);
    canvasWidth = (float) Math.min(MAX_CANVAS_DP, measured);
    dayWidth = (double) canvasWidth / (double) spanDays;
    pixelsPerDay = (float) dayWidth;
  }

  public static Scale chooseScale(long inclusiveDays) {
    // The upper limit is the count of every representable day.
    if (inclusiveDays < 1L || inclusiveDays > MAX_DAY - MIN_DAY + 1L) {
      throw new IllegalArgumentException("Rentang jadwal tidak valid.");
    }
    if (inclusiveDays <= 62L) return Scale.DAY;
    if (inclusiveDays <= 370L) return Scale.WEEK;
    return Scale.MONTH;
  }

  /** Parses strictly zero-padded {@code YYYY-MM-DD}, rejecting calendar overflow. */
  public static long parseDay(String date) {
    if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw invalidDate();
    int year = Integer.parseInt(date.substring(0, 4));
    int month = Integer.parseInt(date.substring(5, 7));
    int day = Integer.parseInt(date.substring(8, 10));
    // Days up to 31 pass here. The non-lenient calendar then rejects dates such as Feb 30 when the
    // time is computed.
    if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1 || day > 31) {
      throw invalidDate();
    }
    GregorianCalendar calendar = calendar(TimeZone.getTimeZone("UTC"));
    calendar.clear();
    calendar.set(year, month - 1, day, 0, 0, 0);
    try {
      long millis = calendar.getTimeInMillis();
      // UTC midnight is an exact multiple of a day, so dates before 1970 also map to whole
      // negative days.
      return Math.floorDiv(millis, MILLIS_PER_DAY);
    } catch (IllegalArgumentException overflow) {
      throw invalidDate();
    }
  }

  /** Formats an integer day as ISO {@code YYYY-MM-DD}. */
  public static String formatDay(long day) {
    checkDay(day);
    GregorianCalendar calendar = calendar(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(day * MILLIS_PER_DAY);
    return String.format(Locale.ROOT, "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH));
  }

  /** Converts elapsed UTC milliseconds into today's civil date in Indonesian WIB time. */
  public static long todayWib(long epochMillis) {
    GregorianCalendar wib = calendar(TimeZone.getTimeZone("Asia/Jakarta"));
    wib.setTimeInMillis(epochMillis);
    int year = wib.get(Calendar.YEAR);
    // Years before AD also report a positive YEAR, so the era must be checked.
    if (wib.get(Calendar.ERA) != GregorianCalendar.AD || year < 1 || year > 9999) {
      throw invalidDate();
    }
    // The WIB civil date is re-anchored at UTC midnight so it yields the same day number parseDay
    // gives for that date.
    GregorianCalendar anchor = calendar(TimeZone.getTimeZone("UTC"));
    anchor.clear();
    anchor.set(year, wib.get(Calendar.MONTH), wib.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    long day = Math.floorDiv(anchor.getTimeInMillis(), MILLIS_PER_DAY);
    checkDay(day);
    return day;
  }

  /** Done wins, then lateness, then review or running within the task range. */
  public static State taskState(Task task, long today) {
    if (task == null) throw new IllegalArgumentException("Tahap pekerjaan tidak valid.");
    checkDay(today);
    // Finished wins even over an end date in the past.
    if (task.progress == 100 || task.status.equals("done") || task.status.equals("completed")) {
      return State.FINISHED;
    }
    // Strictly earlier, so a task ending today is not late.
    if (task.endDay < today) return State.LATE;
    if (today >= task.startDay && today <= task.endDay) {
      if (task.status.equals("review")) return State.REVIEW;
      if (task.progress > 0 || task.status.equals("progress")
          || task.status.equals("active") || task.status.equals("in_progress")) {
        return State.RUNNING;
      }
    }
    return State.PLANNED;
  }

  /** Inclusive task range membership. */
  public boolean containsDay(long day) {
    checkDay(day);
    return day >= startDay && day <= endDay;
  }

  /** Signed integer offset from the project start. */
  public long dayOffset(long day) {
    checkDay(day);
    return day - startDay;
  }

  /**
   * Days outside the project range give negative x or x past the canvas.
   */
  public float dayX(long day) { return (float) (dayOffset(day) * dayWidth); }

  public float barStart(Task task) { return dayX(task.startDay); }

  public float barWidth(Task task) {
    // Inclusive, so a one-day task is one dayWidth wide.
    return (float) ((task.endDay - task.startDay + 1L) * dayWidth);
  }

  public float progressWidth(Task task) {
    return (float) (barWidth(task) * (task.progress / 100.0));
  }

  private static GregorianCalendar calendar(TimeZone zone) {
    GregorianCalendar calendar = new GregorianCalendar(zone, Locale.ROOT);
    // Moving the Julian switch to the earliest instant makes every date proleptic Gregorian,
    // matching MIN_DAY.
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    // Non-lenient, so out-of-range fields throw instead of rolling into the next month.
    calendar.setLenient(false);
    return calendar;
  }

  private static void checkDay(long day) {
    if (day < MIN_DAY || day > MAX_DAY) throw invalidDate();
  }

  private static IllegalArgumentException invalidDate() {
    return new IllegalArgumentException(
        "Tanggal harus valid dengan format YYYY-MM-DD (tahun 0001–9999).");
  }
}
