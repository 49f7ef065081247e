/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package t;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The extractor state: tracks d, selected track indexes j, pending samples f and buffers h, i. */
public final class e_2 {
    MediaExtractor extractor;
    public final List<MediaFormat> d = new ArrayList<>();
    public final List<Integer> j = new ArrayList<>();
    public final c_2 f = new c_2();
    public final f.e_2 h = new f.e_2(), i = new f.e_2();
    private int selected;

    void open(String path) throws e.c_2, b.o_2 {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException unreadable) {
            throw new e.c_2(unreadable);
        }
        if (extractor.getTrackCount() == 0) throw new b.o_2("No tracks in " + path);
        for (int track = 0; track < extractor.getTrackCount(); track++) d.add(extractor.getTrackFormat(track));
    }

    /** Whether a sample of a selected track is pending; queues it when it is. */
    public boolean a() {
        if (extractor == null) return false;
        while (selected < j.size()) extractor.selectTrack(j.get(selected++));
        if (f.b.isEmpty()) {
            int track = extractor.getSampleTrackIndex();
            if (track >= 0) f.b.add(new d_2(track, extractor.getSampleFlags()));
        }
        return !f.b.isEmpty();
    }

    /** Reads the pending sample into the buffer, which grows when it is too small. */
    public void c(f.e_2 buffer) {
        int size = (int) extractor.getSampleSize();
        ByteBuffer out = buffer.d;
        if (out == null || out.capacity() < size) out = buffer.d = ByteBuffer.allocateDirect(Math.max(size, 1));
        out.clear();
        int read = extractor.readSampleData(out, 0);
        out.clear();
        out.position(Math.max(read, 0));
    }

    /** Moves on to the next sample. */
    public void f() {
        extractor.advance();
        f.b.clear();
    }

    /** Releases the extractor. */
    public void d() {
        if (extractor != null) extractor.release();
        extractor = null;
        f.b.clear();
    }
}
