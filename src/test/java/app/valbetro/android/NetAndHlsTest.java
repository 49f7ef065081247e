/*
 * Tests Net and Hls against site.Server, which serves files put under the temporary folder by host
 * and path. A name ending in ".redirect" holds the address a redirect points to, as the redirect
 * tests show. refusal() turns an expected exception into its message, so each case compares
 * against the exact text. The tests cover three things: which hosts, schemes and redirects Net
 * accepts, which media playlists Hls.save refuses or joins, and how master-playlist variants are
 * kept and ranked.
 */
package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Container;
import site.Server;

/** Net's host and redirect rules, and the HLS playlists that Hls takes, refuses and chooses from. */
@RunWith(RobolectricTestRunner.class)
public class NetAndHlsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Net is built with the progress that ignores every call, since these tests only look at
     * results and refusals.
     */
    final Net net = new Net(MediaFilesTest.IDLE);
    Server site;

    @Before
    public void start() throws Exception {
        site = Server.start(folder.getRoot());
    }

    @After
    public void stop() {
        site.close();
    }

    void put(String hostAndPath, String text) throws Exception {
        PostSitesTest.put(folder.getRoot(), hostAndPath, text);
    }

    /**
     * Returns the message of whatever the action throws, and fails the test if nothing is thrown.
     */
    static String refusal(Action action) {
        try {
            action.run();
        } catch (Exception refused) {
            return refused.getMessage();
        }
        fail();
        // fail() always throws, but the compiler cannot tell, so a return is still required.
        return null;
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so the lambdas can call Net and Hls
     * directly.
     */
    interface Action {
        void run() throws Exception;
    }

    @Test
    public void mediaAddressesStayHttpsOnTheirOwnCdn() throws Exception {
        URI base = URI.create("https://video.twimg.com/v/1/master.m3u8");
        // A relative name resolves against the base playlist's folder on the same host.
        assertEquals(URI.create("https://video.twimg.com/v/1/low.m3u8"), Net.child(base, "low.m3u8"));
        // A different CDN, plain http, an explicit port and user info each make the address
        // refused; the address is passed as the message so a failure names its case.
        for (String other : new String[]{"https://scontent.cdninstagram.com/v.mp4", "http://video.twimg.com/v.mp4",
                "https://video.twimg.com:8443/v.mp4", "https://u@video.twimg.com/v.mp4"})
            assertEquals(other, "Geçerli bir video adresi bulunamadı.", refusal(() -> Net.child(base, other)));
    }

    @Test
    public void redirectsAreFollowedOnlyWithinTheSiteOrCdn() throws Exception {
        // A redirect within the same site is followed, so the text comes from /b/.
        put("www.instagram.com/a/index.html.redirect", "https://www.instagram.com/b/");
        put("www.instagram.com/b/index.html", "moved");
        assertEquals("moved", net.text(URI.create("https://www.instagram.com/a/")));
        // A redirect from the site to another platform is refused.
        put("www.instagram.com/c/index.html.redirect", "https://www.tiktok.com/@a/video/1");
        assertEquals("Medya adresi doğrulanamadı.", refusal(() -> net.text(URI.create("https://www.instagram.com/c/"))));
        // A redirect from the CDN back to the site is refused as well.
        put("video.twimg.com/v.mp4.redirect", "https://www.instagram.com/b/");
        assertEquals("Medya adresi doğrulanamadı.", refusal(() -> net.text(URI.create("https://video.twimg.com/v.mp4"))));
    }

    @Test
    public void shortLinkExpandsOnlyToAnXPost() throws Exception {
        // The t.co link expands to an X post, whose id 42 is returned.
        put("t.co/abc.redirect", "https://x.com/a/status/42");
        assertEquals("42", net.expand("https://t.co/abc").id);
        put("t.co/def.redirect", "https://www.instagram.com/p/ABCDE/");
        assertEquals("Kısa bağlantı bir X gönderisine açılmadı.", refusal(() -> net.expand("https://t.co/def")));
    }

    @Test
    public void playlistsThatCannotBeSavedAreRefused() throws Exception {
        // Each case pairs a playlist with its refusal. The cases are: a page that is not a
        // playlist, one with no EXT-X-ENDLIST, an encryption key, a byte range with no offset and
        // no earlier piece, and a discontinuity.
        String[][] cases = {
                {"<html></html>", "Platform geçerli bir yayın listesi vermedi."},
                {"#EXTM3U\n#EXTINF:1,\na.mp4\n", "Canlı yayın sona erdiğinde videoyu kaydedebilirsin."},
                {"#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:1,\na.mp4\n#EXT-X-ENDLIST", "Şifreli video akışı kaydedilemiyor."},
                {"#EXTM3U\n#EXT-X-BYTERANGE:20\n#EXTINF:1,\na.mp4\n#EXT-X-ENDLIST", "Yayın parçasının byte aralığı geçersiz."},
                {"#EXTM3U\n#EXTINF:1,\na.mp4\n#EXT-X-DISCONTINUITY\n#EXTINF:1,\nb.mp4\n#EXT-X-ENDLIST", "Bu değişken zaman çizelgesi birleştirilemiyor."},
        };
        for (int i = 0; i < cases.length; i++) {
            put("video.twimg.com/h/" + i + ".m3u8", cases[i][0]);
            Variant variant = new Variant(URI.create("https://video.twimg.com/h/" + i + ".m3u8"), null, true, 0, 0, 0, 0);
            // Every case uses a fresh target file, created inside the lambda.
            assertEquals(cases[i][1], refusal(() -> Hls.save(net, variant, folder.getRoot(), folder.newFile())));
        }
    }

    @Test
    public void byteRangesWithoutOffsetContinueThePreviousPiece() throws Exception {
        File whole = new File(folder.getRoot(), "video.twimg.com/h/v.mp4");
        whole.getParentFile().mkdirs();
        MediaFilesTest.movie(whole, "video/avc", 30, 33_333);
        // The first piece takes bytes 0 to 99. The second gives only a length, so it starts at
        // byte 100 and runs to the file's end, together covering the whole file.
        put("video.twimg.com/h/r.m3u8", "#EXTM3U\n#EXT-X-BYTERANGE:100@0\n#EXTINF:1,\nv.mp4\n#EXT-X-BYTERANGE:"
                + (whole.length() - 100) + "\n#EXTINF:1,\nv.mp4\n#EXT-X-ENDLIST");
        File target = folder.newFile();
        Hls.save(net, new Variant(URI.create("https://video.twimg.com/h/r.m3u8"), null, true, 0, 0, 0, 0), folder.getRoot(), target);
        // The joined target parses back with all 30 samples, so no bytes were lost or repeated.
        assertEquals(30, Container.read(target).samples.size());
    }

    @Test
    public void variantsKeepVideoStreamsWithTheirDefaultAudio() throws Exception {
        // The master playlist lists an audio-only stream, a 1080p stream naming the undeclared
        // group "gone", and a 360p stream in group "a".
        put("video.twimg.com/m/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"a1.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",DEFAULT=YES,URI=\"a2.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=50,CODECS=\"mp4a.40.2\"\naudio.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900,RESOLUTION=1920x1080,AUDIO=\"gone\"\nfull.m3u8\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=300,BANDWIDTH=900,RESOLUTION=640x360,AUDIO=\"a\"\nmid.m3u8\n");
        List<Variant> variants = Hls.variants(net, URI.create("https://video.twimg.com/m/master.m3u8"));
        // Only mid.m3u8 is kept.
        assertEquals(1, variants.size());
        assertEquals("https://video.twimg.com/m/mid.m3u8", variants.get(0).url.toString());
        // The kept variant takes the group's DEFAULT=YES rendition, a2, rather than the first one
        // listed.
        assertEquals("https://video.twimg.com/m/a2.m3u8", variants.get(0).audio.toString());
        // AVERAGE-BANDWIDTH 300 is used over BANDWIDTH 900.
        assertEquals(300, variants.get(0).bitrate);
    }

    @Test
    public void bestVariantIsLargestThenSmootherThenRicherThenProgressive() {
        URI url = URI.create("https://video.twimg.com/v.mp4");
        Variant progressive = new Variant(url, null, false, 1280, 720, 200, 60);
        Variant richer = new Variant(url, null, true, 1280, 720, 200, 60);
        Variant smoother = new Variant(url, null, true, 1280, 720, 100, 60);
        // A frame rate of 0 is enough to put this variant behind the 100-bitrate one, despite its
        // 900 bitrate.
        Variant thirtyFps = new Variant(url, null, true, 1280, 720, 900, 0);
        // The largest bitrate cannot lift a 640 × 360 variant above 1280 × 720 ones; it sorts
        // last.
        Variant small = new Variant(url, null, true, 640, 360, 9000, 60);
        List<Variant> all = new ArrayList<>(Arrays.asList(small, thirtyFps, smoother, richer, progressive));
        all.sort(Variant.BEST);
        // Size comes first, then frame rate, then bitrate, and among otherwise equal variants the
        // progressive one (third argument false) sorts ahead.
        assertEquals(Arrays.asList(progressive, richer, smoother, thirtyFps, small), all);
    }
}
