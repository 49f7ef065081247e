/*
 * Runs as a bottom sheet when content is shared to the app: it turns the incoming share intent
 * into a source string, enqueues it with Jobs and starts SaveService, then redraws itself from the
 * job row. The tick runnable polls that row every 300 ms while work is active, rebuilds the
 * buttons only when the state changes, and closes the sheet on its own when the conditions below
 * allow. The fields job, problem and requestingStorage go into the saved bundle so a recreated
 * sheet resumes the same job instead of enqueueing again.
 */
package app.valbetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ShareActivity extends Activity {
	private Ui ui;
	private Jobs jobs;
	private TextView title;
	private TextView body;
	private LinearLayout actions;
	private ProgressBar bar;
	private LinearLayout card;
	/**
	 * -1 means nothing is enqueued yet; with problem still null, this makes onPostResume call
	 * launch.
	 */
	private long job = -1;
	/**
	 * Once set, this forces the failed state and its text replaces the row detail, even if a row
	 * exists.
	 */
	private String problem;
	private long shownAt;
	private long finishAt;
	/**
	 * -10 is outside the job states 0 to 4, so the first tick always builds buttons; the retry
	 * button resets it for the same reason.
	 */
	private int previous = -10;
	/**
	 * True while the storage permission dialog is up, so resuming neither asks again nor starts
	 * polling until the result arrives.
	 */
	private boolean requestingStorage;
	private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (isFinishing()) return;
			Jobs.Job row = job < 0 ? null : jobs.get(job);
			// Job states: 0 and 1 in progress, 2 saved, 3 failed, 4 canceled.
			int state = problem != null || row == null ? Jobs.FAIL : row.state();
			boolean active = state == Jobs.RUN || state == Jobs.WAIT;
			title.setText(active ? "Video kaydediliyor" : state == Jobs.DONE ? "Video galeride" : state == Jobs.CANCEL ? "İptal edildi" : "Video kaydedilemedi");
			String text = problem != null ? problem : row != null ? row.detail() : "Gönderi bilgisi bulunamadı.";
			if (!text.contentEquals(body.getText())) body.setText(text);
			bar.setVisibility(active ? View.VISIBLE : View.GONE);
			// A negative percent means unknown progress, shown as an indeterminate bar.
			if (row != null && active) {bar.setIndeterminate(row.percent() < 0);
				if (row.percent() >= 0) bar.setProgress(row.percent());
			}
			if (state != previous) {
				previous = state;
				actions.removeAllViews();
				finishAt = 0;
				if (active) {
					// Cancel redraws at once instead of waiting up to 300 ms; removing the pending
					// tick first keeps a second polling loop from starting.
					btn("İptal", false, () -> { jobs.cancel(job); handler.removeCallbacks(this); run(); });
					btn("Arka planda sürdür", true, ShareActivity.this::finish);
				} else {
					btn("Kapat", false, ShareActivity.this::finish);
					if (state == Jobs.DONE && row != null) {
						btn("Videoyu aç", true, () -> { Gallery.open(ShareActivity.this, row.uri()); finish(); });
						// A saved job schedules an automatic close 3200 ms after the state change.
						finishAt = SystemClock.elapsedRealtime() + 3200;
					} else if (row != null && problem == null) {
						// Retry enqueues a new job and restarts shownAt, so the 1300 ms window for
						// closing an active sheet counts from the retry.
						btn("Tekrar dene", true, () -> { previous = -10; launch(); shownAt = SystemClock.elapsedRealtime(); handler.removeCallbacks(this); run(); });
					}
				}
			}
			long now = SystemClock.elapsedRealtime();
			android.app.NotificationManager notifications = getSystemService(android.app.NotificationManager.class);
			// notify is true only when the user can see progress elsewhere: notifications are
			// enabled (API 24+), and on API 26+ the "transfers" channel exists and is not muted.
			boolean notify = Build.VERSION.SDK_INT >= 24 && notifications.areNotificationsEnabled();
			if (Build.VERSION.SDK_INT >= 26) {
				android.app.NotificationChannel channel = notifications.getNotificationChannel("transfers");
				notify = notify && channel != null && channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
			}
			// With touch exploration on, the sheet never closes by itself.
			AccessibilityManager access = getSystemService(AccessibilityManager.class);
			// Closes when the saved timer runs out, or when work is active, notifications are
			// visible and 1300 ms have passed since shownAt (shownAt 10000 closes at 11301 or
			// later); touch exploration turns off both cases.
			if (access != null && access.isTouchExplorationEnabled() ? false : finishAt > 0 && now >= finishAt || active && notify && now - shownAt > 1300) {
				finish(); return;
			}
			// Polling stops in terminal states that have no pending auto-close.
			if (active || finishAt > 0) handler.postDelayed(this, 300);
		}
	};

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ui = new Ui(this); jobs = Jobs.get(this);
		if (state != null) { job = state.getLong("job", -1); problem = state.getString("problem"); requestingStorage = state.getBoolean("requestingStorage", false); }
		getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		setFinishOnTouchOutside(true);
		card = ui.col(); ui.pad(card, 22, 20);
		card.setBackground(ui.shape(ui.surface, 24));
		LinearLayout head = ui.row(); View icon = ui.icon(ui.accent, 9); icon.setBackground(ui.shape(ui.soft, 13)); head.addView(icon, ui.d(42), ui.d(42)); ui.gap(head, 12);
		head.addView(ui.text("Cebe Kaydet", 16, ui.ink, true)); card.addView(head); ui.gap(card, 18);
		title = ui.text("Video hazırlanıyor", 24, ui.ink, true); card.addView(title); ui.gap(card, 6);
		body = ui.text("Gönderi açılıyor", 15, ui.muted, false); body.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); card.addView(body); ui.gap(card, 12);
		bar = ui.bar(); card.addView(bar, -1, ui.d(6)); ui.gap(card, 12);
		actions = ui.row(); card.addView(actions); setContentView(card);
		// Width is the screen width minus 24 dp, capped at 470 dp: on a 360 dp screen the sheet is
		// 336 dp wide.
		WindowManager.LayoutParams window = getWindow().getAttributes(); window.width = Math.min(getResources().getDisplayMetrics().widthPixels - ui.d(24), ui.d(470)); window.height = WindowManager.LayoutParams.WRAP_CONTENT; window.y = ui.d(12); getWindow().setAttributes(window);
	}

	@Override
	public void onPause() { handler.removeCallbacks(tick); super.onPause(); }

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Launches only on a first start; a restored job or problem is shown as it is.
		if (job < 0 && problem == null) launch();
		if (requestingStorage) return;
		shownAt = SystemClock.elapsedRealtime();
		handler.removeCallbacks(tick); tick.run();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] names, int[] results) {
		super.onRequestPermissionsResult(code, names, results); if (code != 4) return;
		requestingStorage = false;
		// Both permissions must be granted, and an empty results array counts as denial; a grant
		// launches only if nothing has started yet.
		if (results.length != 2 || results[0] != PackageManager.PERMISSION_GRANTED || results[1] != PackageManager.PERMISSION_GRANTED) problem = "Bu Android sürümünde videoyu galeriye yazmak için depolama izni gerekiyor. Uygulama ayarlarından izin verip gönderiyi yeniden paylaşabilirsin.";
		else if (job < 0 && problem == null) launch();
	}

	@Override
	public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putLong("job", job); state.putString("problem", problem); state.putBoolean("requestingStorage", requestingStorage); }

	private void launch() {
		try {
			String source = source();
			// On API 28 and below, both storage permissions must be granted before anything is
			// enqueued; request code 4 ties the reply to onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT <= 28 && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				if (!requestingStorage) { requestingStorage = true; requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4); }
				return;
			}
			job = jobs.enqueue(source);
			// Only content sources reach SaveService.begin as a Uri; link keys pass null.
			SaveService.begin(this, source.startsWith("content://") ? Uri.parse(source) : null);
		} catch (Exception error) { problem = error instanceof Issue ? error.getMessage() : "İndirme başlatılamadı. Gönderiyi yeniden paylaşabilirsin."; if (job > 0) jobs.end(job, Jobs.FAIL, problem, null); }
	}

	private String source() throws Issue {
		Intent intent = getIntent();
		if (!Intent.ACTION_SEND.equals(intent.getAction())) throw new Issue("Bir gönderinin paylaşım menüsünden Cebe Kaydet’i seçebilirsin.");
		PostLink link = PostLink.find(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
		// When the text extra holds no link, up to 16 clip items are checked, text first and then
		// the URI string, stopping at the first match.
		ClipData clip = intent.getClipData(); if (link == null && clip != null) for (int i = 0; i < Math.min(clip.getItemCount(), 16); i++) {
			ClipData.Item item = clip.getItemAt(i); link = PostLink.find(item.getText()); if (link == null && item.getUri() != null) link = PostLink.find(item.getUri().toString()); if (link != null) break;
		}
		// A shared video takes priority over a link, but only as a content URI with an authority,
		// the read-grant flag and a granted checkUriPermission; otherwise the link is used.
		if (intent.getType() != null && intent.getType().startsWith("video/")) {
			Uri uri = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getUri() : null;
			// API 33 and later use the typed getParcelable; older versions use the untyped get
			// plus the instanceof check.
			if (uri == null && intent.getExtras() != null) { Object value = Build.VERSION.SDK_INT >= 33 ? intent.getExtras().getParcelable(Intent.EXTRA_STREAM, Uri.class) : intent.getExtras().get(Intent.EXTRA_STREAM); if (value instanceof Uri) uri = (Uri) value; }
			if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && uri.getAuthority() != null && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 && checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) return uri.toString();
		}
		if (link != null) return link.key();
		throw new Issue("Paylaşılan içerikte desteklenen bir gönderi bağlantısı veya video bulunamadı.");
	}

	/**
	 * Puts an 8 dp gap between buttons and lets each one grow to share the row.
	 */
	private void btn(String label, boolean primary, Runnable action) { if (actions.getChildCount() > 0) ui.gap(actions, 8); ui.grow(actions, ui.button(label, primary, action)); }
}
