/*
 * Tests MediaFiles against MP4 files that phone.Container writes and reads. The movie() helper
 * builds one-track files with known sample times, sample bytes and end times. The tests then mux
 * two of these, damage or truncate them, and check what inspect, compatible and mux return or
 * refuse. IDLE stands in wherever a Progress is required.
 */
package app.valbetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import phone.Container;

@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A movie of one track whose samples are the bytes 1.., one byte each, every gap microseconds. */
    static File movie(File file, String mime, int samples, long gap) throws IOException {
        Container movie = new Container();
        MediaFormat format = mime.startsWith("video/")
                ? MediaFormat.createVideoFormat(mime, 640, 360)
                : MediaFormat.createAudioFormat(mime, 44100, 2);
        movie.formats.add(format);
        // The track's end is samples × gap. For example, 30 × 33_333 = 999_990 µs, which inspect
        // reports as 999 ms.
        movie.ends.add(samples * gap);
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (i + 1);
            // Sample i starts at i × gap µs and is backed by one byte of data, the value i + 1.
            movie.samples.add(new Container.Sample(0, i * gap, 1, 1));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            movie.write(out, data);
        }
        return file;
    }

    /**
     * Ignores both stage reports and checks, so calls that take a Progress run straight through.
     */
    static final Progress IDLE = new Progress() {
        @Override public void show(String stage, int percent) {}
        @Override public void check() {}
    };

    @Test
    public void muxJoinsVideoAndAudioInTimeOrder() throws Exception {
        File video = movie(folder.newFile("v.mp4"), "video/avc", 30, 33_333);
        // An audio track of 47 samples at 21_333 µs, to be joined with the 30-sample video.
        File audio = movie(folder.newFile("a.m4a"), "audio/mp4a-latm", 47, 21_333);
        File output = folder.newFile("out.mp4");
        MediaFiles.mux(video, audio, output, IDLE);

        Container joined = Container.read(output);
        assertEquals(2, joined.formats.size());
        // 77 = 30 video samples + 47 audio samples; none is dropped.
        assertEquals(77, joined.samples.size());
        long previous = -1;
        // The joined sample times must never decrease.
        for (Container.Sample sample : joined.samples) {
            assertTrue(sample.time >= previous);
            previous = sample.time;
        }
        MediaFiles.Info info = MediaFiles.inspect(output, 1000);
        assertEquals(640, info.width);
        assertTrue(info.audio);
        // 999 equals the video track's 999_990 µs in whole milliseconds.
        assertEquals(999, info.duration);
        byte[] bytes = Files.readAllBytes(output.toPath());
        // At time 0, both tracks have a sample of byte 1. Next in time is audio's second sample,
        // at 21_333 µs (before video's at 33_333), which is byte 2.
        assertArrayEquals(new byte[] {1, 1, 2}, new byte[] {bytes[24], bytes[25], bytes[26]});
    }

    @Test
    public void muxRefusesAudioFileWithoutAudio() throws Exception {
        File video = movie(folder.newFile("v.mp4"), "video/avc", 3, 33_333);
        try {
            // Passing the video file as the audio input must be refused, because it has no audio
            // track.
            MediaFiles.mux(video, video, folder.newFile("out.mp4"), IDLE);
            fail();
        } catch (Issue refused) {
            assertEquals("Ses izi eksik olduğu için video birleştirilemedi.", refused.getMessage());
        }
    }

    @Test
    public void damagedDownloadIsRemuxedAndAnIncompleteOneRefused() throws Exception {
        File download = movie(folder.newFile("download.mp4"), "video/avc", 30, 33_333);
        Container damaged = Container.read(download);
        // Zeroing the track's recorded end damages the index while keeping the same 30 sample
        // bytes.
        damaged.ends.set(0, 0L);
        byte[] data = new byte[30];
        for (int i = 0; i < 30; i++) data[i] = (byte) (i + 1);
        try (FileOutputStream out = new FileOutputStream(download)) {
            damaged.write(out, data);
        }
        // With 1000 ms expected, the damaged file is remuxed into indexed.mp4, and its duration is
        // read again as 999 ms.
        MediaFiles.Ready ready = MediaFiles.compatible(download, 1000, IDLE);
        assertEquals("indexed.mp4", ready.file().getName());
        assertEquals(999, ready.info().duration);
        try {
            // When 10_000 ms are expected, the 999 ms file falls far short and is refused as
            // incomplete.
            MediaFiles.compatible(download, 10_000, IDLE);
            fail();
        } catch (Issue incomplete) {
            assertEquals("Video eksik indi. Tamamlanmış bir sürüm aranıyor.", incomplete.getMessage());
        }
    }

    /** The shortfall tolerated is a hundredth of the expected duration, kept within 1200..3000 ms. */
    @Test
    public void inspectToleratesAClampedShortfall() throws Exception {
        // Each case is {gap, duration in ms, largest expected that passes}. For 999 ms at 2199
        // expected, 2199/100 = 21 is raised to the 1200 floor. For 150_000 ms at 151_515, the
        // hundredth 1515 is used as is. For 300_000 ms at 303_000, 3030 is cut to 3000. In each
        // case, the limit plus one is refused.
        long[][] cases = {{33_333, 999, 2199}, {5_000_000, 150_000, 151_515}, {10_000_000, 300_000, 303_000}};
        for (long[] c : cases) {
            File file = movie(folder.newFile(), "video/avc", 30, c[0]);
            assertEquals(c[1], MediaFiles.inspect(file, c[2]).duration);
            try {
                MediaFiles.inspect(file, c[2] + 1);
                fail();
            } catch (Issue incomplete) {
                assertTrue(incomplete.getMessage().startsWith("Video eksik indi."));
            }
        }
    }

    @Test
    public void boxWalkRefusesATruncatedFile() throws Exception {
        File file = movie(folder.newFile(), "video/avc", 30, 33_333);
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Cutting one byte off the file makes it fail the box walk; the empty file from
            // newFile gets a different refusal message.
            cut.setLength(cut.length() - 1);
        }
        for (String[] c : new String[][]{{file.getPath(), "MP4 dosyası eksik indi."}, {folder.newFile().getPath(), "Video dosyası eksik."}}) {
            try {
                MediaFiles.inspect(new File(c[0]), 0);
                fail();
            } catch (Issue refused) {
                assertEquals(c[1], refused.getMessage());
            }
        }
    }
}
