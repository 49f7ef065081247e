/*
 * Recognises Instagram post and share links, fetches the post page through Net, and extracts the
 * post's video addresses from the JSON embedded in its script tags. parse turns a link into a
 * PostLink whose page URI resolve fetches. resolve then checks that the final URL still names the
 * same shortcode and passes the body to fromPage. fromPage walks every script's JSON with collect,
 * rejects restricted posts via denied, and builds one Resolver.Clip per video position. When
 * fromPage throws Missing, resolve retries once with the post's embed page; all methods are static
 * and share no mutable state.
 */
package app.valbetro.android;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Instagram {
    /**
     * Message used both by Missing and for clips whose video item gave no acceptable MP4 address.
     */
    private static final String UNAVAILABLE =
            "Instagram bu gönderinin video dosyasını herkese açık sayfada sunmadı. "
                    + "Instagram'da İndir seçeneği varsa kullanabilir veya izinli video dosyasını ValbeTro ile paylaşabilirsin.";

    /**
     * Group 1 is the route and group 2 the shortcode. An optional leading username segment is
     * allowed, but never one starting with share/, so /someuser/reel/ABCDE/ matches while share
     * links fall through to SHARE.
     */
    private static final Pattern POST = Pattern.compile(
            "^/(?:(?!share/)[A-Za-z0-9_.]{1,30}/)?(p|reel|reels|tv)/([A-Za-z0-9_-]{5,64})/?$");
    private static final Pattern SHARE = Pattern.compile(
            "^/share/(?:(?:reel|p|r)/)?[A-Za-z0-9_-]{5,80}/?$");
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>(.*?)</script\\s*>", 34);

    public static boolean pageHost(String h) {
        return h != null && h.toLowerCase(java.util.Locale.ROOT)
                .matches("(?:(?:www|m)\\.)?instagram\\.com|(?:www\\.)?instagr\\.am");
    }

    public static boolean mediaHost(String h) {
        if (h == null) return false;
        h = h.toLowerCase(java.util.Locale.ROOT);
        // Suffix test with a leading dot, so a subdomain is required: a.cdninstagram.com passes
        // while cdninstagram.com itself does not.
        return h.endsWith(".cdninstagram.com") || h.endsWith(".fbcdn.net");
    }

    public static PostLink parse(URI u) {
        // Rejects links that carry user info or a port other than the default -1 or 443; http and
        // https inputs are both accepted, but the rebuilt page URI is always https.
        if (u == null || !pageHost(u.getHost()) || u.getRawUserInfo() != null
                || (u.getPort() != -1 && u.getPort() != 443)
                || !("https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme()))) return null;
        String path = u.getRawPath();
        Matcher m = POST.matcher(path);
        int slot = 0;
        String query = u.getRawQuery();
        // Every img_index parameter must be 1 to 20 and all must agree: img_index=3&img_index=3
        // yields slot 3, while 3 then 4, or 0, or 21 makes the whole link invalid; slot 0 means no
        // particular carousel position.
        if (query != null) {
            for (String p : query.split("&")) {
                if (!p.startsWith("img_index=")) continue;
                String v = p.substring(10);
                if (!v.matches("[1-9]|1[0-9]|20")) return null;
                int found = Integer.parseInt(v);
                if (slot != 0 && slot != found) return null;
                slot = found;
            }
        }
        if (m.matches()) {
            // reels is folded into reel, so /reels/ABCDE/ and /reel/ABCDE/ give the same page URI.
            String route = "reels".equals(m.group(1)) ? "reel" : m.group(1);
            URI direct = URI.create("https://www.instagram.com/" + route + "/" + m.group(2) + "/"
                    + (slot == 0 ? "" : "?img_index=" + slot));
            return new PostLink(PostLink.Site.INSTAGRAM, m.group(2), slot, direct);
        }
        // Share links keep their raw path and get no shortcode; resolve learns the id from the
        // page the link lands on.
        if (SHARE.matcher(path).matches())
            return new PostLink(PostLink.Site.INSTAGRAM, null, slot,
                    URI.create("https://www.instagram.com" + path
                            + (slot == 0 ? "" : "?img_index=" + slot)));
        return null;
    }

    private static boolean truth(Object v) {
        // Treats Boolean true, "true" in any case and "1" as set; a missing key arrives as null
        // and counts as not set.
        return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v))
                || "1".equals(String.valueOf(v));
    }

    // Erişim veya indirme kısıtı belirten alanları iç içe nesnelerle birlikte denetler.
    private static boolean denied(JSONObject o, int d) {
        if (o == null) return false;
        // Nesting deeper than 12 levels is reported as restricted rather than explored further.
        if (d > 12) return true;
        String[] direct = {"is_private", "is_unpublished",
                "is_paid_partnership_restricted",
                "download_disabled", "is_download_disabled", "is_drm_protected", "copyright_blocked"};
        for (String k : direct) if (truth(o.opt(k))) return true;
        String[] whenPresent = {"is_download_enabled", "is_downloadable", "allow_download",
                "download_enabled", "can_download", "can_viewer_download", "is_eligible_for_download"};
        // Bu alanlar yalnızca varsa ve açıkça izin vermiyorsa kısıt sayılır.
        for (String k : whenPresent)
            if (o.has(k) && !o.isNull(k) && !truth(o.opt(k))) return true;
        // Restriction flags on the owner, user, download or clips sub-objects also count for the
        // object that holds them.
        for (String k : new String[]{"owner", "user", "download_config", "download_info",
                "clips_metadata"})
            if (denied(o.optJSONObject(k), d + 1)) return true;
        return false;
    }

    // Verilen konumdan başlayan dengeli { } bloğunu döndürür; dizgi içindeki ayraçlar sayılmaz.
    private static String jsonObject(String s, int start) {
        // Tracks whether the scan is inside a quoted string and whether the previous character was
        // a backslash, so braces inside strings and escaped quotes leave depth unchanged; returns
        // null when the block never closes.
        boolean str = false, esc = false;
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') str = false;
                continue;
            }
            if (c == '"') str = true;
            else if (c == '{') depth++;
            else if (c == '}') {
                // The returned slice includes both outer braces.
                if (--depth == 0) return s.substring(start, i + 1);
            }
        }
        return null;
    }

    private static void add(Resolver.Clip c, String raw, int w, int h, long bps, double fps) {
        try {
            URI u = URI.create(raw);
            // Keeps only secure URLs on an Instagram media host whose path ends in .mp4; malformed
            // addresses make URI.create throw and are skipped silently.
            if (Net.secure(u) && mediaHost(u.getHost())
                    && u.getPath().toLowerCase(Locale.ROOT).endsWith(".mp4")) {
                // Aynı adres iki kez eklenmez.
                for (Variant v : c.direct) if (v.url.equals(u)) return;
                // Negative sizes and bitrates become 0, and a non-finite or non-positive frame
                // rate becomes 0, so 0 always means unknown.
                c.direct.add(new Variant(u, null, false, Math.max(0, w), Math.max(0, h),
                        Math.max(0, bps), !Double.isInfinite(fps) && !Double.isNaN(fps) && fps > 0 ? fps : 0));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    // Kısa kodla eşleşen medya nesnelerini derinlik ve adım sınırıyla toplar.
    private static void collect(Object n, String code, java.util.List<JSONObject> out, int d, int[] budget)
            throws Issue {
        // budget is one counter shared by every call for a page and is decremented for each
        // visited node. Going past 60 levels or running out of nodes aborts the whole page with an
        // Issue instead of skipping the branch.
        if (d > 60 || --budget[0] < 0) throw new Issue(
                "Instagram gönderi bilgisi işlenemeyecek kadar karmaşık.");
        if (n instanceof JSONObject) {
            JSONObject o = (JSONObject) n;
            // An object counts as the post when its shortcode or code equals the requested one and
            // it carries some media or restriction field. A matched object is not searched
            // further, so copies nested inside it are not added again.
            if ((code.equals(o.optString("shortcode")) || code.equals(o.optString("code")))
                    && (o.has("is_video") || o.has("media_type") || o.has("video_versions")
                    || o.has("video_url") || o.has("edge_sidecar_to_children")
                    || o.has("carousel_media") || denied(o, 0))) {
                out.add(o);
                return;
            }
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = o.opt(k);
                // contextJSON values hold JSON as a string, so they are parsed and walked as well;
                // unparsable text is ignored.
                if ("contextJSON".equals(k) && v instanceof String) try {
                    collect(new JSONTokener((String) v).nextValue(), code, out, d + 1, budget);
                } catch (JSONException ignored) {
                }
                if (v instanceof JSONObject || v instanceof JSONArray)
                    collect(v, code, out, d + 1, budget);
            }
        } else if (n instanceof JSONArray) {
            JSONArray a = (JSONArray) n;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.opt(i);
                if (v instanceof JSONObject || v instanceof JSONArray)
                    collect(v, code, out, d + 1, budget);
            }
        }
    }

    public static java.util.List<Resolver.Clip> fromPage(String html, String code, int slot) throws Issue {
        // Throws Missing when the code is malformed or no matching post object is found, which
        // resolve treats as a cue to try the embed page; any other Issue is final.
        if (html == null || !code.matches("[A-Za-z0-9_-]{5,64}")) throw new Missing();
        ArrayList<JSONObject> posts = new ArrayList<>();
        Matcher lit = SCRIPT.matcher(html);
        int[] budget = {100000};
        while (lit.find()) {
            String s = lit.group(1).trim();
            // A window._sharedData assignment is cut down to the text after the equals sign,
            // without its trailing semicolon.
            if (s.startsWith("window._sharedData")) {
                int i = s.indexOf('=');
                if (i < 0) continue;
                s = s.substring(i + 1).trim();
                if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
            }
            if (!(s.startsWith("{") || s.startsWith("["))) {
                // Other scripts are searched for a .handle({ call; ix + 8 lands on the brace after
                // .handle(, and jsonObject cuts out that balanced object.
                int ix = s.indexOf(".handle({");
                if (ix < 0) continue;
                s = jsonObject(s, ix + 8);
                if (s == null) continue;
            }
            try {
                collect(new JSONTokener(s).nextValue(), code, posts, 0, budget);
            } catch (JSONException ignored) {
            }
        }
        if (posts.isEmpty()) throw new Missing();
        // A restriction flag on any matched post blocks the whole result, even if other matches
        // are clean.
        for (JSONObject post : posts)
            if (denied(post, 0)) throw new Issue.Access(
                    "Yayıncı bu Instagram gönderisinin erişimini veya indirilmesini kapatmış.");
        // Keyed by 1-based carousel position in insertion order, so the same position found in
        // several matched post objects merges into one Clip.
        LinkedHashMap<Integer, Resolver.Clip> out = new LinkedHashMap<>();
        boolean present = false;
        for (JSONObject post : posts) {
            JSONArray media = post.optJSONArray("carousel_media");
            JSONObject sidecar = post.optJSONObject("edge_sidecar_to_children");
            // Carousel items come either as a carousel_media array or as sidecar edges that wrap
            // each item in a node object. A post with neither is treated as a single item at
            // position 1.
            boolean edges = media == null && sidecar != null;
            if (edges) media = sidecar.optJSONArray("edges");
            int count = media == null ? 1 : media.length();
            for (int j = 0; j < count; j++) {
                // With slot 3, only index j = 2 is examined.
                if (slot != 0 && slot != j + 1) continue;
                JSONObject item = media == null ? post : media.optJSONObject(j);
                if (edges && item != null) item = item.optJSONObject("node");
                if (item == null) continue;
                boolean video = item.optBoolean("is_video")
                        || item.optInt("media_type") == 2
                        || "GraphVideo".equals(item.optString("__typename"))
                        || item.has("video_versions") || item.has("video_url");
                if (!video) {
                    // A requested position that holds an image sets present, which selects the
                    // second message below when no video is found.
                    if (slot != 0) present = true;
                    continue;
                }
                int order = j + 1;
                Resolver.Clip clip = out.get(order);
                if (clip == null) {
                    clip = new Resolver.Clip(code, order);
                    out.put(order, clip);
                }
                // A restricted item marks its clip and drops addresses already gathered from other
                // copies; the following check makes later copies at that position skip.
                if (denied(item, 0)) {
                    clip.restriction = "Yayıncı bu Instagram videosunun erişimini veya indirilmesini kapatmış.";
                    clip.direct.clear();
                    continue;
                }
                if (clip.restriction != null) continue;
                double seconds = item.optDouble("video_duration", 0.0);
                // The upper bound keeps seconds * 1000 within long range; 12.5 seconds becomes
                // 12500 milliseconds.
                if (!Double.isInfinite(seconds) && !Double.isNaN(seconds)
                        && seconds > 0 && seconds < 9.223372036854776E15)
                    clip.duration = Math.round(seconds * 1000.0);
                JSONObject size = item.optJSONObject("dimensions");
                int w = size == null ? item.optInt("original_width") : size.optInt("width");
                int h = size == null ? item.optInt("original_height") : size.optInt("height");
                JSONArray versions = item.optJSONArray("video_versions");
                if (versions != null) for (int i = 0; i < versions.length(); i++) {
                    JSONObject v = versions.optJSONObject(i);
                    if (v == null) continue;
                    add(clip, v.optString("url"), v.optInt("width"), v.optInt("height"),
                            v.optLong("bitrate"), v.optDouble("frame_rate", 0.0));
                }
                // video_url is a fallback that gets the item's dimensions only when video_versions
                // added nothing; add ignores it when it repeats an address already present.
                add(clip, item.optString("video_url"), clip.direct.isEmpty() ? w : 0,
                        clip.direct.isEmpty() ? h : 0, 0, 0);
            }
        }
        if (out.isEmpty()) throw new Issue(slot == 0 && !present
                ? "Bu Instagram gönderisinde kaydedilebilir video bulunamadı."
                : "Bağlantının gösterdiği sırada bir Instagram videosu bulunamadı.");
        // Clips that are neither restricted nor given an address get the unavailable message
        // instead of being dropped.
        for (Resolver.Clip c : out.values())
            if (c.restriction == null && c.direct.isEmpty()) c.restriction = UNAVAILABLE;
        return new ArrayList<>(out.values());
    }

    public static java.util.List<Resolver.Clip> resolve(Net net, PostLink link) throws IOException {
        Net.Page p;
        try {
            p = net.page(link.page);
        } catch (Net.Status e) {
            // Rate limiting and access-type statuses become user-facing Issues; any other status
            // propagates unchanged.
            if (e.code == 429) throw new Issue("Instagram istekleri geçici olarak sınırladı. Daha sonra tekrar deneyebilirsin.");
            if (e.code == 401 || e.code == 403 || e.code == 404 || e.code == 410 || e.code == 451)
                throw new Issue.Access("Instagram gönderisi açık değil veya erişime izin vermiyor.");
            throw e;
        }
        // The final URL after redirects is parsed again. When both it and the original link are
        // share links without an id, the id comes from what the page body declares through
        // PostLink.declared.
        PostLink canon = parse(p.url());
        if (canon != null && canon.id == null && link.id == null)
            canon = PostLink.declared(p.body(), PostLink.Site.INSTAGRAM);
        // Landing on any page without a post id, such as a login page, is reported as an access
        // problem.
        if (canon == null || canon.id == null)
            throw new Issue.Access("Instagram giriş veya doğrulama istiyor; bu bağlantıdan video alınamadı.");
        if (link.id != null && !link.id.equals(canon.id))
            throw new Issue("Instagram farklı bir gönderiye yönlendirdi.");
        // An img_index on the original link wins over one in the redirected URL.
        int slot = link.slot != 0 ? link.slot : canon.slot;
        try {
            return fromPage(p.body(), canon.id, slot);
        } catch (Missing m) {
            // Sayfada video yoksa gömülü görünüm denenir.
            URI mobile = URI.create("https://www.instagram.com/p/" + canon.id + "/embed/");
            Net.Page embed;
            try {
                embed = net.page(mobile);
            } catch (Net.Status e) {
                // An access-type status on the embed page rethrows the original Missing, so the
                // user sees the unavailable message.
                if (e.code == 401 || e.code == 403 || e.code == 404 || e.code == 410
                        || e.code == 451) throw m;
                throw e;
            }
            // The embed response must stay on a secure Instagram page URL with the same
            // /p/code/embed/ path; a redirect anywhere else is treated as a login or verification
            // page.
            if (!Net.secure(embed.url()) || !pageHost(embed.url().getHost())
                    || !mobile.getPath().equals(embed.url().getPath()))
                throw new Issue.Access("Instagram giriş veya doğrulama istiyor; bu bağlantıdan video alınamadı.");
            return fromPage(embed.body(), canon.id, slot);
        }
    }

    public Instagram() {
    }

    /**
     * Marks the case where no usable post data was found, so resolve can tell it from other Issues
     * and fall back to the embed page.
     */
    public static final class Missing extends Issue {
        public Missing() {
            super(UNAVAILABLE);
        }
    }
}
