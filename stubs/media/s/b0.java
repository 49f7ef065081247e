/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package s;

public final class b0 implements k.m_2 {
    public b0(c.h_2 clock, g.a_2 payloads) {
    }
}
