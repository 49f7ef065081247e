/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

/** The muxer could not write its output. */
public class h_2 extends Exception {
    public h_2(Throwable cause) {
        super(cause);
    }
}
