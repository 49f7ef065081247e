/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package t;

import android.media.MediaFormat;

import java.util.function.Supplier;

/** Reads the tracks and samples of one file through the platform extractor. */
public final class a_2 {
    public final e_2 a = new e_2();

    public a_2(Supplier<k.m_2[]> extractors, e.b_2 source) {
    }

    /** Opens the file and lists its tracks. */
    public void c(String path) throws e.c_2, b.o_2 {
        a.open(path);
    }

    public MediaFormat b(int track) {
        return a.d.get(track);
    }

    /** The pending sample's time in microseconds, or -1 when no sample is left. */
    public long a() {
        return a.a() ? a.extractor.getSampleTime() : -1;
    }
}
