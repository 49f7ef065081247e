/*
 * Start: the host's part only. Under Robolectric it plays the phone: it serves the site stand-in over
 * a folder, keeps each shared video file in the media store stand-in, shares each item to the app's
 * ShareActivity as a user's share would, runs the SaveService that the activity starts, and prints
 * what Jobs records and what reached the gallery. It then opens MainActivity and prints its list.
 * Each screen is saved as a PNG under target/. Run by `mvn -B -Pstart test` (see the README).
 */
package app.valbetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import phone.MediaStoreProvider;
import site.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        try (Server site = Server.start(new File(System.getProperty("site")))) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            int screen = 0;
            for (String item : System.getProperty("share").trim().split("\\s+")) share(item, ++screen);
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            System.out.println("Recent downloads:");
            print(main.getWindow().getDecorView());
            picture(main, "main");
        }
    }

    /** Shares a video file kept in the media store, or any other item as text, to ShareActivity. */
    void share(String item, int screen) throws Exception {
        System.out.println("Share " + item);
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(item);
        if (!file.isFile()) intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, item);
        else {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
            Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) { Files.copy(file.toPath(), out); }
            app.getContentResolver().update(uri, new ContentValues(), null, null);
            app.grantUriPermission(app.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Activity sheet = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        Jobs.Job job = null, shown = null;
        if (started != null) {
            Robolectric.buildService(SaveService.class, started).create().startCommand(0, screen);
            job = Jobs.get(app).recent().get(0);
        }
        while (job != null && job.live()) {
            if (!job.equals(shown)) System.out.println("  " + (shown = job));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            job = Jobs.get(app).recent().get(0);
        }
        if (job != null) System.out.println("  " + job);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        if (job != null && job.uri() != null) try (Cursor row = app.getContentResolver().query(Uri.parse(job.uri()), new String[]{"_display_name", "_size"}, null, null, null)) {
            while (row.moveToNext()) System.out.println("  Gallery: " + row.getString(0) + ", " + row.getLong(1) + " bytes");
        }
        else print(sheet.getWindow().getDecorView());
        picture(sheet, "share-" + screen);
    }

    /** Prints each text the screen shows. */
    static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) System.out.println("  | " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** Saves the activity's screen as target/<name>.png. */
    static void picture(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  Screen: " + file);
    }
}
