/*
 * Turns an HLS stream into a local MP4 file. variants reads a master playlist into Variant
 * choices, or into one Variant when given a media playlist. save takes one Variant and parses its
 * video playlist, plus an audio playlist if there is one, into Pieces. It downloads each track's
 * pieces in order through Net into cache files, then passes them to MediaFiles.mux and deletes the
 * cache files. Live, encrypted and discontinuous streams are refused, as are streams whose init
 * segment changes.
 */
package app.valbetro.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Hls {
    /**
     * Each match is one KEY=value pair at the start or after a comma; group 2 holds a quoted
     * value, so commas inside quotes survive, and group 3 holds a bare value. For example,
     * CODECS="avc1.4d,mp4a",RESOLUTION=1280x720 yields CODECS avc1.4d,mp4a and RESOLUTION
     * 1280x720.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?:^|,)([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");

    public Hls() {
    }

    public static boolean isExtinfLine(String line) {
        return startsWithExtinf(line);
    }

    private static Map<String, String> attributes(String line) {
        // Only the text after the first colon is matched, and a repeated key keeps its last value.
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        Map<String, String> values = new HashMap<>();
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2) == null ? matcher.group(3) : matcher.group(2));
        }
        return values;
    }

    private static boolean startsWithExtinf(String line) {
        return line.startsWith("#EXTINF:");
    }

    private static List<String> lines(String body) throws Issue {
        List<String> lines = new ArrayList<>();
        // Removes any byte-order mark, accepts LF or CRLF, trims lines and drops blank ones, so
        // the first kept line must be exactly #EXTM3U.
        for (String line : body.replace("\uFEFF", "").split("\\r?\\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        if (lines.isEmpty() || !"#EXTM3U".equals(lines.get(0)))
            throw new Issue("Platform geçerli bir yayın listesi vermedi.");
        return lines;
    }

    /**
     * A null range means the whole resource, marked by size -1. For example, after a piece of the
     * same URI at offset 100 with size 50, the range "20" becomes offset 150 and size 20. An
     * offset-less range with no matching previous piece gets offset -1, which is rejected.
     * Overflow becomes an ArithmeticException and is reported like any bad range.
     */
    private static Piece piece(URI uri, String range, Piece previous) throws Issue {
        if (range == null) return new Piece(uri, 0, -1);
        try {
            String[] parts = range.split("@", -1);
            long size = Long.parseLong(parts[0]);
            // A range without an offset continues right after the previous piece of the same URI.
            long offset = parts.length == 2 ? Long.parseLong(parts[1]) :
                previous != null && previous.size() > 0 && previous.uri().equals(uri) ?
                Math.addExact(previous.offset(), previous.size()) : -1;
            if (parts.length > 2 || size <= 0 || offset < 0 || offset > Long.MAX_VALUE - size)
                throw new ArithmeticException();
            return new Piece(uri, offset, size);
        } catch (ArithmeticException | NumberFormatException ignored) {
            throw new Issue("Yayın parçasının byte aralığı geçersiz.");
        }
    }

    /**
     * A KEY tag is refused unless METHOD is exactly NONE, so a missing METHOD is refused too. A
     * discontinuity is allowed only before the first piece. The first MAP is added ahead of the
     * segments, and later MAPs must equal it as a record, so repeats are not added again. A
     * BYTERANGE tag applies only to the next URI line.
     */
    private static List<Piece> playlist(Net net, URI uri) throws IOException {
        List<String> lines = lines(net.text(uri));
        if (!lines.contains("#EXT-X-ENDLIST"))
            throw new Issue("Canlı yayın sona erdiğinde videoyu kaydedebilirsin.");
        List<Piece> pieces = new ArrayList<>();
        Piece previous = null;
        Piece map = null;
        String range = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-KEY:") && !"NONE".equals(attributes(line).get("METHOD")))
                throw new Issue.Access("Şifreli video akışı kaydedilemiyor.");
            if (line.equals("#EXT-X-DISCONTINUITY") && !pieces.isEmpty())
                throw new Issue("Bu değişken zaman çizelgesi birleştirilemiyor.");
            if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> values = attributes(line);
                String address = values.get("URI");
                if (address == null)
                    throw new Issue("Yayının başlangıç parçası eksik.");
                // An offset-less map range continues from the earlier map, not from the last
                // segment.
                Piece next = piece(Net.child(uri, address), values.get("BYTERANGE"), map);
                if (map != null && !map.equals(next))
                    throw new Issue("Akış içinde video biçimi değişiyor.");
                if (map == null) pieces.add(next);
                map = next;
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                range = line.substring(line.indexOf(':') + 1);
            } else if (!line.startsWith("#")) {
                previous = piece(Net.child(uri, line), range, previous);
                pieces.add(previous);
                range = null;
            }
        }
        // Only a segment sets previous, so a playlist with just a MAP fails here.
        if (previous == null)
            throw new Issue("X yayın parçalarını vermedi.");
        return pieces;
    }

    public static void save(Net net, Variant variant, File cache, File target) throws IOException {
        // Both playlists are parsed before any download, so a rejected stream costs no segment
        // traffic.
        List<Piece> video = playlist(net, variant.url);
        List<Piece> audio = variant.audio == null ? Collections.emptyList() : playlist(net, variant.audio);
        File videoFile = new File(cache, "stream-video");
        File audioFile = new File(cache, "stream-audio");
        try {
            // Progress spans both tracks. For example, with 90 video and 10 audio pieces, audio
            // starts at 90 percent.
            int total = video.size() + audio.size();
            track(net, video, videoFile, 0, total, "Görüntü indiriliyor");
            if (!audio.isEmpty())
                track(net, audio, audioFile, video.size(), total, "Ses indiriliyor");
            net.progress.show("MP4 hazırlanıyor", -1);
            MediaFiles.mux(videoFile, audio.isEmpty() ? null : audioFile, target, net.progress);
        } finally {
            videoFile.delete();
            audioFile.delete();
        }
    }

    private static void track(Net net, List<Piece> pieces, File target, int done, int total,
                              String stage) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(target, "rw")) {
            // "rw" mode does not truncate, so this clears leftovers from an earlier run before
            // pieces are written.
            output.setLength(0);
            for (int index = 0; index < pieces.size(); index++) {
                net.progress.check();
                // Integer percentage: with done 90, index 5 and total 100, this shows 95.
                net.progress.show(stage, (done + index) * 100 / total);
                Piece piece = pieces.get(index);
                net.piece(piece.uri(), output, piece.offset(), piece.size());
            }
        }
    }

    /**
     * The first pass maps each audio GROUP-ID to a URI. The first URI wins unless a later entry
     * has DEFAULT=YES. Groups without a URI are still recorded, so variants naming them are kept
     * without audio. The second pass pairs each STREAM-INF with the next URI line.
     */
    public static List<Variant> variants(Net net, URI uri) throws IOException {
        List<String> lines = lines(net.text(uri));
        Map<String, URI> audio = new HashMap<>();
        Set<String> groups = new HashSet<>();
        for (String line : lines) {
            if (!line.startsWith("#EXT-X-MEDIA:")) continue;
            Map<String, String> values = attributes(line);
            if (!"AUDIO".equals(values.get("TYPE"))) continue;
            String group = values.get("GROUP-ID");
            groups.add(group);
            if (values.containsKey("URI") && (!audio.containsKey(group) || "YES".equals(values.get("DEFAULT"))))
                audio.put(group, Net.child(uri, values.get("URI")));
        }
        List<Variant> all = new ArrayList<>();
        Map<String, String> active = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-SESSION-KEY:") && !"NONE".equals(attributes(line).get("METHOD")))
                throw new Issue.Access("Şifreli video akışı kaydedilemiyor.");
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                active = attributes(line);
            } else if (active != null && !line.startsWith("#")) {
                // A missing RESOLUTION gives 0x0; a malformed one such as "1280" throws below and
                // the variant is silently dropped.
                String[] size = active.getOrDefault("RESOLUTION", "0x0").split("x");
                String group = active.get("AUDIO");
                String codecs = active.getOrDefault("CODECS", "").toLowerCase(Locale.ROOT);
                // Skip streams without a known video codec or resolution, and ones whose audio group is missing.
                if ((!codecs.isEmpty() && !codecs.matches(".*(avc|hvc|hev|av01|vp0|mp4v|dvh).*")
                        && !active.containsKey("RESOLUTION"))
                        || (group != null && !groups.contains(group))) {
                    active = null;
                    continue;
                }
                try {
                    // AVERAGE-BANDWIDTH is preferred over BANDWIDTH, and a missing FRAME-RATE
                    // counts as 0.
                    all.add(new Variant(Net.child(uri, line), audio.get(group), true, Integer.parseInt(size[0]),
                        Integer.parseInt(size[1]), Long.parseLong(active.getOrDefault("AVERAGE-BANDWIDTH", active.getOrDefault("BANDWIDTH", "0"))),
                        Double.parseDouble(active.getOrDefault("FRAME-RATE", "0"))));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                }
                active = null;
            }
        }
        // A media playlist given directly becomes a single variant.
        if (all.isEmpty() && lines.stream().anyMatch(Hls::isExtinfLine))
            all.add(new Variant(uri, null, true, 0, 0, 0, 0));
        return all;
    }

    /**
     * Byte span of one download: offset and size from a byte range, or offset 0 and size -1 for
     * the whole URI. Record equality is what the MAP consistency check compares.
     */
    public record Piece(URI uri, long offset, long size) {
    }
}
