/* Stand-in for the outside media extractor/muxer library that MediaFiles calls; no registry serves it. */
package u;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.FileDescriptor;

/** The output the muxer writes into. */
public final class d_2 {
    private final FileOutputStream stream;

    public d_2(FileOutputStream stream) {
        this.stream = stream;
    }

    FileDescriptor descriptor() throws IOException {
        return stream.getFD();
    }
}
