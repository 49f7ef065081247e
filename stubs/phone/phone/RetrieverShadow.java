/* Stand-in for the phone's media framework: MediaMetadataRetriever over the movie form of Container. */
package phone;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/** Gives a movie's duration, the latest end of its tracks. */
@Implements(MediaMetadataRetriever.class)
public class RetrieverShadow {
    private Container movie;

    @Implementation
    protected void setDataSource(String path) {
        try {
            movie = Container.read(new File(path));
        } catch (IOException unreadable) {
            throw new IllegalArgumentException(unreadable);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (movie == null || key != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        long end = 0;
        for (long trackEnd : movie.ends) end = Math.max(end, trackEnd);
        return String.valueOf(end / 1000);
    }

    @Implementation
    protected void release() {
    }
}
