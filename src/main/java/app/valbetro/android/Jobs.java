/*
 * Keeps download jobs in one SQLite table and moves each row through a small state machine.
 * enqueue inserts a waiting row, start claims it as running, progress and published update it
 * while it runs, and end or cancel move it to a terminal state. Each state change is an UPDATE
 * whose WHERE clause names the states it may leave, so a late or repeated call on a row that has
 * moved on changes zero rows. One process-wide instance from get(Context) shares the database, and
 * recover puts interrupted rows back in the queue that next reads.
 */
package app.valbetro.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import text.Strings;

/** Durable state for every download. A SQLite row outlives the screen, worker and process. */
final class Jobs extends SQLiteOpenHelper {
  /**
   * State codes stored in the state column; WAIT and RUN are the live states. The SQL literals "IN
   * (0,1)", "state=0" and "state=1" below depend on these exact values.
   */
  static final int WAIT = 0;
  static final int RUN = 1;
  static final int DONE = 2;
  static final int FAIL = 3;
  static final int CANCEL = 4;

  /**
   * Order matches the indices read() uses; the pending and touched columns are never projected
   * into Job.
   */
  static final String[] COLS = {
      "id", "source", "state", "detail", "percent", "uri"};

  /** Immutable row projection. */
  public static final class Job extends Strings {
    private final long id;
    private final String source;
    private final int state, percent;
    private final String detail, uri;

    public Job(long id, String source, int state, String detail,
        int percent, String uri) {
      this.id = id;
      this.source = source;
      this.state = state;
      this.detail = detail;
      this.percent = percent;
      this.uri = uri;
    }

    public long id() { return id; }
    public String source() { return source; }
    public int state() { return state; }
    public String detail() { return detail; }
    public int percent() { return percent; }
    public String uri() { return uri; }
    public boolean live() { return state == WAIT || state == RUN; }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof Job)) return false;
      Job other = (Job) o;
      return state == other.state && percent == other.percent && id == other.id
          && Objects.equals(source, other.source)
          && Objects.equals(detail, other.detail)
          && Objects.equals(uri, other.uri);
    }

    @Override
    public final int hashCode() {
      int result = (state * 31 + percent) * 31 + (int) (id ^ id >>> 32);
      result = (result * 31 + Objects.hashCode(source)) * 31;
      result = (Objects.hashCode(detail) + result) * 31;
      return Objects.hashCode(uri) + result;
    }

    @Override
    public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(Job.class.getSimpleName());
      builder.append("[id=").append(id);
      builder.append(", source=").append(source);
      builder.append(", state=").append(state);
      builder.append(", detail=").append(detail);
      builder.append(", percent=").append(percent);
      builder.append(", uri=").append(uri);
      return builder.append("]").toString();
    }
  }

  private static Jobs instance;

  /**
   * Caches the application context, so the singleton holds no reference to the caller's activity
   * or service.
   */
  public static synchronized Jobs get(Context context) {
    if (instance == null)
      instance = new Jobs(context.getApplicationContext());
    return instance;
  }

  /**
   * Schema version 1; onUpgrade rejects any other stored version by throwing.
   */
  private Jobs(Context context) { super(context, "downloads.db", null, 1); }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // percent is -1 when no percentage is known, and touched orders both the queue and the recent
    // list.
    db.execSQL("CREATE TABLE job("
        + "id INTEGER PRIMARY KEY, "
        + "source TEXT NOT NULL, "
        + "state INTEGER NOT NULL, "
        + "detail TEXT NOT NULL, "
        + "percent INTEGER NOT NULL DEFAULT -1, "
        + "uri TEXT, "
        + "pending TEXT, "
        + "touched INTEGER NOT NULL)");
    // Serves enqueue's lookup of a live row by source.
    db.execSQL("CREATE INDEX job_source ON job(source,state)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("Unknown database schema");
  }

  /**
   * Returns the first row in the given order, or null when none matches; the limit "1" stops the
   * query after one row.
   */
  private Job one(String where, String[] args, String order) {
    SQLiteDatabase db = getReadableDatabase();
    try (Cursor c = db.query("job", COLS, where, args, null, null, order, "1")) {
      return c.moveToFirst() ? read(c) : null;
    }
  }

  private static Job read(Cursor c) {
    return new Job(c.getLong(0), c.getString(1), c.getInt(2),
        c.getString(3), c.getInt(4), c.getString(5));
  }

  /**
   * guard is appended after "id=?", so it must be empty or start with " AND". Returns the changed
   * row count: 0 when the id is missing or the guard fails.
   */
  private int update(long id, ContentValues values, String guard) {
    return getWritableDatabase().update("job", values, "id=?" + guard,
        new String[] {Long.toString(id)});
  }

  /** @return existing live row or new waiting row. */
  public synchronized long enqueue(String source) {
    // A second enqueue of the same source while its row is waiting or running returns that row's
    // id. Synchronization keeps two callers from both missing and inserting.
    Job live = one("source=? AND state IN (0,1)", new String[] {source},
        null);
    if (live != null) return live.id();
    ContentValues values = new ContentValues();
    values.put("source", source);
    values.put("state", WAIT);
    values.put("detail", "Sırada");
    values.put("percent", -1);
    values.put("touched", System.currentTimeMillis());
    // Returns the new rowid; insertOrThrow throws SQLException instead of returning -1.
    return getWritableDatabase().insertOrThrow("job", null, values);
  }

  /** True if work exists. */
  public boolean outstanding() { return one("state IN (0,1)", null, null) != null; }

  /** Returns earliest waiting row. */
  public Job next() { return one("state=0", null, "touched,id"); }

  /** Returns up to 30 newest rows. */
  public List<Job> recent() {
    List<Job> out = new ArrayList<>();
    SQLiteDatabase db = getReadableDatabase();
    // Newest first by touched, with ties broken by the higher id.
    try (Cursor c = db.query("job", COLS, null, null, null, null,
        "touched DESC,id DESC", "30")) {
      while (c.moveToNext()) out.add(read(c));
    }
    return out;
  }

  /** Records the pending Gallery item so a later process can discard
   * it after a crash. */
  public void pending(long id, String uri) {
    ContentValues values = new ContentValues();
    values.put("pending", uri);
    // No state guard, so this write applies in any state.
    update(id, values, "");
  }

  /** Updates detail and percent of a running row only. */
  public void progress(long id, String detail, int percent) {
    ContentValues values = new ContentValues();
    values.put("detail", detail);
    values.put("percent", percent);
    // Guarded on state 1, so a worker reporting after cancel or end leaves the terminal row as it
    // is.
    update(id, values, " AND state=1");
  }

  /** Cancels waiting or running row. */
  public synchronized void cancel(long id) {
    Job row = get(id);
    // The message depends on whether published already stored a uri. Through end's guard,
    // cancelling a row that is already done, failed or cancelled changes nothing.
    end(id, CANCEL,
        row == null || row.uri() == null
            ? "İndirme iptal edildi."
            : "İndirme durduruldu. Tamamlanan video galeride.", null);
  }

  /** @return true when the row was cancelled or no longer exists. */
  public boolean cancelled(long id) {
    Job row = get(id);
    return row == null || row.state() == CANCEL;
  }

  /** Starts one waiting row. The guard makes duplicate worker
   * callbacks harmless. */
  public synchronized boolean start(long id) {
    ContentValues values = new ContentValues();
    values.put("state", RUN);
    values.put("detail", "Gönderi açılıyor");
    values.put("percent", -1);
    // Only the first call moves the row from 0 to 1 and returns true. A second call finds state 1,
    // changes no row and returns false.
    return update(id, values, " AND state=0") == 1;
  }

  /** Stores the published uri and clears the pending item. */
  public void published(long id, String uri) {
    ContentValues values = new ContentValues();
    values.putNull("pending");
    values.put("uri", uri);
    update(id, values, "");
  }

  /** Moves a waiting or running row to a terminal state. */
  public synchronized void end(long id, int state, String detail, String uri) {
    ContentValues values = new ContentValues();
    values.put("state", state);
    values.put("detail", detail);
    // DONE sets percent to 100 and every other terminal state to -1. A null uri leaves any uri
    // stored by published in place.
    values.put("percent", state == DONE ? 100 : -1);
    if (uri != null) values.put("uri", uri);
    // Refreshing touched moves the finished row to the top of recent().
    values.put("touched", System.currentTimeMillis());
    update(id, values, " AND state IN (0,1)");
  }

  /** Discards unfinished Gallery items and requeues running rows. */
  public void recover(android.content.Context context) {
    SQLiteDatabase db = getWritableDatabase();
    try (Cursor c = db.rawQuery("SELECT id,pending FROM job WHERE pending IS NOT NULL",
        null)) {
      while (c.moveToNext()) {
        // Each pending uri goes to Gallery.discardPending, then the column is set to null so a
        // later recover skips that row.
        Gallery.discardPending(context, android.net.Uri.parse(c.getString(1)));
        pending(c.getLong(0), null);
      }
    }
    // Running rows go back to waiting with percent -1. touched is left unchanged, so next() takes
    // them in their old queue order.
    db.execSQL("UPDATE job SET state=0,detail='İndirme sürdürülüyor',percent=-1 WHERE state=1");
  }

  /** Returns null when no row has this id. */
  public Job get(long id) {
    // cancelled() counts this null result as cancelled.
    return one("id=?", new String[] {Long.toString(id)}, null);
  }
}
