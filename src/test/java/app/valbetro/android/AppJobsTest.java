/*
 * Drives the app end to end under Robolectric. Before each test, the Jobs singleton is reset, the
 * temporary folder is served through site.Server and MediaStoreProvider is installed under the
 * "media" authority. Each test then acts as the user or the system would: sharing an intent,
 * clicking views, sending a notification action or creating the service. It checks the job rows,
 * gallery rows, notifications, dialogs and toasts that follow. Most tests call share() and then
 * finish(), which together start ShareActivity, start the SaveService it queued and wait for the
 * job's end. Every wait goes through waited(), so a stuck job fails after 30 s instead of hanging
 * the run.
 */
package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import phone.MediaStoreProvider;
import site.Server;

/** The app's jobs as it joins them: shares run by SaveService, the list, settings, notifications, recovery. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Serves as the site root for Server and holds the test's own files; JUnit deletes it after
     * each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    Jobs jobs;
    Server site;

    @Before
    public void start() throws Exception {
        // Each test gets the job store of its own application.
        Field instance = Jobs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        jobs = Jobs.get(app);
        // The site must be running before any share, because the app fetches post pages and media
        // from it; stop() closes it.
        site = Server.start(folder.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void stop() {
        // Closing the server lets the next test's start() open a fresh one over its own folder.
        site.close();
    }

    /** A video file that the camera keeps in the media store, readable by the app. */
    Uri stored(File file) throws Exception {
        // The row has a name and a camera folder but no MIME type; the type reaches the app only
        // through the sharing intent.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // The bytes are written through the resolver, so the provider holds the file's content
        // under that URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        // Grants read access to the app's own package, which lets ShareActivity and SaveService
        // open the stream as they would for a share from another app.
        app.grantUriPermission(app.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /** Shares to ShareActivity and starts the SaveService it asks for; returns the job's id. */
    long share(Intent intent) {
        // setup() runs the activity through create, start and resume; ShareActivity is expected to
        // start SaveService from there.
        Robolectric.buildActivity(ShareActivity.class, intent).setup();
        // Robolectric records the service intent instead of running it, so the test builds the
        // service from that intent itself; the arguments are flags 0 and start id 1.
        Robolectric.buildService(SaveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first row of recent() is taken as the job this share created.
        return jobs.recent().get(0).id();
    }

    /** Waits for the job's end and for the worker to hand its loop's end to the main thread, after any notification. */
    Jobs.Job finish(long id) throws Exception {
        long since = System.currentTimeMillis();
        while (jobs.get(id).live() || shadowOf(Looper.getMainLooper()).isIdle()) waited(since, 20);
        // Runs the posted work, so the assertions that follow see its effects, such as the result
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is read again after the main thread has run, so it carries the job's final
        // state.
        return jobs.get(id);
    }

    /** Pauses a wait; one that lasts 30 s fails its test instead of hanging it. */
    static void waited(long since, long pause) throws InterruptedException {
        // The check is strict. With since = 0, a call at 29_999 ms passes, while one at 30_000 ms
        // fails with "timed out".
        assertTrue("timed out", System.currentTimeMillis() - since < 30_000);
        Thread.sleep(pause);
    }

    /**
     * Builds the intent a gallery share carries: a video/mp4 type, the content URI as
     * EXTRA_STREAM, and the read-grant flag.
     */
    static Intent sendVideo(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The texts that the screen shows, in order. */
    static List<String> texts(View view, List<String> out) {
        // Empty visible texts are kept too, so positions in the list stay fixed; the card checks
        // read a detail two entries after its state label.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The first view under root of the type whose text, for a TextView, is the one given (null: any). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is non-null, root is cast to TextView, so a text may only be given for
        // TextView types; null matches on type alone.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        // Depth-first in child order, so the match nearest the top of the tree's order wins; null
        // comes back when nothing matches.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void sharedVideoFileIsSavedOnceWithItsResultNotified() throws Exception {
        // Thirty samples at 33_333 µs, in a 640 × 360 video/avc format, give the size that the
        // detail text below reports.
        Uri uri = stored(MediaFilesTest.movie(folder.newFile("clip.mp4"), "video/avc", 30, 33_333));
        Jobs.Job saved = finish(share(sendVideo(uri)));
        assertEquals("Galeriye kaydedildi · 640 × 360", saved.detail());
        // The saved row's name must be "Video-" followed by 24 lowercase hex digits and ".mp4".
        try (Cursor row = app.getContentResolver().query(Uri.parse(saved.uri()), new String[]{"_display_name"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).matches("Video-[0-9a-f]{24}\\.mp4"));
        }
        // The result notification is looked up by tag "result" and by the job id cast to int.
        Notification result = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("result", (int) saved.id());
        assertEquals("Cebe Kaydet", result.extras.getString(Notification.EXTRA_TITLE));

        // Sharing the same stored URI again must end with the first save's gallery URI, not a
        // second copy.
        Jobs.Job again = finish(share(sendVideo(uri)));
        assertEquals("Video zaten galeride.", again.detail());
        assertEquals(saved.uri(), again.uri());
    }

    @Test
    public void manualLinkDialogSendsAGoodLinkAndMarksABadOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showManualLinkDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only EditText is found with text null, since its content changes during the
        // test.
        EditText link = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // An address that is not a post from the four named platforms sets an error on the field
        // and leaves the dialog open.
        link.setText("https://example.com/p/1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("X, Instagram, TikTok veya Facebook’tan bir video bağlantısı gir.", link.getError().toString());
        assertTrue(dialog.isShowing());

        // Surrounding words and the "?s=20" query are allowed; the dialog closes and starts an
        // activity.
        link.setText("bak https://x.com/a/status/77?s=20");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent sent = shadowOf(main).getNextStartedActivity();
        // The started intent is passed on to ShareActivity by hand, just as a real share would
        // reach it.
        Robolectric.buildActivity(ShareActivity.class, sent).setup();
        // The job's source equals the key of the bare post address, so the extra word and the
        // query do not change it.
        assertEquals(PostLink.find("https://x.com/a/status/77").key(), jobs.recent().get(0).source());
    }

    @Test
    public void listShowsEachStateAndItsActionsActOnTheJob() {
        // This row is only queued; it is never started.
        jobs.enqueue("https://x.com/a/status/1");
        long running = jobs.enqueue("https://x.com/a/status/2");
        jobs.start(running);
        // The running job gets the detail "Running-2" at 40 percent.
        jobs.progress(running, "Running-2", 40);
        long done = jobs.enqueue("https://x.com/a/status/3");
        jobs.start(done);
        jobs.end(done, Jobs.DONE, "Done-3", "content://media/external/video/media/7");
        long failed = jobs.enqueue("https://x.com/a/status/4");
        // Failed and cancelled rows are ended without start(), so end() applies to queued rows
        // too.
        jobs.end(failed, Jobs.FAIL, "Failed-4", null);
        long cancelled = jobs.enqueue("https://x.com/a/status/5");
        jobs.end(cancelled, Jobs.CANCEL, "Cancelled-5", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        List<String> shown = texts(screen, new ArrayList<>());
        // The queued label appears exactly twice in the shown texts.
        assertEquals(2, Collections.frequency(shown, "Sırada"));
        // Each ended or running card shows its detail two texts after its state label.
        for (String[] card : new String[][]{{"İndiriliyor", "Running-2"}, {"Kaydedildi", "Done-3"}, {"Kaydedilemedi", "Failed-4"}, {"İptal edildi", "Cancelled-5"}})
            assertEquals(card[1], shown.get(shown.indexOf(card[0]) + 2));

        // Each action is found inside the parent of the card's detail text, so the button belongs
        // to that job's card.
        find((View) find(screen, TextView.class, "Running-2").getParent(), TextView.class, "İptal").performClick();
        assertEquals(Jobs.CANCEL, jobs.get(running).state());
        find((View) find(screen, TextView.class, "Done-3").getParent(), TextView.class, "Videoyu aç").performClick();
        // The open action starts an activity whose EXTRA_INTENT carries the job's gallery URI as
        // its data.
        assertEquals(Uri.parse("content://media/external/video/media/7"), shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData());
        find((View) find(screen, TextView.class, "Failed-4").getParent(), TextView.class, "Tekrar dene").performClick();
        // Retry sends the failed job's source address again as EXTRA_TEXT.
        assertEquals("https://x.com/a/status/4", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsSwitchIsKeptAndOldDownloadsMoveIntoTheAlbum() throws Exception {
        // Both rows go into the old album: one finished (IS_PENDING 0) and one still pending
        // (IS_PENDING 1).
        for (String[] row : new String[][]{{"own.mp4", "0"}, {"pending.mp4", "1"}}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, row[0]);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Gallery.OLD_ALBUM);
            values.put(MediaStore.MediaColumns.IS_PENDING, Integer.parseInt(row[1]));
            app.getContentResolver().insert(Gallery.VIDEOS, values);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showSettings();
        View settings = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Switch fallback = find(settings, Switch.class, null);
        // The switch starts checked, matching the default true of the "fx" preference.
        assertTrue(fallback.isChecked());
        fallback.performClick();
        // A single click is stored at once in the "settings" preferences as false.
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("fx", true));

        find(settings, TextView.class, "Eski indirmeleri bu albüme taşı").performClick();
        // The toast appears only once main-looper work runs, so the loop idles the looper, pausing
        // 1 ms each round, until a toast text exists or 30 s pass.
        for (long since = System.currentTimeMillis(); ShadowToast.getTextOfLatestToast() == null; waited(since, 1))
            shadowOf(Looper.getMainLooper()).idle();
        // The count is 1 because only the finished row is moved; the pending row stays where it
        // is.
        assertEquals("1 video DCIM içindeki Cebe Kaydet albümüne taşındı.", ShadowToast.getTextOfLatestToast());
        // Querying the new album must return exactly one row, own.mp4.
        try (Cursor moved = app.getContentResolver().query(Gallery.VIDEOS, new String[]{"_display_name"}, "relative_path=?", new String[]{Gallery.ALBUM}, null)) {
            assertTrue(moved.moveToFirst());
            assertEquals("own.mp4", moved.getString(0));
            assertEquals(1, moved.getCount());
        }
    }

    @Test
    public void ongoingNotificationCancelsTheJobThroughCancelReceiver() throws Exception {
        // The post page embeds JSON whose video_url points at the CDN path the server serves from
        // the folder.
        PostSitesTest.put(folder.getRoot(), "www.instagram.com/p/BIGVIDEO/index.html", "<script type=\"application/json\">{\"shortcode\":\"BIGVIDEO\",\"is_video\":true,"
                + "\"video_url\":\"https://scontent.cdninstagram.com/v/big.mp4\"}</script>");
        File big = new File(folder.getRoot(), "scontent.cdninstagram.com/v/big.mp4");
        big.getParentFile().mkdirs();
        try (RandomAccessFile video = new RandomAccessFile(big, "rw")) {
            // 64 << 20 is 67,108,864 bytes. The zero-filled file is large enough that the download
            // is still running when the cancel is sent.
            video.setLength(64 << 20);
        }
        long id = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/BIGVIDEO/"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification ongoing;
        long since = System.currentTimeMillis();
        while ((ongoing = shadowOf(manager).getNotification(41)) == null || ongoing.actions == null) waited(since, 1);
        assertEquals("Cebe Kaydet", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("İptal", ongoing.actions[0].title);
        // Holding the job store keeps the worker from ending the job before the cancel arrives.
        synchronized (jobs) {
            assertTrue(jobs.get(id).live());
            // Sends the cancel action's PendingIntent, and idle() runs its delivery on the main
            // looper while the lock is still held.
            ongoing.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // finish() runs outside the lock, so the worker can now record the job's end.
        Jobs.Job cancelled = finish(id);
        assertEquals("İndirme iptal edildi.", cancelled.detail());
        // A cancelled job must leave no result notification behind.
        assertNull(shadowOf(manager).getNotification("result", (int) id));
    }

    @Test
    public void jobCutOffMidRunIsRecoveredWhenTheServiceStarts() throws Exception {
        // These steps recreate a process stopped mid-run: a started job, plus a pending gallery
        // row recorded against it through pending().
        long id = jobs.enqueue("https://x.com/a/status/9");
        jobs.start(id);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "X-9-1.mp4");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri half = app.getContentResolver().insert(Gallery.VIDEOS, values);
        jobs.pending(id, half.toString());

        // Only create() is called, with no startCommand, so recovery has to happen as the service
        // is created.
        Robolectric.buildService(SaveService.class).create();
        Jobs.Job recovered = jobs.get(id);
        // The job goes back to WAIT with its resume detail, ready to run again.
        assertEquals(Jobs.WAIT, recovered.state());
        assertEquals("İndirme sürdürülüyor", recovered.detail());
        // The half-written pending row has been deleted, so querying its URI returns no rows.
        try (Cursor gone = app.getContentResolver().query(half, null, null, null, null)) {
            assertEquals(0, gone.getCount());
        }
    }
}
