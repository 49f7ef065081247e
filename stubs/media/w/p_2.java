/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package w;

/** Mode flags handed to an extractor type. */
public final class p_2 {
    public static final p_2 e = new p_2();
}
