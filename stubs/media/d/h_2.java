/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package d;

/** The rotation of the picture in degrees. */
public final class h_2 {
    public final int a;

    public h_2(int degrees) {
        a = degrees;
    }
}
