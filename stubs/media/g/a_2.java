/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package g;

public final class a_2 {
    public a_2(int flags) {
    }
}
