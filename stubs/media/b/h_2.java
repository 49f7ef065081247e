/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package b;

import android.media.MediaFormat;

/** A track format as the muxer takes it. */
public final class h_2 {
    public final MediaFormat a;

    public h_2(MediaFormat format) {
        a = format;
    }
}
