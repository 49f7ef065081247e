/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package t;

/** A pending sample: its track index c and its flags a. */
public final class d_2 {
    public final int c, a;

    d_2(int track, int flags) {
        c = track;
        a = flags;
    }
}
