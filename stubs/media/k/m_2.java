/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package k;

/** An extractor type the reader may use; the platform extractor picks the real one from the file. */
public interface m_2 {
}
