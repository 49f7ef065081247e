/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package f;

import java.nio.ByteBuffer;

/** A sample buffer: the reader writes a sample into d, leaving its position at the sample's end. */
public final class e_2 {
    public ByteBuffer d;
}
