/*
 * Checks PostLink.find on pasted text: each accepted input must give a link whose key equals the
 * expected form, and each rejected input must give no link. The key helper turns a null link into
 * null, so both tests compare plain strings, with the input text as the failure message.
 */
package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PostLink.find on the link forms that the share sheet and the manual dialog take. */
@RunWith(RobolectricTestRunner.class)
public class PostLinkTest {
    static String key(String text) {
        PostLink link = PostLink.find(text);
        return link == null ? null : link.key();
    }

    @Test
    public void findAcceptsThePostFormsOfEachSite() {
        // Each pair is input, then expected key. Surrounding words, brackets, a trailing dot and
        // query parameters such as s, igsh and lang are dropped. twitter.com, mobile hosts and
        // statuses paths become x.com/i/status, and a status link wins over an earlier t.co link.
        String[][] cases = {
                {"bak: https://x.com/jack/status/20/video/2.", "https://x.com/i/status/20/video/2"},
                {"twitter.com/i/web/status/21", "https://x.com/i/status/21"},
                {"https://t.co/abc https://mobile.twitter.com/a/statuses/22?s=20", "https://x.com/i/status/22"},
                {"(https://t.co/abc123)", "https://t.co/abc123"},
                {"https://www.instagram.com/reel/ABCDE/?igsh=1", "https://www.instagram.com/reel/ABCDE/"},
                {"https://vm.tiktok.com/ZMabc/", "https://vm.tiktok.com/ZMabc/"},
                {"https://www.tiktok.com/@a/video/77?lang=en", "https://www.tiktok.com/@a/video/77"},
                {"https://fb.watch/abcd/", "https://fb.watch/abcd/"},
                {"https://www.facebook.com/watch/?v=55", "https://www.facebook.com/watch/?v=55"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], key(c[0]));
    }

    @Test
    public void findRejectsLinksThatAreNotPosts() {
        // Rejected in turn: an @ before the host, a port, user info, ftp, a /video/5 suffix, an
        // unknown host and a non-post path.
        for (String text : new String[]{"a@x.com/jack/status/1", "https://x.com:8443/a/status/1", "https://u@x.com/a/status/1",
                "ftp://x.com/a/status/1", "https://x.com/a/status/1/video/5", "https://example.com/a/status/1", "https://x.com/home"})
            assertNull(text, key(text));
    }
}
