/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package q;

public final class m_2 implements k.m_2 {
    public m_2(w.p_2 mode) {
    }
}
