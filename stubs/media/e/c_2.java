/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package e;

import java.io.IOException;

/** The file could not be opened or read. */
public class c_2 extends IOException {
    public c_2(Throwable cause) {
        super(cause);
    }
}
