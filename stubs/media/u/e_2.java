/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Writes an MP4 through the platform muxer, which starts with the first sample. */
public final class e_2 implements AutoCloseable {
    public final g_2 c_3 = new g_2();
    /** The same movie, where the rotation is set. */
    public final g_2 b = c_3;
    /** The number the next track gets. */
    public int f;
    public final List<i_2> d = new ArrayList<>();
    private final d_2 output;
    private final Map<Integer, Integer> tracks = new HashMap<>();
    private MediaMuxer muxer;

    public e_2(d_2 output) {
        this.output = output;
    }

    /** Writes one sample of the given track. */
    public void a(int track, ByteBuffer data, c_2 info) throws h_2 {
        try {
            if (muxer == null) {
                muxer = new MediaMuxer(output.descriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                for (i_2 added : d) tracks.put(added.a, muxer.addTrack(added.b.a));
                muxer.setOrientationHint(c_3.rotation);
                muxer.start();
            }
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            sample.set(data.position(), info.a, info.c, info.b);
            muxer.writeSampleData(tracks.get(track), data, sample);
        } catch (IOException | RuntimeException failed) {
            throw new h_2(failed);
        }
    }

    @Override
    public void close() throws h_2 {
        if (muxer == null) return;
        try {
            muxer.stop();
        } catch (RuntimeException failed) {
            throw new h_2(failed);
        } finally {
            muxer.release();
        }
    }
}
