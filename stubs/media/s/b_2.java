/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package s;

public final class b_2 implements k.m_2 {
}
