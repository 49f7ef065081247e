/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package c;

import android.media.MediaFormat;

/** Turns an extracted format into the muxer's track format. */
public final class d_2 {
    private d_2() {
    }

    public static b.h_2 a(MediaFormat format) throws b.o_2 {
        if (format.getString(MediaFormat.KEY_MIME) == null) throw new b.o_2("Track without a MIME type");
        return new b.h_2(format);
    }
}
