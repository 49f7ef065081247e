/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package t;

import java.util.ArrayDeque;

/** The queue b of pending samples. */
public final class c_2 {
    public final ArrayDeque<d_2> b = new ArrayDeque<>();
}
