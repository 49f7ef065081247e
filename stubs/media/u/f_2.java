/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

import java.util.Comparator;

/** Orders tracks by their number. */
public final class f_2 implements Comparator<i_2> {
    @Override
    public int compare(i_2 first, i_2 second) {
        return Integer.compare(first.a, second.a);
    }
}
