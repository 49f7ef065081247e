/* Stand-in for the phone's media framework: MediaMuxer writing the movie form of Container. */
package phone;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/** Keeps the tracks and samples it is given and writes them as one movie when stopped. */
@Implements(MediaMuxer.class)
public class MuxerShadow {
    private final Container movie = new Container();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private OutputStream out;
    private boolean started;

    /**
     * The output format argument is ignored, and the movie is always written in Container's form.
     */
    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) {
        out = new FileOutputStream(fd);
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new FileOutputStream(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is already started");
        movie.formats.add(new MediaFormat(format));
        movie.ends.add(0L);
        return movie.formats.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        movie.rotation = degrees;
    }

    @Implementation
    protected void start() {
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("Muxer is not started");
        movie.ends.set(track, Math.max(movie.ends.get(track), info.presentationTimeUs));
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && info.size == 0) return;
        ByteBuffer bytes = buffer.duplicate();
        bytes.limit(info.offset + info.size).position(info.offset);
        while (bytes.hasRemaining()) data.write(bytes.get());
        movie.samples.add(new Container.Sample(track, info.presentationTimeUs,
                info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME, info.size));
    }

    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("Muxer is not started");
        started = false;
        try {
            movie.write(out, data.toByteArray());
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /**
     * Does nothing here, whereas Android's MediaMuxer frees its resources on release.
     */
    @Implementation
    protected void release() {
    }
}
