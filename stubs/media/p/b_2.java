/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package p;

public final class b_2 {
}
