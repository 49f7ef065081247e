/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

/** One sample's size, flags and time in microseconds. */
public final class c_2 {
    public final int a, b;
    public final long c;

    public c_2(int size, int flags, long time) {
        a = size;
        b = flags;
        c = time;
    }
}
