/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package e;

/** The source the reader opens files through. */
public final class b_2 {
}
