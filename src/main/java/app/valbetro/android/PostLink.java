/*
 * Recognises links to posts on X, Instagram, TikTok and Facebook, either in pasted text or in a
 * page's head tags. find and declared both extract candidate addresses with regular expressions
 * and hand each one to parse. parse checks the scheme and host, keeps t.co short links as they
 * are, matches X status paths itself and passes other hosts to the per-site parsers. key returns
 * the page address as text.
 */
package app.valbetro.android;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A link to a post on one of the supported sites. */
final class PostLink {
        public enum Site {
                X("X"), INSTAGRAM("Instagram"), TIKTOK("TikTok"), FACEBOOK("Facebook");

                final String label;

                Site(String label) {
                        this.label = label;
                }
        }

        /**
         * id is null for a t.co short link. For X paths, slot is 0 unless the path names a
         * /video/N or /photo/N item, with N from 1 to 4.
         */
        final Site site;
        final String id;
        final int slot;
        /** Address of the post's page, or the short link itself. */
        final URI page;
        final String shortUrl;

        /**
         * The lookbehind rejects a host glued to a preceding letter, digit, dot, @, slash or
         * colon, so addresses inside an email or another URL are skipped. A scheme is optional,
         * but a path is required.
         */
        private static final Pattern URL = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}_.@/:-])"
                + "(?:https?://)?"
                + "(?:(?:www|mobile|m|vm|vt|web|mbasic)\\.)?"
                + "(?:twitter\\.com|x\\.com|t\\.co|instagram\\.com|instagr\\.am"
                + "|tiktok\\.com|facebook\\.com|fb\\.watch|fb\\.com)/[^\\s<>\"\\p{Z}]+");
        /**
         * For example, /jack/status/20/video/2 gives id 20 and slot 2, while /i/web/status/20
         * gives id 20 and slot 0.
         */
        private static final Pattern POST = Pattern.compile(
            "^/(?:[a-zA-Z0-9_]{1,30}/status(?:es)?|i/web/status|i/videos/tweet)"
                + "/(\\d{1,20})(?:/(?:video|photo)/([1-4]))?/?$");
        private static final Pattern META_TAG =
                Pattern.compile("<(?:meta|link)\\b[^>]{0,8192}>", Pattern.CASE_INSENSITIVE);
        private static final Pattern HTML_ATTR = Pattern.compile(
            "\\b(property|rel|content|href)\\s*=\\s*(['\"])(.*?)\\2",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        public PostLink(String id, int slot, String shortUrl) {
                site = Site.X;
                this.id = id;
                this.slot = slot;
                this.shortUrl = shortUrl;
                page = URI.create(shortUrl != null
                                      ? shortUrl
                                      : "https://x.com/i/status/"
                                          + id + (slot == 0 ? "" : "/video/" + slot));
        }

        public PostLink(Site site, String id, int slot, URI page) {
                this.site = site;
                this.id = id;
                this.slot = slot;
                this.page = page;
                shortUrl = null;
        }

        /**
         * Reads the post link that a page declares in an og:url or canonical tag of its head,
         * if it belongs to the expected site and carries a post id.
         */
        public static PostLink declared(String html, Site expected) {
                // Only the head is searched, or just its first 512 KiB when it is longer or has no
                // closing tag.
                int head = html.indexOf("</head>");
                Matcher tag = META_TAG.matcher(html).region(
                    0, Math.min(head < 0 ? html.length() : head, 512 * 1024));
                while (tag.find()) {
                        Matcher attr = HTML_ATTR.matcher(tag.group());
                        String kind = null, address = null;
                        // property or rel sets the tag's kind, and content or href sets its
                        // address. When an attribute repeats, the last one wins.
                        while (attr.find()) {
                                String name = attr.group(1).toLowerCase(Locale.ROOT);
                                if (name.equals("property") || name.equals("rel"))
                                        kind = attr.group(3);
                                else
                                        address = attr.group(3);
                        }
                        if (address == null ||
                            (!"og:url".equalsIgnoreCase(kind) && !"canonical".equalsIgnoreCase(kind)))
                                continue;
                        try {
                                // &amp; is the only entity decoded. An address that URI.create
                                // rejects moves the search on to the next tag.
                                PostLink link = parse(URI.create(address.replace("&amp;", "&")));
                                if (link != null && link.site == expected && link.id != null)
                                        return link;
                        } catch (IllegalArgumentException invalid) {
                                // Another metadata tag may contain a usable value.
                        }
                }
                return null;
        }

        /**
         * Finds the first supported link with a post id in pasted text, otherwise the first
         * supported link without one.
         */
        public static PostLink find(CharSequence text) {
                if (text == null)
                        return null;
                PostLink fallback = null;
                Matcher match =
                        URL.matcher(text.subSequence(0, Math.min(text.length(), 32_000)));
                while (match.find()) {
                        String candidate =
                            match.group().replaceFirst("[.,;:!?\\])}»”’]+$", "");
                        if (!candidate.contains("://"))
                                candidate = "https://" + candidate;
                        try {
                                PostLink found = parse(URI.create(candidate));
                                if (found != null && found.id != null)
                                        return found;
                                if (found != null && fallback == null)
                                        fallback = found;
                        } catch (IllegalArgumentException skip) {
                                // Malformed candidates are skipped.
                        }
                }
                return fallback;
        }

        public static PostLink parse(URI uri) {
                String host = uri.getHost();
                // Links with user info, an explicit port or a scheme other than http or https are
                // refused.
                if (host == null || uri.getRawUserInfo() != null || uri.getPort() != -1 ||
                    !("https".equalsIgnoreCase(uri.getScheme()) ||
                      "http".equalsIgnoreCase(uri.getScheme()))) {
                        return null;
                }
                String path = uri.getRawPath();
                // A t.co code of 1 to 40 letters or digits is kept as a short link with no id.
                if (host.equalsIgnoreCase("t.co") && path.matches("/[A-Za-z0-9]{1,40}/?")) {
                        return new PostLink(null, 0, "https://t.co" + path);
                }
                if (!xHost(host)) {
                        // Non-X hosts go to the site parsers in this order, and the first non-null
                        // result is returned.
                        PostLink link = Instagram.parse(uri);
                        if (link == null)
                                link = TikTok.parse(uri);
                        if (link == null)
                                link = Facebook.parse(uri);
                        return link;
                }
                Matcher match = POST.matcher(path);
                if (!match.matches())
                        return null;
                return new PostLink(match.group(1),
                    match.group(2) != null ? Integer.parseInt(match.group(2)) : 0, null);
        }

        public static boolean xHost(String host) {
                return host != null &&
                    host.toLowerCase(Locale.ROOT).matches(
                        "(?:(?:www|m|mobile)\\.)?(?:x\\.com|twitter\\.com)");
        }

        /**
         * Two links with the same page address share a key. For a t.co link, the key is the short
         * link itself.
         */
        public String key() {
                return page.toString();
        }
}
