package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import phone.Container;
import phone.MediaStoreProvider;
import site.Server;

/** Post links of each site: a post link's page or API answer from the site stand-in, its video saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PostSitesTest {
    /**
     * A fresh folder per test, so answers written by one test are never seen by another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Server site;
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        site = Server.start(folder.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void stop() {
        site.close();
    }

    File put(String hostAndPath, String text) throws Exception {
        return put(folder.getRoot(), hostAndPath, text);
    }

    /** Writes what a site answers at https://host/path, in the site stand-in's folder root. */
    static File put(File root, String hostAndPath, String text) throws Exception {
        File file = new File(root, hostAndPath);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Uses the MediaFilesTest.IDLE progress for tests that do not look at stages.
     */
    Engine engine() throws Exception {
        return engine(MediaFilesTest.IDLE);
    }

    /**
     * Each call enqueues a new job in Jobs, and the same progress is given to both Engine and Net.
     */
    Engine engine(Progress progress) throws Exception {
        return new Engine(context, Jobs.get(context).enqueue("x"), progress, new Net(progress));
    }

    /** A one-track movie at https://hostAndPath. */
    void movie(String hostAndPath, String mime) throws Exception {
        File file = new File(folder.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        MediaFilesTest.movie(file, mime, 30, 33_333);
    }

    /** The gallery file that a run saved. */
    File published(Engine.Result saved) {
        try (Cursor row = context.getContentResolver().query(Uri.parse(saved.uri()), new String[]{"_data"}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    /** The syndication API's answer for post `id`, naming the MP4 at video.twimg.com/`video`. */
    void tweet(String id, String video) throws Exception {
        put("cdn.syndication.twimg.com/tweet-result?id=" + id + "&lang=en&token=" + Resolver.token(id),
                "{\"__typename\":\"Tweet\",\"id_str\":\"" + id + "\",\"mediaDetails\":[{\"type\":\"video\",\"video_info\":"
                + "{\"duration_millis\":1000,\"variants\":[{\"url\":\"https://video.twimg.com/" + video + "\"}]}}]}");
    }

    @Test
    public void xPostVideoIsSavedAndAMissingOneExplained() throws Exception {
        // Post 123 names v/1.mp4, which is written next; post 124 names v/2.mp4, which is never
        // written, so its download fails.
        tweet("123", "v/1.mp4");
        File mp4 = new File(folder.getRoot(), "video.twimg.com/v/1.mp4");
        mp4.getParentFile().mkdirs();
        MediaFilesTest.movie(mp4, "video/avc", 30, 33_333);
        assertEquals("Galeriye kaydedildi · 640 × 360", engine().run("https://x.com/a/status/123").note());
        // The gallery name is built from the site, post id and media index, here X-123-1.mp4.
        assertNotNull(Gallery.find(context, "X-123-1.mp4"));

        tweet("124", "v/2.mp4");
        try {
            engine().run("https://x.com/a/status/124");
            fail();
        } catch (Exception missing) {
            // A missing video surfaces as an exception that Issue.explain turns into the general
            // retry message.
            assertEquals("Video alınamadı. Bağlantını kontrol edip tekrar deneyebilirsin.", Issue.explain(missing));
        }
    }

    @Test
    public void xFallbackResolverAnswersOnlyWhenTheSettingIsOn() throws Exception {
        // The syndication answer carries id_str 9, not 126, so on its own it yields no video; only
        // the api.fxtwitter.com answer names one.
        put("cdn.syndication.twimg.com/tweet-result?id=126&lang=en&token=" + Resolver.token("126"), "{\"id_str\":\"9\"}");
        put("api.fxtwitter.com/status/126", "{\"tweet\":{\"id\":\"126\",\"media\":{\"all\":[{\"type\":\"video\","
                + "\"duration\":1,\"url\":\"https://video.twimg.com/v/126.mp4\"}]}}}");
        movie("video.twimg.com/v/126.mp4", "video/avc");
        // With fx set to false the mismatched syndication answer is all there is, so the run must
        // fail.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("fx", false).commit();
        try {
            engine().run("https://x.com/a/status/126");
            fail();
        } catch (Exception mismatch) {
            assertEquals("Video alınamadı. Bağlantını kontrol edip tekrar deneyebilirsin.", Issue.explain(mismatch));
        }
        // Removing the key, rather than writing true, shows that an absent setting counts as on,
        // and the FxEmbed answer then saves the video.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("fx").commit();
        assertEquals("Galeriye kaydedildi · 640 × 360", engine().run("https://x.com/a/status/126").note());
    }

    @Test
    public void instagramPostVideoIsSaved() throws Exception {
        // The page for the /p/ABCDE/ path is served from index.html in that folder; the video URL
        // sits in a JSON script block.
        put("www.instagram.com/p/ABCDE/index.html", "<script type=\"application/json\">{\"shortcode\":\"ABCDE\","
                + "\"is_video\":true,\"video_url\":\"https://scontent.cdninstagram.com/v/i.mp4\"}</script>");
        movie("scontent.cdninstagram.com/v/i.mp4", "video/avc");
        assertEquals("Galeriye kaydedildi · 640 × 360", engine().run("https://www.instagram.com/p/ABCDE/").note());
    }

    @Test
    public void tikTokShortLinkIsFollowedToItsVideo() throws Exception {
        put("vm.tiktok.com/ZMabc/index.html.redirect", "https://www.tiktok.com/@a/video/77");
        put("www.tiktok.com/@a/video/77", "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">"
                + "{\"item\":{\"id\":\"77\",\"video\":{\"duration\":1,\"downloadAddr\":\"https://v16.tiktokcdn.com/v/t.mp4\"}}}</script>");
        movie("v16.tiktokcdn.com/v/t.mp4", "video/avc");
        assertEquals("Galeriye kaydedildi · 640 × 360", engine().run("https://vm.tiktok.com/ZMabc/").note());
    }

    @Test
    public void facebookDashVideoAndAudioAreJoined() throws Exception {
        // One video and one audio representation in a single adaptation set, each with its own
        // BaseURL, so the engine has to fetch both files and join them.
        String manifest = "<MPD><Period><AdaptationSet>"
                + "<Representation mimeType='video/mp4' codecs='avc1' width='640' height='360' bandwidth='900'><BaseURL>https://video.xx.fbcdn.net/v.mp4</BaseURL></Representation>"
                + "<Representation mimeType='audio/mp4' codecs='mp4a' bandwidth='90'><BaseURL>https://video.xx.fbcdn.net/a.mp4</BaseURL></Representation>"
                + "</AdaptationSet></Period></MPD>";
        put("www.facebook.com/reel/55/index.html", "<script>{\"video_id\":\"55\",\"dash_manifest\":\"" + manifest + "\"}</script>");
        movie("video.xx.fbcdn.net/v.mp4", "video/avc");
        movie("video.xx.fbcdn.net/a.mp4", "audio/mp4a-latm");
        Engine.Result saved = engine().run("https://www.facebook.com/reel/55");
        assertEquals("Galeriye kaydedildi · 640 × 360", saved.note());
        // Two formats in the saved file show that the audio track was joined to the video rather
        // than dropped.
        assertEquals(2, Container.read(published(saved)).formats.size());
    }

    @Test
    public void hlsBestVariantIsSavedWithItsAudio() throws Exception {
        tweet("125", "v/125.m3u8");
        // A master playlist with a low and a high variant that share audio group a; each media
        // playlist below has one segment and an end marker.
        put("video.twimg.com/v/125.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"a.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100,RESOLUTION=320x180,AUDIO=\"a\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n");
        for (String name : new String[]{"low", "high", "a"})
            put("video.twimg.com/v/" + name + ".m3u8", "#EXTM3U\n#EXTINF:1,\n" + name + ".mp4\n#EXT-X-ENDLIST\n");
        movie("video.twimg.com/v/low.mp4", "video/avc");
        movie("video.twimg.com/v/high.mp4", "video/avc");
        movie("video.twimg.com/v/a.mp4", "audio/mp4a-latm");
        List<String> stages = new ArrayList<>();
        // Records each stage label, so the test can tell which variant was fetched.
        Engine.Result saved = engine(new Progress() {
            @Override public void show(String stage, int percent) { stages.add(stage); }
            @Override public void check() {}
        }).run("https://x.com/a/status/125");
        // Only the 1280 × 720 variant, the higher bandwidth, is downloaded; the 320 × 180 one is
        // never fetched.
        assertTrue(stages.contains("1280 × 720 indiriliyor"));
        assertFalse(stages.contains("320 × 180 indiriliyor"));
        assertEquals(2, Container.read(published(saved)).formats.size());
    }
}
