/*
 * Runs one save job from start to finish. A shared content URI is copied, hashed and published as
 * it is. A post link is resolved into clips, and each clip's variants are tried best first:
 * downloaded, muxed when needed, normalized and published to the gallery. Each engine owns a
 * per-job scratch directory that the constructor creates and clean() removes. Issue.Stop and
 * Issue.Storage always propagate at once; other IOExceptions are kept and reported only after the
 * remaining alternatives have been tried.
 */
package app.valbetro.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * A single engine run: resolve, choose quality, download, normalize, publish.
 */
final class Engine {
    
    /** Scratch space under noBackupFilesDir, waiting for the gallery. */
    final File dir;
    
    final Context ctx;
    /**
     * Obtained from Jobs.get in the constructor, passed to Gallery.publish, and told about clips
     * that were already published.
     */
    final Jobs jobs;
    /**
     * Names the scratch directory "job-<id>" and identifies the job to Gallery.publish and
     * jobs.published.
     */
    final long job;
    final Progress progress;
    final Net net;
    
    public Engine(Context ctx, long job, Progress progress, Net net) throws Issue.Storage {
        this.ctx = ctx;
        this.job = job;
        this.progress = progress;
        this.net = net;
        jobs = Jobs.get(ctx);
        // An existing directory is reused, so files from an earlier run of the same job id are
        // still found there; mkdirs is only attempted when the directory is absent.
        dir = new File(ctx.getNoBackupFilesDir(), "job-" + job);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Issue.Storage("Geçici dosya alanı oluşturulamadı.");
    }
    
    /**
     * Returns a fresh SHA-256 instance on each call, so no two callers share digest state; every
     * Java platform must provide SHA-256, so the catch only wraps a case that cannot occur.
     */
    public static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException doesNotHappen) {
            throw new AssertionError(doesNotHappen);
        }
    }
    
    /**
     * Fetches one clip and returns it normalized, ready for the gallery.
     */
    private MediaFiles.Ready fetch(final Resolver.Clip clip) throws IOException {
        final var ordered = new ArrayList<>(clip.direct);
        // Holds the latest failure; if no variant succeeds, it becomes the thrown error.
        IOException recoverable = null;
        
        for (final URI master: clip.masters) {
            try {
                ordered.addAll(Hls.variants(net, master));
            } catch (Issue.Stop stop) {
                // Cancellation is rethrown so it is never treated as a broken master.
                throw stop;
            } catch (IOException failed) {
                // One broken master is not worth losing the whole clip.
                recoverable = failed;
            }
        }
        
        // Direct and HLS variants are merged into one list, then ordered by the Variant.BEST
        // comparator.
        ordered.sort(Variant.BEST);
        
        // Best variant first; each failure falls back to the next one.
        for (final Variant candidate: ordered) {
            progress.check();
            // The name is the first 20 hex characters of the SHA-256 of the variant URL. Retrying
            // the same variant therefore reuses the same path and its ".etag" sidecar, while
            // different variants get different names.
            final var key = hash(digest().digest(candidate.url.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 20);
            final File downloaded = new File(dir, "clip-" + key + ".mp4");
            
            try {
                // For example, width 1280 and height 720 gives "1280 × 720 indiriliyor"; a width
                // of 0 or less gets the generic label.
                final var resolution = candidate.width > 0 ? candidate.width + " × " + candidate.height + " indiriliyor" : "Video indiriliyor";
                progress.show(resolution, -1);
                
                if (candidate.hls) {
                    Hls.save(net, candidate, dir, downloaded);
                } else if (candidate.audio == null) {
                    net.file(candidate.url, downloaded, resolution);
                } else {
                    // Separate video and audio streams are downloaded and
                    // muxed locally.
                    final var video = new File(dir, key + ".video");
                    final var sound = new File(dir, key + ".audio");
                    try {
                        net.file(candidate.url, video, resolution);
                        net.file(candidate.audio, sound, "Ses indiriliyor");
                        // The two temporary streams are deleted in the finally block whether or
                        // not muxing succeeds.
                        MediaFiles.mux(video, sound, downloaded, progress);
                    } finally {
                        //noinspection ResultOfMethodCallIgnored
                        video.delete();
                        //noinspection ResultOfMethodCallIgnored
                        sound.delete();
                    }
                }
                
                // The first variant that downloads and normalizes ends the search.
                return MediaFiles.compatible(downloaded, clip.duration, progress);
            } catch (Issue.Stop stop) {
                throw stop;
            } catch (Issue.Storage nospace) {
                // Storage failures end the whole job, because another variant would need the same
                // space.
                throw nospace;
            } catch (IOException failed) {
                recoverable = failed;
                // String.valueOf turns a null message into "null", so the check below cannot
                // throw.
                final var message = String.valueOf(failed.getMessage());
                if (message.contains("ENOSPC")) throw new Issue.Storage("Telefonda yeterli boş alan yok.");
                //noinspection ResultOfMethodCallIgnored
                downloaded.delete();
                //noinspection ResultOfMethodCallIgnored
                new File(downloaded + ".etag").delete();
                
                // Another rendition cannot help once the host cannot be resolved.
                if (failed instanceof UnknownHostException) break;
            }
        }
        
        // Only the last kept failure is examined: status 401, 403 or 410 becomes an Access issue
        // suggesting a reshare, and any other status falls through.
        if (recoverable instanceof Net.Status refused) {
            switch (refused.code) {
                case 401: case 403: case 410: throw new Issue.Access("Platform bu video dosyasına erişim vermedi. Gönderiyi uygulamasından yeniden paylaşabilirsin.");
            }
        }
        
        // The failure is null only when no variant existed and every master succeeded.
        throw recoverable == null ? new Issue("Gönderide indirilebilir bir video sürümü bulunamadı.") : recoverable;
    }
    
    /**
     * Produces two lowercase hex characters per byte; b & 0xFF maps byte -1 to 255, giving "ff". A
     * 32-byte SHA-256 yields 64 characters, so the 20- and 24-character prefixes always fit.
     */
    public static String hash(final byte[] digest) {
        final var out = new StringBuilder();
        for (final byte b: digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }
    
    /**
     * Accepts a video shared to the app from another application.
     *
     * The digest doubles as the gallery name, so the same file is recognized
     * no matter which application offers it.
     */
    private Result local(final Uri shared) throws IOException {
        final var saved = new File(dir, "shared");
        progress.show("Paylaşılan video okunuyor", -1);
        final var digest = digest();
        
        // One pass copies the stream and feeds the digest, so the name reflects exactly the bytes
        // written.
        try (final var in = ctx.getContentResolver().openInputStream(shared); final var out = new FileOutputStream(saved)) {
            if (in == null) throw new Issue("Paylaşılan dosya açılamadı.");
            final var scratch = new byte[128 * 1024];
            int read;
            
            while((read = in.read(scratch)) != -1) {
                // Checked once per 128 KiB chunk, so cancelling a large copy takes effect quickly.
                progress.check();
                digest.update(scratch, 0, read);
                out.write(scratch, 0, read);
            }
        }
        
        final var name = hash(digest.digest()).substring(0, 24) + ".mp4";
        // Both the "Video-" and the "X-" prefix are looked up, so a matching file under either
        // name stops the work before any processing.
        var existing = Gallery.find(ctx, "Video-" + name);
        if (existing == null) existing = Gallery.find(ctx, "X-" + name);
        if (existing != null) return new Result("Video zaten galeride.", existing.toString());
    
        // Duration 0 is passed because a shared file has no expected duration.
        var ready = MediaFiles.compatible(saved, 0, progress);
        var measured = ready.info();
        
        // Files without an "ftyp" box at offset 4 are remuxed into MP4.
        boolean shaped = false;
        try (final var headers = new RandomAccessFile(saved,"r")) {
            if (headers.length() > 12) {
                // readInt is big-endian, so the four bytes at offsets 4 to 7 are compared in file
                // order; files of 12 bytes or fewer stay unshaped.
                headers.seek(4);
                shaped = headers.readInt() == 0x66747970; // "ftyp"
            }
        }
    
        var playable = ready.file();
        // A remux happens only when compatible returned the input file itself and its header lacks
        // the box.
        if (!shaped && playable.equals(saved)) {
            playable = new File(dir, "shared.mp4");
            MediaFiles.mux(saved, null, playable, progress);
            final var repaired = MediaFiles.inspect(playable, measured.duration);
            // The remux must keep the audio track.
            if (measured.audio && !repaired.audio) throw new Issue("Ses izi korunamadı.");
        }
    
        progress.show("Galeriye kaydediliyor", 99);
        // Publishing under the "Video-" name lets a later share of the same bytes be found by the
        // lookup above.
        return new Result("Galeriye kaydedildi · " + measured.width + " × " + measured.height, Gallery.publish(ctx, jobs, job, "Video-" + name, playable, progress).toString());
    }
    
    /**
     * Deletes only the directory's direct entries and then the directory; File.delete returns
     * false for a directory that still has entries, and that result is ignored.
     */
    public void clean() {
        final var left = dir.listFiles();
        
        if (left != null) {
            for (final var entry: left) //noinspection ResultOfMethodCallIgnored
                entry.delete();
        }
        
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }
    
    /**
     * Saves the media referenced by a shared link or a shared content URI.
     *
     * Each clip of a post is saved on its own; a failed clip does not stop
     * the others, and the failure is reported once all were tried.
     */
    @SneakyThrows
    public Result run(final String link) {
    // Content URIs skip link parsing and go straight to the local path.
    if (link.startsWith("content://")) return local(Uri.parse(link));
    
    final var source = PostLink.find(link);
    if (source == null) throw new Issue("Desteklenen bir gönderi bağlantısı bulunamadı.");
    
    // The "fx" setting, true when unset, is passed to the resolver.
    final var clips = new Resolver(net).resolve(source, ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("fx", true));
    if (clips.isEmpty()) throw new Issue("Gönderide kaydedilebilir video bulunamadı.");
    
    IOException deferred = null;
    var saved = 0; // newly downloaded clips
    var persisted = 0; // everything that now exists in the gallery
    String topUri = null;
    String quality = null;
    
    for (var clip: clips) {
        progress.check();
        try {
            // A restricted clip is never downloaded; its restriction text becomes that clip's
            // failure.
            if (clip.restriction != null) throw new Issue.Access(clip.restriction);

            // The name is fixed by site label, post and slot, for example "L-42-1.mp4", so a rerun
            // finds clips already in the gallery.
            final var name = source.site.label + "-" + clip.post + "-" + clip.slot + ".mp4";
            Uri uri = Gallery.find(ctx, name);
            if (uri == null) {
                // With three clips and one already persisted, this shows "2/3 · Kalite seçiliyor".
                progress.show(clips.size() > 1 ? (persisted + 1) + "/" + clips.size() + " · " + "Kalite seçiliyor" : "Kalite seçiliyor", -1);
                final var ready = fetch(clip);
                final var file = ready.file();
                final var profile = ready.info();
                // Records the size of the most recently downloaded clip; it is shown only when a
                // single clip was saved.
                quality = profile.width + " × " + profile.height;
                progress.show("Galeriye kaydediliyor", 99);
                uri = Gallery.publish(ctx, jobs, job, name, file, progress);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                saved++;
            }
            else jobs.published(job, uri.toString());

            // The first clip that reaches the gallery gives the URI that the result opens.
            if (topUri == null) topUri = uri.toString();
            persisted++;
        } catch (Issue.Stop stop) {
            throw stop;
        } catch (Issue.Storage nospace) {
            throw nospace;
        } catch (IOException failed) {
            // The remaining clips are still tried; the failure is reported at the end.
            deferred = failed;
        }
    }

    if (deferred != null) {
        // If no clip reached the gallery, the last failure is thrown as it is.
        if (persisted == 0) throw deferred;
        // A partial result, for example two of three clips saved, reads "2/3 video galeride. "
        // followed by the explanation of the last failure.
        throw new Issue(persisted + "/" + clips.size() + " video galeride. " + Issue.explain(deferred));
    }
    // Nothing new was downloaded, so every clip was already in the gallery.
    if (saved == 0) return new Result(persisted == 1 ? "Video zaten galeride." : persisted + " video zaten galeride.", topUri);
    return new Result(persisted == 1 ? "Galeriye kaydedildi" + (quality == null ? "." : " · " + quality) : persisted + " video galeride.", topUri);
}
    
    /** What was saved and how it can be opened. */
    public record Result(String note, String uri) {}
}
