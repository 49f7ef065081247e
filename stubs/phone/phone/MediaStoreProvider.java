/* Stand-in for the phone's media store: the "media" provider that holds the gallery's videos. */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps one row per video in an in-memory table and its bytes in a file named by the row's id.
 * A row's size is the length of its file, taken again whenever the row is updated.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * The table lives only in memory, so its rows are gone whenever the provider is created again,
     * unlike the platform media store, which keeps them on the device.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, datetaken INTEGER, is_pending INTEGER DEFAULT 0,"
                + " _size INTEGER DEFAULT 0, owner_package_name TEXT, _data TEXT)");
        return true;
    }

    /** The video's bytes; `_data` names this file. */
    private File file(long id) {
        // Each video's file sits in this app's own files folder under the row id, while the
        // platform media store places it in shared storage by relative path and display name.
        var folder = new File(getContext().getFilesDir(), "media");
        folder.mkdirs();
        return new File(folder, Long.toString(id));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        var row = new ContentValues(values);
        var owner = getCallingPackage();
        row.put("owner_package_name", owner == null ? getContext().getPackageName() : owner);
        var id = db.insert("media", null, row);
        var data = new ContentValues();
        data.put("_data", file(id).getPath());
        db.update("media", data, "_id=?", new String[]{Long.toString(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every address reaches this one table, and only a trailing id is read from it.
        var where = where(uri, selection, args);
        return db.query("media", projection, where.selection, where.args, null, null, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        var where = where(uri, selection, args);
        var changed = 0;
        try (var rows = db.query("media", new String[]{"_id"}, where.selection, where.args, null, null, null)) {
            while (rows.moveToNext()) {
                var row = new ContentValues(values);
                row.put("_size", file(rows.getLong(0)).length());
                changed += db.update("media", row, "_id=?", new String[]{rows.getString(0)});
            }
        }
        return changed;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        var where = where(uri, selection, args);
        try (var rows = db.query("media", new String[]{"_id"}, where.selection, where.args, null, null, null)) {
            while (rows.moveToNext()) file(rows.getLong(0)).delete();
        }
        return db.delete("media", where.selection, where.args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try (var rows = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    /** An address ending in a row's id narrows the caller's selection to that row. */
    private static Where where(Uri uri, String selection, String[] args) {
        var last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return new Where(selection, args);
        var all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        all.add(last);
        return new Where((selection == null ? "" : "(" + selection + ") AND ") + "_id=?", all.toArray(new String[0]));
    }

    private record Where(String selection, String[] args) {}
}
