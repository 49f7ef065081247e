/*
 * Copies a finished video into the shared video collection, and also finds, moves, opens and
 * cleans up those entries. publish picks a path by API level. On 29 and above it inserts a pending
 * MediaStore row, streams the bytes into it and then clears the pending flag. Below 29 it writes a
 * hidden part file in the DCIM album, renames it and registers it. Both paths record their
 * in-progress location through jobs.pending so discardPending can remove leftovers, and both run
 * the final cancel check and publish step while holding the jobs monitor.
 */
package app.valbetro.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

final class Gallery {
    /**
     * Both paths end with a slash because find and movePrevious compare RELATIVE_PATH with = and
     * IN, so these strings must equal the stored value exactly.
     */
    static final String ALBUM = "DCIM/Cebe Kaydet/";
    static final String OLD_ALBUM = "Movies/Cebe Kaydet/";
    /**
     * Every query, insert and id-based URI in this class uses this one collection, so ids returned
     * by find and movePrevious resolve against the same table.
     */
    static final Uri VIDEOS = Build.VERSION.SDK_INT >= 29
            ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public Gallery() {
    }

    private static void copy(InputStream input, OutputStream output, Progress progress) throws IOException {
        // With a 128 KiB buffer, a 1 MiB file needs at least 8 reads, and progress.check runs
        // before each write, so an abort is noticed within one chunk.
        byte[] buffer = new byte[128 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            progress.check();
            output.write(buffer, 0, count);
        }
    }

    /**
     * Below 29 the item is a file URI for a part file; from 29 on it is a content URI for a
     * MediaStore row.
     */
    public static void discardPending(Context context, Uri item) {
        if (Build.VERSION.SDK_INT < 29) {
            // Endast egna .part-filer i albumet tas bort.
            if (!"file".equals(item.getScheme()) || item.getPath() == null) return;
            File f = new File(item.getPath());
            // For job id 42 the name is ".cebe-42.part", which matches; any other name, or a file
            // outside the legacy album, is left alone.
            if (!legacyAlbum().equals(f.getParentFile()) || !f.getName().matches("\\.cebe-[0-9]+\\.part")) return;
            f.delete();
            return;
        }
        // Endast rader som fortfarande är pending tas bort.
        try (Cursor c = context.getContentResolver().query(item, new String[]{MediaStore.MediaColumns.IS_PENDING},
                null, null, null)) {
            // A RuntimeException from the query or delete is swallowed, so a call from a finally
            // block does not replace the exception already being thrown.
            if (c != null && c.moveToFirst() && c.getInt(0) == 1) {
                context.getContentResolver().delete(item, null, null);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns the URI of the first matching row, or null. From 29 on it matches the display name
     * in either album and only rows that are not pending and have a size above zero, so a
     * half-written item is never returned. For "clip.mp4" the arguments are ALBUM, OLD_ALBUM and
     * "clip.mp4"; below 29 it matches the absolute path in the legacy album.
     */
    public static Uri find(Context context, String filename) {
        Uri result = null;
        try (Cursor c = context.getContentResolver().query(VIDEOS, new String[]{
                        MediaStore.MediaColumns._ID},
                Build.VERSION.SDK_INT >= 29
                        ? MediaStore.MediaColumns.RELATIVE_PATH
                        + " IN (?,?) AND " + MediaStore.MediaColumns.DISPLAY_NAME
                        + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0 AND " + MediaStore.MediaColumns.SIZE + ">0"
                        : MediaStore.Video.VideoColumns.DATA + "=? AND " + MediaStore.MediaColumns.SIZE + ">0",
                Build.VERSION.SDK_INT >= 29
                        ? new String[]{ALBUM, OLD_ALBUM, filename}
                        : new String[]{new File(legacyAlbum(), filename).getAbsolutePath()}, null)) {
            if (c != null && c.moveToFirst()) result = ContentUris.withAppendedId(VIDEOS, c.getLong(0));
        }
        return result;
    }

    public static File legacyAlbum() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Cebe Kaydet");
    }

    /**
     * Collects all ids before updating any of them, so the cursor is closed before the rows it
     * scanned change. Only non-pending rows in OLD_ALBUM owned by this package are moved. Returns
     * the summed update counts, which is 0 below 29 or when nothing matches.
     */
    public static int movePrevious(Context context) {
        if (Build.VERSION.SDK_INT < 29) return 0;
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor c = resolver.query(VIDEOS, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=? AND "
                        + MediaStore.MediaColumns.IS_PENDING + "=0",
                new String[]{OLD_ALBUM, context.getPackageName()}, null)) {
            while (c != null && c.moveToNext()) ids.add(c.getLong(0));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, ALBUM);
        int changed = 0;
        for (long id : ids) {
            changed += resolver.update(ContentUris.withAppendedId(VIDEOS, id), values, null, null);
        }
        return changed;
    }

    public static void open(Activity activity, String contentUri) {
        // A null URI is ignored silently; if no app can handle the intent or the grant is refused,
        // a toast points the user to the album instead.
        if (contentUri == null) return;
        try {
            activity.startActivity(viewer(contentUri));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, "Videoyu galerideki Cebe Kaydet albümünde açabilirsin.", Toast.LENGTH_LONG).show();
        }
    }

    public static Uri publish(Context context, Jobs jobs, long id, String filename, File video, Progress progress) throws IOException {
        // "trip_01.mp4" passes, but "../x.mp4" fails, so no path separator can reach DISPLAY_NAME
        // or the legacy file path.
        if (!filename.matches("[A-Za-z0-9_-]+\\.mp4")) throw new Issue("Video dosya adı geçersiz.");
        if (Build.VERSION.SDK_INT < 29) return publishLegacy(context, jobs, id, filename, video, progress);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, ALBUM);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
        // The pending flag keeps the row out of find and away from other apps until the bytes are
        // complete.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = resolver.insert(VIDEOS, values);
        if (item == null) throw new Issue.Storage("Galeriye yazılamadı. Depolama alanını kontrol edebilirsin.");
        // ready becomes true only after the pending flag is cleared; the finally block uses it to
        // decide whether to roll back.
        boolean ready = false;
        try {
            // Den pending-raden registreras så att den kan städas bort om publiceringen avbryts.
            jobs.pending(id, item.toString());
            try (InputStream in = new FileInputStream(video);
                 ParcelFileDescriptor descriptor = resolver.openFileDescriptor(item, "w")) {
                if (descriptor == null) throw new IOException("Unavailable gallery file");
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                    copy(in, out, progress);
                    out.flush();
                    // Forces the data to storage before the row is made visible.
                    descriptor.getFileDescriptor().sync();
                }
            }
            // The last progress check, the cancellation test and the flag clear run under the jobs
            // monitor, so they form one step with respect to other code that synchronizes on jobs.
            synchronized (jobs) {
                progress.check();
                if (jobs.cancelled(id)) throw new Issue.Stop();
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // The update must change exactly one row; any other count is treated as a failed
                // publish.
                if (resolver.update(item, values, null, null) != 1) throw new Issue.Storage("Android videoyu galeriye ekleyemedi.");
                ready = true;
                jobs.published(id, item.toString());
            }
            return item;
        } finally {
            // On any exception, including Issue.Stop, the pending row is deleted and the pending
            // record is cleared.
            if (!ready) {
                discardPending(context, item);
                jobs.pending(id, null);
            }
        }
    }

    private static Uri publishLegacy(Context context, Jobs jobs, long id, String filename, File video, Progress progress) throws IOException {
        File album = legacyAlbum();
        if (!album.isDirectory() && !album.mkdirs()) {
            throw new Issue.Storage("DCIM içinde galeri albümü oluşturulamadı. Depolama iznini kontrol edebilirsin.");
        }
        // Naming the part after the job id keeps concurrent jobs apart and gives discardPending a
        // name it will accept.
        File part = new File(album, ".cebe-" + id + ".part");
        File target = new File(album, filename);
        // The part file is recorded before any byte is written, so an interrupted run leaves a
        // record that discardPending can act on.
        jobs.pending(id, Uri.fromFile(part).toString());
        try {
            try (InputStream in = new FileInputStream(video);
                 FileOutputStream out = new FileOutputStream(part)) {
                copy(in, out, progress);
                out.getFD().sync();
            }
            synchronized (jobs) {
                progress.check();
                if (jobs.cancelled(id)) throw new Issue.Stop();
                // If the target already exists, the rename is skipped and the existing file is
                // kept; the part file is then removed in finally.
                if (!target.exists() && !part.renameTo(target)) {
                    throw new Issue.Storage("Video DCIM albümüne yazılamadı.");
                }
                // En befintlig MediaStore-rad för samma filnamn återanvänds i stället för att skapa en dubblett.
                Uri item = find(context, filename);
                if (item == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.VideoColumns.DATA, target.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.MediaColumns.SIZE, target.length());
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
                    // The row gets the absolute path and the size of the renamed target, so find's
                    // DATA and SIZE>0 conditions match it later.
                    item = context.getContentResolver().insert(VIDEOS, values);
                    if (item == null) throw new Issue.Storage("Video kaydedildi ancak galeri dizinine eklenemedi. Tekrar deneyebilirsin.");
                }
                jobs.published(id, item.toString());
                // The callback is null, so the scan runs without being awaited and publish returns
                // at once.
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                        new String[]{"video/mp4"}, null);
                return item;
            }
        } finally {
            // After a successful rename this delete has no file to remove; otherwise it removes
            // the partial copy, and the pending record is always cleared.
            part.delete();
            jobs.pending(id, null);
        }
    }

    public static Intent viewer(String contentUri) {
        Uri uri = Uri.parse(contentUri);
        // Viewern får bara läsa just denna URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData also carries the URI so the read grant applies to it when the chooser
        // forwards the intent.
        intent.setClipData(ClipData.newRawUri("Video", uri));
        return Intent.createChooser(intent, "Videoyu aç");
    }
}
