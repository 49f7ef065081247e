/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package p;

public final class f_2 implements k.m_2 {
    public f_2(b_2 reader) {
    }
}
