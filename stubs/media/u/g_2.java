/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

import java.util.ArrayList;
import java.util.List;

/** The movie: its tracks c_3 and the rotation set through a. */
public final class g_2 {
    public final List<i_2> c_3 = new ArrayList<>();
    int rotation;

    public void a(d.h_2 matrix) {
        rotation = matrix.a;
    }
}
