/*
 * Builds the app's single main screen in code, with no layout files, and keeps its list of recent
 * downloads current while the screen is visible. onCreate assembles a header, a hero card with a
 * manual link button, and an empty container. The refresh runnable fills that container from
 * Jobs.recent() and reposts itself every 800 ms on the main-thread handler. onPostResume starts
 * that loop and onPause stops it, so polling runs only between those two calls. The manual link
 * dialog and each card's retry button both hand a link to ShareActivity as a plain-text send. The
 * settings dialog writes its toggles straight to the "settings" preferences.
 */
package app.valbetro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Bound to the main looper, so refresh always runs on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ui ui;
    Jobs jobs;
    /**
     * The container that refresh clears and refills; it is created once in onCreate and must exist
     * before onPostResume first runs refresh.
     */
    private LinearLayout entries;
    private TextView section;
    /**
     * Holds the string form of the last list that was drawn. Refresh rebuilds the cards only when
     * Jobs.recent() gives a different string, so an unchanged list costs one comparison per tick.
     */
    private String signature = "";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new Ui(this);
        jobs = Jobs.get(this);
        // Draw behind the system bars; light bar icons on a light theme.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // A light theme needs dark bar icons to stay visible on the light page colour; the
        // navigation bar flag exists only from API 26.
        if (!ui.dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Before API 26 the navigation icons cannot be darkened, so the bar stays black there
        // instead of transparent, keeping its light icons readable.
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.TRANSPARENT : Color.BLACK);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(ui.page);
        // Because the window draws behind the bars, the insets become padding on the root so that
        // content is not hidden under them.
        frame.setOnApplyWindowInsetsListener((v, insets) -> applySystemInsets(v, insets));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // The width is the smaller of the screen width and ui.d(600), centred. On wide screens the
        // column stays narrow; on phones it fills the width.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels, ui.d(600)),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        frame.addView(scroll, scrollParams);
        LinearLayout shell = ui.col();
        ui.pad(shell, 22, 16);
        scroll.addView(shell);

        LinearLayout top = ui.row();
        View logo = ui.icon(ui.heroInk, 7);
        logo.setBackground(ui.shape(ui.hero, 12));
        top.addView(logo, ui.d(36), ui.d(36));
        ui.gap(top, 9);
        ui.grow(top, ui.text("Cebe Kaydet", 17, ui.ink, true));
        top.addView(ui.button("Ayarlar", false, () -> showSettings()));
        shell.addView(top);

        ui.gap(shell, 30);
        TextView title = ui.text("İndirmeler", 37, ui.ink, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        shell.addView(title);

        ui.gap(shell, 17);
        LinearLayout hero = ui.col();
        hero.setBackground(ui.shape(ui.hero, 23));
        ui.pad(hero, 22, 22);
        hero.addView(ui.text("Galeriye kaydet", 25, ui.heroInk, true));
        ui.gap(hero, 8);
        TextView body = ui.text("X, Instagram, TikTok veya Facebook’ta Paylaş’a dokun ve Cebe Kaydet’i seç.", 16, Color.rgb(219, 235, 220), false);
        body.setLineSpacing(ui.d(2), 1);
        hero.addView(body);
        ui.gap(hero, 18);
        Button manual = ui.button("Bağlantıdan kaydet", false, () -> showManualLinkDialog());
        manual.setTextColor(Color.rgb(16, 62, 44));
        manual.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(201, 240, 209)));
        hero.addView(manual, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        shell.addView(hero);

        ui.gap(shell, 27);
        section = ui.text("Son indirmeler", 20, ui.ink, true);
        if (Build.VERSION.SDK_INT >= 28) section.setAccessibilityHeading(true);
        shell.addView(section);
        ui.gap(shell, 10);
        entries = ui.col();
        shell.addView(entries);
        setContentView(frame);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A start is tried only when Jobs reports outstanding work, and it passes null rather than
        // a link.
        if (jobs.outstanding()) try {
            SaveService.begin(this, null);
        } catch (RuntimeException ignored) {
            // Progress is still shown if the service cannot start.
        }
        // Removing pending posts first keeps a single polling chain, even if a run is already
        // queued when resume happens.
        handler.removeCallbacks(refresh);
        refresh.run();
    }

    @Override
    public void onPause() {
        // Stops the 800 ms loop so no views are rebuilt while the activity is out of the
        // foreground; onPostResume starts it again.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            List<Jobs.Job> recent = jobs.recent();
            String next = recent.toString();
            if (!next.equals(signature)) {
                signature = next;
                entries.removeAllViews();
                if (recent.isEmpty()) {
                    LinearLayout empty = ui.col();
                    empty.setBackground(ui.shape(ui.surface, 18));
                    ui.pad(empty, 18, 20);
                    empty.addView(ui.text("Henüz video kaydedilmedi.", 16, ui.muted, false));
                    entries.addView(empty);
                }
                for (Jobs.Job job : recent) {
                    LinearLayout card = ui.col();
                    card.setBackground(ui.shape(ui.surface, 17));
                    ui.pad(card, 16, 14);
                    // Maps job.state() codes to labels: 1 is downloading, 2 saved, 3 failed and 4
                    // cancelled. Any other value falls to queued.
                    String state = switch (job.state()) {
                        case Jobs.DONE -> "Kaydedildi";
                        case Jobs.FAIL -> "Kaydedilemedi";
                        case Jobs.CANCEL -> "İptal edildi";
                        case Jobs.RUN -> "İndiriliyor";
                        default -> "Sırada";
                    };
                    LinearLayout title = ui.row();
                    ui.grow(title, ui.text(state, 17, ui.ink, true));
                    // The site label is shown only when PostLink.find recognises the source;
                    // otherwise the title row holds just the state.
                    PostLink source = PostLink.find(job.source());
                    if (source != null) title.addView(ui.text(source.site.label, 13, ui.muted, false));
                    card.addView(title);
                    ui.gap(card, 5);
                    card.addView(ui.text(job.detail(), 15, ui.muted, false));
                    // A live job gets a progress bar and a cancel button. A negative percent
                    // switches the bar to indeterminate, so -1 shows a moving bar while 40 sets
                    // the progress to 40.
                    if (job.live()) {
                        ui.gap(card, 9);
                        ProgressBar bar = ui.bar();
                        bar.setIndeterminate(job.percent() < 0);
                        if (job.percent() >= 0) bar.setProgress(job.percent());
                        card.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, ui.d(5));
                        ui.gap(card, 7);
                        card.addView(ui.button("İptal", false, () -> jobs.cancel(job.id())), new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else if (job.uri() != null || !job.source().startsWith("content://")) {
                        ui.gap(card, 9);
                        LinearLayout actions = ui.row();
                        if (job.uri() != null) {
                            actions.addView(ui.button("Videoyu aç", false, () -> Gallery.open(MainActivity.this, job.uri())));
                            ui.gap(actions, 6);
                        }
                        if (job.state() != Jobs.DONE && !job.source().startsWith("content://"))
                            actions.addView(ui.button("Tekrar dene", false, () -> sendLink(job.source())));
                        card.addView(actions);
                    }
                    entries.addView(card);
                    ui.gap(entries, 8);
                }
            }
            // Reposts itself whether or not anything changed, so the loop continues until onPause
            // or the next onPostResume removes it.
            handler.postDelayed(this, 800);
        }
    };

    void showManualLinkDialog() {
        EditText link = new EditText(this);
        link.setSingleLine();
        link.setHint("Gönderi veya Reels bağlantısı");
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout box = ui.col();
        ui.pad(box, 22, 8);
        box.addView(link);
        // The positive button is created here with a null listener and wired up in the show
        // listener below.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Gönderi bağlantısı")
                .setView(box)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Kaydet", null)
                .create();
        // The button exists only after show. Replacing its click listener stops the dialog from
        // closing on its own, so an invalid link leaves the dialog open with an error on the
        // field.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> submitManualLink(link, dialog, v));
        });
        dialog.show();
    }

    void submitManualLink(EditText link, AlertDialog dialog, View unused) {
        // Validation rests entirely on PostLink.find; null means the text is not an accepted link,
        // and the dialog stays open.
        PostLink source = PostLink.find(link.getText());
        if (source == null) {
            link.setError("X, Instagram, TikTok veya Facebook’tan bir video bağlantısı gir.");
        } else {
            dialog.dismiss();
            // Sends source.key() instead of the raw text that was typed.
            sendLink(source.key());
        }
    }

    /**
     * Applies all four system window insets as padding and returns them unchanged.
     */
    static WindowInsets applySystemInsets(View view, WindowInsets insets) {
        view.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        return insets;
    }

    /**
     * Routes the link through ShareActivity with the same ACTION_SEND text/plain shape that an
     * outside share uses, so manual entry and retry follow the share path.
     */
    void sendLink(String url) {
        startActivity(new Intent(this, ShareActivity.class)
                .setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url));
    }

    void showSettings() {
        LinearLayout box = ui.col();
        ui.pad(box, 22, 14);
        box.addView(ui.text("Telefondaki albüm", 16, ui.ink, true));
        box.addView(ui.text("Dahili depolama / DCIM / Cebe Kaydet", 14, ui.muted, false));
        // The album move is offered only from API 29. It runs on a separate thread named
        // album-move, which keeps the gallery work off the UI thread.
        if (Build.VERSION.SDK_INT >= 29) box.addView(ui.button(
                "Eski indirmeleri bu albüme taşı", false,
                () -> new Thread(() -> moveDownloadsToAlbum(), "album-move").start()));
        ui.gap(box, 16);
        Switch fallback = new Switch(this);
        fallback.setText(R.string.fallback_resolver);
        fallback.setTextColor(ui.ink);
        fallback.setTextSize(16);
        fallback.setMinHeight(ui.d(48));
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The fx preference defaults to true when it has never been set. Each toggle is written at
        // once with apply, so there is no separate save step and Bitti only closes the dialog.
        fallback.setChecked(settings.getBoolean("fx", true));
        fallback.setOnCheckedChangeListener((view, enabled) -> settings.edit().putBoolean("fx", enabled).apply());
        box.addView(fallback);
        box.addView(ui.text(
                "X video bilgisini veremezse yalnızca gönderi numarası FxEmbed’e iletilir. Video X’ten indirilir.",
                14, ui.muted, false));
        ui.gap(box, 16);
        box.addView(ui.button("İndirme bildirimleri", false, () ->
                requestNotificationAccess(settings)));
        ui.gap(box, 16);
        box.addView(ui.text("Yalnızca kaydetme hakkına sahip olduğun videoları paylaş.", 14, ui.muted, false));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this)
                .setTitle("Ayarlar")
                .setView(scroll)
                .setPositiveButton("Bitti", null)
                .show();
    }

    private void requestNotificationAccess(SharedPreferences settings) {
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            boolean enabled = manager.areNotificationsEnabled();
            // Before the first request, shouldShowRequestPermissionRationale is also false. The
            // stored asked flag tells that never-asked state apart from one where the user has
            // refused and the system will no longer show the prompt.
            boolean storedRefusal = settings.getBoolean("asked", false) &&
                    !shouldShowRequestPermissionRationale(
                            android.Manifest.permission.POST_NOTIFICATIONS);
            // Once notifications are on, or the prompt can no longer appear, the app's
            // notification settings page is the only place left to change them.
            if (enabled || storedRefusal) {
                Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(settingsIntent);
                return;
            }
            // The flag is saved before the request, so the next tap can recognise a refusal.
            settings.edit().putBoolean("asked", true).apply();
            String permission = android.Manifest.permission.POST_NOTIFICATIONS;
            requestPermissions(new String[] { permission }, 9);
        } else if (Build.VERSION.SDK_INT >= 26) {
            Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(settingsIntent);
        } else {
            Intent settingsIntent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(settingsIntent);
        }
    }

    // Runs on a background thread; the result is shown on the UI thread.
    void moveDownloadsToAlbum() {
        // Starts as the failure text, so a RuntimeException from Gallery.movePrevious leaves it in
        // place; the success branches overwrite it.
        String message = "Taşıma tamamlanamadı. Kalan videolar için yeniden deneyebilirsin.";
        try {
            int moved = Gallery.movePrevious(this);
            // A count of 0 gets its own message. Otherwise, for example, 3 becomes "3 video DCIM
            // içindeki Cebe Kaydet albümüne taşındı."
            if (moved == 0) message = "Eski Movies albümünde taşınacak video yok.";
            else message = moved + " video DCIM içindeki Cebe Kaydet albümüne taşındı.";
        } catch (RuntimeException ignored) {
            // Keep the failure message above so the user knows to retry.
        }
        // Copied into an effectively final local, because the lambda cannot capture message, which
        // is reassigned above.
        String result = message;
        runOnUiThread(() -> toast(result));
    }

    /**
     * Uses LENGTH_LONG and is reached from the background move only through runOnUiThread.
     */
    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
