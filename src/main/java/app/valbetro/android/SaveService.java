/*
 * Runs queued save jobs one at a time in a foreground service, on a single worker thread. Every
 * start command first promotes the service to foreground, then starts draining unless a drain is
 * already running. Each job runs through Engine with a Progress object that checks for
 * cancellation, renews a wake lock and updates the ongoing notification; its outcome is written to
 * Jobs and shown as a result notification. When the queue empties on the main thread, the service
 * leaves the foreground and stops itself. `stopping`, `current` and the worker's interruption are
 * how timeout and destruction stop the running job.
 */
package app.valbetro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SaveService extends Service {
    private static final int FOREGROUND = 41;
    static final String TRANSFER = "transfers";
    static final String RESULT = "results";

    /**
     * A single thread keeps jobs strictly sequential.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Jobs jobs;
    private NotificationManager notifications;
    /**
     * Read and written only on the main thread: by onStartCommand, and by drainNext posted through
     * `main`.
     */
    private boolean draining;
    private int lastStart;
    /**
     * Id of the job running on the worker, or -1 when none is; volatile because onTimeout reads it
     * on the main thread.
     */
    private volatile long current = -1;
    private volatile boolean stopping;

    public static void begin(Context context, Uri document) {
        Intent intent = new Intent(context, SaveService.class);
        if (document != null) {
            // Passing the Uri as ClipData with the read flag lets the service open content from
            // the caller.
            intent.setClipData(ClipData.newRawUri("Video", document));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // From API 26 a service started this way must call startForeground shortly after, which
        // onStartCommand does.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jobs = Jobs.get(this);
        notifications = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(TRANSFER,
                    "İndirme ilerlemesi", NotificationManager.IMPORTANCE_LOW));
            notifications.createNotificationChannel(new NotificationChannel(RESULT,
                    "İndirme sonuçları", NotificationManager.IMPORTANCE_DEFAULT));
        }
        jobs.recover(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        try {
            // Done on every start command, before any work, so the foreground requirement is met
            // each time.
            if (Build.VERSION.SDK_INT >= 29) startForeground(FOREGROUND,
                    ongoingNotification(current, "Video hazırlanıyor", -1),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(FOREGROUND,
                    ongoingNotification(current, "Video hazırlanıyor", -1));
        } catch (RuntimeException startError) {
            // If the system refuses the foreground start, every queued job is marked failed with
            // status 3 so none stays pending, and the service stops.
            Jobs.Job job;
            while ((job = jobs.next()) != null) {
                jobs.end(job.id(), 3,
                        "Android arka plan indirmesini başlatamadı. Uygulamayı açıp tekrar deneyebilirsin.",
                        null);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!draining) drain();
        // START_REDELIVER_INTENT asks the system to restart the service with this intent if it is
        // killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void drain() {
        draining = true;
        worker.execute(this::drainWorker);
    }

    void drainWorker() {
        try {
            while (!stopping) {
                Jobs.Job job = jobs.next();
                if (job == null) break;
                // Jobs whose start is refused are skipped.
                if (!jobs.start(job.id())) continue;
                current = job.id();
                process(job);
                current = -1;
            }
        } finally {
            // The loop's end is handed to the main thread, where drainNext checks the queue again.
            // That catches a job added after the worker's last `next()`.
            main.post(this::drainNext);
        }
    }

    void drainNext() {
        if (stopping) return;
        if (jobs.next() != null) drain();
        else {
            draining = false;
            stopForeground(true);
            // stopSelfResult(lastStart) stops only if no newer start command has arrived since.
            stopSelfResult(lastStart);
        }
    }

    private void process(Jobs.Job request) {
        long id = request.id();
        PowerManager power = getSystemService(PowerManager.class);
        // Not reference counted, so repeated acquires in check() just extend one lock and a single
        // release frees it.
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValbeTro:download");
        lock.setReferenceCounted(false);
        Progress progress = new Progress() {
            private long checked, renewed, updated;
            private String last = "";
            private int previous = -2;

            @Override public void check() throws Issue.Stop {
                // onDestroy's shutdownNow interrupts the worker, which is one way this check ends
                // a job.
                if (stopping || Thread.currentThread().isInterrupted()) throw new Issue.Stop();
                // Look up cancellation in the job store at most every 180 ms.
                long now = SystemClock.elapsedRealtime();
                if (now - checked > 180) {
                    checked = now;
                    if (jobs.cancelled(id)) throw new Issue.Stop();
                }
                // Renewed every 5 minutes with a 10-minute timeout, so the lock ends by itself if
                // checks stop.
                if (renewed == 0 || now - renewed > 300_000) {
                    lock.acquire(10 * 60 * 1_000);
                    renewed = now;
                }
            }

            @Override public void show(String label, int percent) {
                long now = SystemClock.elapsedRealtime();
                // Drops repeats of the same label when the percent is unchanged or less than 350
                // ms have passed; a new label always goes through.
                if (label.equals(last) && (percent == previous || now - updated < 350)) return;
                last = label;
                previous = percent;
                updated = now;
                jobs.progress(id, label, percent);
                notifications.notify(FOREGROUND, ongoingNotification(id, label, percent));
            }
        };
        Engine engine = null;
        try {
            // Fail at once while offline, unless the source is local content.
            if (!request.source().startsWith("content://")
                    && getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
                throw new Issue("İnternet bağlantısı yok. Bağlandıktan sonra tekrar deneyebilirsin.");
            }
            Net net = new Net(progress);
            engine = new Engine(this, id, progress, net);
            Engine.Result result = engine.run(request.source());
            jobs.end(id, Jobs.DONE, result.note(), result.uri());
            // The job is recorded as finished even if it was cancelled meanwhile, but a cancelled
            // job gets no result notification.
            if (!jobs.cancelled(id)) report(id, true, result.note(), result.uri());
        } catch (Exception failure) {
            // A Stop or a cancelled job writes no failure and no notification; onTimeout records
            // the timed-out case itself.
            if (!(failure instanceof Issue.Stop) && !jobs.cancelled(id)) {
                String message = Issue.explain(failure);
                jobs.end(id, Jobs.FAIL, message, null);
                report(id, false, message, null);
            }
        } finally {
            if (lock.isHeld()) lock.release();
            if (engine != null) engine.clean();
        }
    }

    private Notification ongoingNotification(long id, String label, int percent) {
        // A negative percent shows an indeterminate bar, and the value is clamped to 0.
        Notification.Builder builder = builder(TRANSFER)
                .setSmallIcon(R.drawable.glyph)
                .setContentTitle("Cebe Kaydet")
                .setContentText(label)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentIntent(home(1))
                .setProgress(100, Math.max(percent, 0), percent < 0);
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // Only a real job id gets a cancel action; the job id is the request code, so each job has
        // its own PendingIntent and FLAG_UPDATE_CURRENT refreshes its extra.
        if (id > 0) {
            PendingIntent cancel = PendingIntent.getBroadcast(this, (int) id,
                    new Intent(this, CancelReceiver.class).putExtra("job", id),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, "İptal", cancel).build());
        }
        return builder.build();
    }

    private void report(long id, boolean completed, String message, String uri) {
        // When the user has turned notifications off, no result is posted; the outcome remains
        // only in Jobs.
        if (Build.VERSION.SDK_INT >= 24 && !notifications.areNotificationsEnabled()) return;
        PendingIntent fallback = home(2);
        PendingIntent action = completed && uri != null
                ? PendingIntent.getActivity(this, (int) id, Gallery.viewer(uri),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : fallback;
        Notification notification = builder(RESULT)
                .setSmallIcon(R.drawable.glyph)
                .setContentTitle(completed ? "Cebe Kaydet" : "Video kaydedilemedi")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(action)
                .setAutoCancel(true)
                .build();
        // The "result" tag keeps per-job result notifications apart from the ongoing one under
        // FOREGROUND, and the job id keeps them apart from each other.
        notifications.notify("result", (int) id, notification);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Raising `stopping` makes the worker's next check throw Stop. process records nothing for
        // a Stop, so the running job is marked failed here.
        stopping = true;
        long current = this.current;
        if (current > 0) jobs.end(current, Jobs.FAIL,
                "Android indirme süresini sonlandırdı. Tekrar deneyebilirsin.", null);
        stopForeground(true);
        stopSelf();
    }

    private Notification.Builder builder(String channel) {
        // Before API 26 there are no channels, so priority stands in for the channels' importance
        // levels.
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this).setPriority(
                TRANSFER.equals(channel) ? Notification.PRIORITY_LOW : Notification.PRIORITY_DEFAULT);
    }

    private PendingIntent home(int destination) {
        // Request codes 1 and 2 keep the ongoing and result PendingIntents distinct.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, destination, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        stopping = true;
        // Interrupts the running job and removes any pending drainNext, so no drain starts after
        // destruction.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
