/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package c;

public final class h_2 {
}
