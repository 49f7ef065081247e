/*
 * Validates a downloaded video and, when the platform readers reject it, rebuilds it as a new MP4
 * by copying samples without decoding. compatible first walks the top-level boxes and then
 * inspects the file. An Issue from inspection triggers mux into a sibling indexed.mp4, which is
 * then inspected again. mux opens one Track per source stream, each taking its track number from
 * the shared muxer, and writes samples from all tracks in time order. It then ends the first track
 * with an end-of-stream sample. Failures reach the caller as an Issue with a user-facing message
 * or as an IOException.
 */
package app.valbetro.android;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import k.m_2;

import s.b0;

import u.f_2;

/**
 * Checks downloaded videos before they are handed to the gallery and remuxes those the
 * platform cannot read as they are.
 */
final class MediaFiles {
        /**
         * Pairs the file to hand on, either the download itself or the remuxed copy, with the Info
         * read from that same file.
         */
        public record Ready(File file, Info info) {}

        /**
         * Filled by inspect: size of the first video track, duration in milliseconds from the
         * metadata retriever, and whether any track is audio.
         */
        public static final class Info {
                int width, height;
                long duration;
                boolean audio;
        }

        /**
         * expectedDuration is the duration in milliseconds the file is checked against, and zero or
         * less skips that check. A failure of the box walk is thrown at once, with no attempt to
         * remux.
         */
        public static Ready compatible(
            File output, long expectedDuration, Progress progress) throws Issue, IOException {
                verifyMp4Boxes(output);
                try {
                        return new Ready(output, inspect(output, expectedDuration));
                } catch (Issue damaged) {
                        // The copy lands beside the download and replaces any earlier indexed.mp4
                        // there. Passing null as the audio file makes mux look for audio in the
                        // same file.
                        File fixed = new File(output.getParentFile(), "indexed.mp4");
                        progress.show("Video galeri i\u00e7in haz\u0131rlan\u0131yor", -1);
                        mux(output, null, fixed, progress);
                        return new Ready(fixed, inspect(fixed, expectedDuration));
                }
        }

        /**
         * Accepts the file only if it has a video track with a readable first sample and a
         * positive duration close enough to expectedDuration. A RuntimeException from the platform
         * readers, such as a missing width key or an unparsable duration, becomes an Issue.
         */
        public static Info inspect(File file, long expectedDuration) throws Issue, IOException {
                verifyMp4Boxes(file);
                MediaMetadataRetriever durationReader = new MediaMetadataRetriever();
                MediaExtractor parser = new MediaExtractor();
                try {
                        parser.setDataSource(file.getAbsolutePath());
                        Info result = new Info();
                        int chosen = -1;
                        // Only the first video track sets the size and is later checked for
                        // samples, while audio is noted from any track.
                        for (int i = 0; i < parser.getTrackCount(); ++i) {
                                MediaFormat format = parser.getTrackFormat(i);
                                String mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime != null && mime.startsWith("video/") && chosen < 0) {
                                        result.width = format.getInteger(MediaFormat.KEY_WIDTH);
                                        result.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                                        chosen = i;
                                }
                                if (mime != null && mime.startsWith("audio/"))
                                        result.audio = true;
                        }
                        if (chosen < 0) {
                                throw new Issue("Dosyada oynat"
                                                + "\u0131"
                                                + "labilir bir g\u00f6r\u00fcnt\u00fc izi bulunamad\u0131.");
                        }
                        // The sample queries below refer to the selected track. getSampleSize
                        // exists only from API 28, so older devices rely on the track-index test
                        // alone.
                        parser.selectTrack(chosen);
                        // The video track must have at least one readable sample.
                        if (parser.getSampleTrackIndex() < 0
                                        || (Build.VERSION.SDK_INT >= 28
                                                        && parser.getSampleSize() <= 0)) {
                                throw new Issue("Dosyada video karesi bulunamad\u0131.");
                        }
                        durationReader.setDataSource(file.getAbsolutePath());
                        String value = durationReader.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A missing duration becomes 0, which the check below rejects.
                        result.duration = value == null ? 0 : Long.parseLong(value);
                        // A small shortfall against the expected duration is tolerated; a larger
                        // one means the download is incomplete.
                        if (result.duration <= 0 || (expectedDuration > 0
                                        && result.duration + Math.max(1200,
                                                                Math.min(3000, expectedDuration / 100))
                                                        < expectedDuration)) {
                                // The tolerance is expectedDuration/100 clamped to 1200..3000 ms.
                                // For expectedDuration 100000 it is 1200, so durations under 98800
                                // fail. For expectedDuration 500000 it is 3000, so durations under
                                // 497000 fail.
                                throw new Issue("Video eksik indi. Tamamlanm\u0131\u015f bir s\u00fcr\u00fcm aran\u0131yor.");
                        }
                        return result;
                } catch (RuntimeException malformed) {
                        throw new Issue("Bu video bi\u00e7imi telefonda okunamad\u0131.");
                } finally {
                        parser.release();
                        durationReader.release();
                }
        }

        /**
         * Walks the top-level MP4 boxes and rejects a file whose boxes run past its end.
         */
        private static void verifyMp4Boxes(File file) throws Issue, IOException {
                // Each box starts with a 32-bit big-endian size and a 4-byte type. Size 1 means a
                // 64-bit size follows, and size 0 means the box runs to the end of the file.
                try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                        long remaining = source.length();
                        if (remaining < 8) {
                                throw new Issue(
                                    "Video dosyas\u0131 eksik.");
                        }
                        source.seek(4);
                        if (source.readInt() != 0x66747970) { // ftyp
                                return; // only ISO-BMFF ordering is meaningful here
                        }
                        // In a 1000-byte file, boxes of 24 and 976 bytes end exactly at 1000 and
                        // pass. A box at offset 24 claiming 2000 bytes exceeds the 976 left and
                        // throws.
                        for (long offset = 0; offset < remaining;) {
                                if (remaining - offset < 8) {
                                        throw new Issue("MP4 dosyas\u0131 eksik indi.");
                                }
                                source.seek(offset);
                                // Masked so that a size of 2^31 or more reads as positive.
                                long size = source.readInt() & 0xffffffffL;
                                source.skipBytes(4);
                                int boxHeader = 8;
                                if (size == 1) {
                                        if (remaining - offset < 16) {
                                                throw new Issue("MP4 dosyas\u0131 eksik indi.");
                                        }
                                        size = source.readLong();
                                        boxHeader = 16;
                                } else if (size == 0) {
                                        size = remaining - offset;
                                }
                                if (size < boxHeader || size > remaining - offset) {
                                        throw new Issue("MP4 dosyas\u0131 eksik indi.");
                                }
                                offset += size;
                        }
                }
        }

        /**
         * Holds one reader opened on a source file, the muxer track number it was given and the
         * sample times written so far. The Track must be closed once it has been built.
         */
        public static class Track implements AutoCloseable {
                final t.a_2 reader = new t.a_2(Track::extractors, new e.b_2());

                static m_2[] extractors() {
                        return new m_2[] {
                        new q.m_2(w.p_2.e),
                        new q.p_2(),
                        new b0(new c.h_2(), new g.a_2(6)),
                        new s.b_2(),
                        new p.f_2(new p.b_2())};
                }
                /**
                 * output is the track number inside the muxer. rotation is the source format's
                 * rotation-degrees, or 0 when absent.
                 */
                final int output, rotation;
                /**
                 * Track duration in the source format's units, or -1 when undeclared. It is
                 * compared with sample times at the end of mux.
                 */
                final long declaredDuration;
                /**
                 * The highest sample time written so far and the highest time below it, both -1
                 * until set. mux uses their gap to give the final sample a length.
                 */
                long lastTime, previousTime;

                /**
                 * Picks the first track whose MIME type starts with prefix and throws MissingTrack
                 * when none does. The muxer counter f supplies the track number and is then
                 * incremented, so tracks are numbered in the order they are built.
                 */
                public Track(File source, String prefix, u.e_2 muxer)
                                throws MissingTrack, b.o_2, e.c_2,

                                InterruptedIOException {
                        lastTime = previousTime = -1;
                        try {
                                reader.c(source.getAbsolutePath());
                                MediaFormat selectedFormat = null;
                                for (int i = 0; i < reader.a.d.size(); ++i) {
                                        MediaFormat format = reader.b(i);
                                        String mime = format.getString(MediaFormat.KEY_MIME);
                                        if (mime != null && mime.startsWith(prefix)) {
                                                selectedFormat = format;
                                                reader.a.j.add(i);
                                                break;
                                        }
                                }
                                if (selectedFormat == null)
                                        throw new MissingTrack();
                                b.h_2 format = c.d_2.a(
                                    selectedFormat);
                                u.g_2 container = muxer.c_3;
                                int trackNumber = muxer.f;
                                ++muxer.f;
                                u.i_2 track = new u.i_2(trackNumber,
                                    format);
                                container.c_3.add(track);
                                Collections.sort(container.c_3, new f_2());
                                muxer.d.add(track);
                                output = trackNumber;
                                declaredDuration = selectedFormat
                                                            .containsKey(
                                                                MediaFormat
                                                                                            .KEY_DURATION)
                                                    ? selectedFormat
                                                          .getLong(MediaFormat
                                                                                                      .KEY_DURATION)
                                                    : -1;
                                rotation = selectedFormat
                                                           .containsKey("rotation-degrees")
                                                   ? selectedFormat.getInteger("rotation-degrees")
                                                   : 0;
                        } catch (Throwable interrupted) {
                                // The constructor never completed, so no caller can close this
                                // Track. The reader is therefore released here before the failure
                                // is rethrown.
                                reader.a.d();
                                throw interrupted;
                        }
                }

                @Override
                public void close() {
                        reader.a.d();
                }
        }

        /**
         * As an IOException it passes out of mux unchanged when the video file has no video track.
         */
        public static final class MissingTrack extends IOException {}

        /**
         * Copies the video track and an audio track into a new MP4 without decoding, one sample
         * at a time through a single reusable buffer.
         */
        public static void mux(File video, File audio, File output, Progress progress)
                        throws Issue, IOException {
                // Tracks are collected as they open, so the finally block closes exactly those
                // that were built.
                List<Track> tracks = new ArrayList<>();
                try (FileOutputStream stream = new FileOutputStream(output);
                     u.e_2 muxer = new u.e_2(new u.d_2(stream))) {
                        // The video Track sits at index 0. Rotation and the end-of-stream sample
                        // are both taken from it.
                        tracks.add(new Track(video, "video/", muxer));
                        try {
                                // With no separate audio file, a missing audio track yields a
                                // video-only output. An audio file given without audio is an
                                // error.
                                tracks.add(new Track(audio != null ? audio : video, "audio/",
                                    muxer));
                        } catch (MissingTrack noAudio) {
                                if (audio != null)
                                        throw new Issue("Ses izi eksik oldu\u011fu i\u00e7in video birle\u015ftirilemedi.");
                        }
                        muxer.b.a(
                            new d.h_2(
                                tracks.get(0).rotation));
                        // Starts at 512 KiB and is replaced by a larger direct buffer only when a
                        // sample does not fit.
                        ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(512 * 1024);
                        // earliest is the smallest starting time over all tracks and is subtracted
                        // from every sample time, so the output starts at zero. For example, video
                        // starting at 1000 and audio at 500 are written at 500 and 0.
                        long earliest = Long.MAX_VALUE;
                        for (Track track : tracks) {
                                t.e_2 source = track.reader.a;
                                // Index of the pending sample's track, -1 when none is left.
                                if ((!source.a() ? -1
                                                : ((t.d_2) ((ArrayDeque) source.f.b).peekFirst()).c) < 0) {
                                        throw new Issue("Ak\u0131\u015f\u0131n bir izi bo\u015f.");
                                }
                                earliest = Math.min(earliest, track.reader.a());
                        }
                        // Each pass writes one sample from the track whose pending time is
                        // smallest, so tracks interleave in time order. The loop ends when no
                        // track has a sample left. progress.check lets the caller stop between
                        // samples.
                        while (true) {
                                progress.check();
                                Track chosen = null;
                                for (Track track : tracks) {
                                        t.e_2 source = track.reader.a;
                                        if ((!source.a() ? -1
                                                        : ((t.d_2) ((ArrayDeque) source.f.b).peekFirst()).c) < 0)
                                                continue;
                                        if (chosen == null || track.reader.a() < chosen.reader.a())
                                                chosen = track;
                                }
                                if (chosen == null)
                                        break;
                                t.a_2 reader = chosen.reader;
                                t.e_2 source = reader.a;
                                f.e_2 probe = source.i;
                                long sampleSize;
                                // The sample is first read into probe only to learn its size from
                                // the buffer position. It is then read again into sampleBuffer.
                                if (!source.a()) {
                                        sampleSize = -1;
                                } else {
                                        source.c(probe);
                                        ByteBuffer probed = probe.d;
                                        sampleSize = probed.position();
                                        probed.position(0);
                                }
                                // Sizes of zero or above 64 MiB are refused before any allocation.
                                if (sampleSize <= 0 || sampleSize > 64 * 1024 * 1024) {
                                        throw new Issue("Ge\u00e7ersiz video \u00f6rne\u011fi.");
                                }
                                if (sampleBuffer.capacity() < sampleSize) {
                                        sampleBuffer =
                                                ByteBuffer.allocateDirect((int)sampleSize);
                                }
                                sampleBuffer.clear();
                                f.e_2 sample = source.h;
                                int size;
                                if (!source.a()) {
                                        size = -1;
                                } else {
                                        // The buffer is opened to its full capacity for the read.
                                        // The flip that follows makes its limit the number of
                                        // bytes written.
                                        sampleBuffer.position(0);
                                        sampleBuffer.limit(sampleBuffer.capacity());
                                        sample.d = sampleBuffer;
                                        source.c(sample);
                                        sampleBuffer.flip();
                                        sampleBuffer.position(0);
                                        sample.d = null;
                                        size = sampleBuffer.remaining();
                                }
                                // A read that differs from the probed size aborts with an
                                // IOException, which the catch below does not wrap.
                                if (size != (int)sampleSize) {
                                        throw new IOException("Incomplete media sample");
                                }
                                int flags = !source.a()
                                        ? -1
                                        : ((t.d_2) ((ArrayDeque) source.f.b).peekFirst()).a;
                                int itemFlags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                                        : 0;
                                sampleBuffer.position(0);
                                sampleBuffer.limit((int)sampleSize);
                                long time = Math.max(0, reader.a()
                                                            - earliest);
                                u.c_2 sampleInfo = new u.c_2(
                                    (int)sampleSize,
                                    itemFlags,
                                    time);
                                muxer.a(
                                    chosen.output,
                                    sampleBuffer, sampleInfo);
                                // lastTime keeps the highest time and previousTime the highest one
                                // below it. Times 0, 33 and 66 give 66 and 33, and a later 50
                                // raises previousTime to 50.
                                if (time > chosen.lastTime) {
                                        chosen.previousTime = chosen.lastTime;
                                        chosen.lastTime = time;
                                } else if (time < chosen.lastTime && time > chosen.previousTime) {
                                        chosen.previousTime = time;
                                }
                                if (source.a()) {
                                        source.f();
                                        source.a();
                                }
                        }
                        // Empty end-of-stream sample on the first track: it gives the last sample a
                        // duration, snapped to the declared track duration when that is close.
                        Track first = tracks.get(0);
                        // Runs only once the first track has written two distinct times. The last
                        // gap is repeated: times 9966000 and 9933000 give an end of 9999000, and a
                        // declared duration of 10000000 lies within 33000 of it, so that value is
                        // used.
                        if (first.previousTime >= 0) {
                                long gap = first.lastTime - first.previousTime, end = first.lastTime + gap;
                                if (first.declaredDuration > first.lastTime
                                                && Math.abs(first.declaredDuration - end) <= gap) {
                                        end = first.declaredDuration;
                                }
                                muxer.a(
                                    first.output, ByteBuffer.allocate(0),
                                    new u.c_2(0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM, end));
                        }
                } catch (u.h_2 | RuntimeException failure) {
                        // Runtime failures and u.h_2 become an Issue, while IOExceptions such as
                        // an incomplete sample propagate as they are.
                        throw new Issue("Bu ak\u0131\u015f MP4 olarak birle\u015ftirilemedi.");
                } finally {
                        // Runs after the muxer and stream are closed, releasing every opened
                        // reader on success and failure alike.
                        for (Track track : tracks)
                                track.close();
                }
        }

        public MediaFiles() {}
}
