/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

/** A muxer track: its number a and its format b. */
public final class i_2 {
    public final int a;
    public final b.h_2 b;

    public i_2(int number, b.h_2 format) {
        a = number;
        b = format;
    }
}
