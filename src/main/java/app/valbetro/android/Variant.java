/*
 * Describes one downloadable stream and ranks streams against each other. The constructor fills in
 * missing dimensions from a WIDTHxHEIGHT path segment. BEST sorts the largest variant first,
 * falling back to advertisedResolution when both dimensions are unknown.
 */
package app.valbetro.android;

import java.net.URI;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Variant {
    // Dimensions written as WIDTHxHEIGHT in a URL path.
    private static final Pattern SIZE = Pattern.compile("/(\\d{2,5})x(\\d{2,5})(?:/|\\.)");
    /**
     * Reversed so the best comes first: larger area, then higher fps (missing fps counts as 30),
     * then higher bitrate, then progressive before HLS.
     */
    static final Comparator<Variant> BEST = Comparator.comparingLong(Variant::area)
            .thenComparingDouble(Variant::fpsOrDefault)
            .thenComparingLong(Variant::bitrateOf)
            .thenComparing(Variant::isProgressive)
            .reversed();

    final URI url;
    final URI audio;
    final boolean hls;
    final int width;
    final int height;
    final long bitrate;
    final double fps;
    /** Provider label such as 720p when the URL itself contains no dimensions. */
    final int advertisedResolution;
    public Variant(URI url, URI audio, boolean hls, int width, int height, long bitrate, double fps) {
        this(url, audio, hls, width, height, bitrate, fps, 0);
    }
    public Variant(URI url, URI audio, boolean hls, int width, int height, long bitrate, double fps, int advertisedResolution) {
        this.url = url;
        this.audio = audio;
        this.hls = hls;
        // The path is used only when either given dimension is zero, and then it replaces both;
        // for example, /v/1280x720/a.mp4 gives 1280 and 720.
        Matcher matcher = SIZE.matcher(url.getPath());
        if ((width == 0 || height == 0) && matcher.find()) {
            width = Integer.parseInt(matcher.group(1));
            height = Integer.parseInt(matcher.group(2));
        }
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.advertisedResolution = advertisedResolution;
    }

    /**
     * Computed in long so large dimensions cannot overflow int; for example, an advertised 720
     * gives 720*720*16/9 = 921600, the same as 1280x720.
     */
    private long area() {
        // Pixel area ranks first; frame rate only breaks ties.
        // Without dimensions, the advertised resolution is taken as a 16:9 area.
        return width > 0 && height > 0 ? width * (long) height
                : (long) advertisedResolution * advertisedResolution * 16 / 9;
    }
    private double fpsOrDefault() { return fps > 0 ? fps : 30; }
    private long bitrateOf() { return bitrate; }
    private Boolean isProgressive() { return !hls; }
}
