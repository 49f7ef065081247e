package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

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

import phone.MediaStoreProvider;
import site.Server;

/** Jobs J1-J5: a post link's page or API answer from the site stand-in, its video saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PostSitesTest {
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

    /** Writes what a site answers at https://host/path. */
    File put(String hostAndPath, String text) throws Exception {
        File file = new File(folder.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    Engine engine() throws Exception {
        return new Engine(context, Jobs.get(context).enqueue("x"), MediaFilesTest.IDLE, new Net(MediaFilesTest.IDLE));
    }

    /** The syndication API's answer for post `id`, naming the MP4 at video.twimg.com/`video`. */
    void tweet(String id, String video) throws Exception {
        put("cdn.syndication.twimg.com/tweet-result?id=" + id + "&lang=en&token=" + Resolver.token(id),
                "{\"__typename\":\"Tweet\",\"id_str\":\"" + id + "\",\"mediaDetails\":[{\"type\":\"video\",\"video_info\":"
                + "{\"duration_millis\":1000,\"variants\":[{\"url\":\"https://video.twimg.com/" + video + "\"}]}}]}");
    }

    @Test
    public void xPostVideoIsSavedAndAMissingOneExplained() throws Exception {
        tweet("123", "v/1.mp4");
        File mp4 = new File(folder.getRoot(), "video.twimg.com/v/1.mp4");
        mp4.getParentFile().mkdirs();
        MediaFilesTest.movie(mp4, "video/avc", 30, 33_333);
        assertEquals("Galeriye kaydedildi · 640 × 360", engine().run("https://x.com/a/status/123").note());
        assertNotNull(Gallery.find(context, "X-123-1.mp4"));

        tweet("124", "v/2.mp4");
        try {
            engine().run("https://x.com/a/status/124");
            fail();
        } catch (Exception missing) {
            assertEquals("Video alınamadı. Bağlantını kontrol edip tekrar deneyebilirsin.", Issue.explain(missing));
        }
    }
}
