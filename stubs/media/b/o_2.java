/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package b;

import java.io.IOException;

/** The file or a track format could not be parsed. */
public class o_2 extends IOException {
    public o_2(String message) {
        super(message);
    }
}
