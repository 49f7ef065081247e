/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package q;

public final class p_2 implements k.m_2 {
}
