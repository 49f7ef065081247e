/* Stand-in for the phone's media framework: MediaExtractor over the movie form of Container. */
package phone;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/** Gives the samples of the selected tracks in the order they lie in the file. */
@Implements(MediaExtractor.class)
public class ExtractorShadow {
    private Container movie;
    private final Set<Integer> selected = new HashSet<>();
    private int next;

    /**
     * Only a local file is read, through Container; Android's MediaExtractor also takes an http
     * URL here.
     */
    @Implementation
    protected void setDataSource(String path) throws IOException {
        movie = Container.read(new File(path));
    }

    @Implementation
    protected int getTrackCount() {
        return movie == null ? 0 : movie.formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        MediaFormat format = new MediaFormat(movie.formats.get(track));
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (movie.rotation != 0 && mime != null && mime.startsWith("video/")) {
            format.setInteger(MediaFormat.KEY_ROTATION, movie.rotation);
        }
        return format;
    }

    @Implementation
    protected void selectTrack(int track) {
        if (track < 0 || track >= getTrackCount()) throw new IllegalArgumentException("No track " + track);
        selected.add(track);
    }

    @Implementation
    protected void unselectTrack(int track) {
        selected.remove(track);
    }

    /** Moves past samples of tracks that are not selected. */
    private void skip() {
        while (next < movie.samples.size() && !selected.contains(movie.samples.get(next).track)) next++;
    }

    private Container.Sample pending() {
        if (movie != null) skip();
        return movie == null || next >= movie.samples.size() ? null : movie.samples.get(next);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return pending() == null ? -1 : pending().track;
    }

    @Implementation
    protected long getSampleTime() {
        return pending() == null ? -1 : pending().time;
    }

    @Implementation
    protected long getSampleSize() {
        return pending() == null ? -1 : pending().size;
    }

    @Implementation
    protected int getSampleFlags() {
        return pending() == null ? -1 : pending().flags;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Container.Sample sample = pending();
        if (sample == null) return -1;
        byte[] bytes = new byte[sample.size];
        try (RandomAccessFile in = new RandomAccessFile(movie.file, "r")) {
            in.seek(sample.offset);
            in.readFully(bytes);
        } catch (IOException unreadable) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.limit(offset + sample.size).position(offset);
        return sample.size;
    }

    @Implementation
    protected boolean advance() {
        if (pending() == null) return false;
        next++;
        return pending() != null;
    }

    @Implementation
    protected void release() {
        movie = null;
    }
}
