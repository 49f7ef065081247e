/*
 * Turns TikTok links into downloadable clips. parse checks a URI and reduces it either to a
 * canonical post page with a numeric id or to a short link whose id is not yet known. resolve
 * fetches that page and follows a short link to its id. It then pulls the post object out of JSON
 * state embedded in script tags, retrying once through the m.tiktok.com page. clips checks the
 * post's privacy and download flags, gathers the video addresses that pass the host checks through
 * the recursive add, and returns one clip whose variants are sorted best first.
 */
package app.valbetro.android;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Public TikTok links through embedded state or the mobile redirect. */
final class TikTok {
    private static final Pattern POST = Pattern.compile(
            "^/(?:@[A-Za-z0-9._-]{0,64}/(?:video|photo)/|share/video/|embed/(?:v2/)?|player/v1/)([0-9]{1,20})/?$");
    /**
     * Matches the mobile form; for example /v/7001.html gives 7001.
     */
    private static final Pattern MOBILE = Pattern.compile("^/v/([0-9]{1,20})\\.html/?$");
    /**
     * Group 1 holds a script tag's attributes and group 2 its body. DOTALL lets a body span lines,
     * and the lazy body stops at the first closing tag.
     */
    private static final Pattern SCRIPT = Pattern.compile(
            "<script\\b([^>]*)>(.*?)</script\\s*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The backreference requires the same quote character on both sides of the state block name.
     */
    private static final Pattern STATE_ID = Pattern.compile(
            "\\bid\\s*=\\s*(['\"])(__UNIVERSAL_DATA_FOR_REHYDRATION__|SIGI_STATE|__NEXT_DATA__"
                    + "|__MODERN_ROUTER_DATA__)\\1", Pattern.CASE_INSENSITIVE);

    public TikTok() {
    }

    public static PostLink parse(URI source) {
        // Returns null for null or hostless URIs, for URIs with user info, for any explicit port
        // other than 443 and for schemes other than http or https (compared without case).
        if (source == null || source.getHost() == null || source.getRawUserInfo() != null || (source.getPort() != -1 && source.getPort() != 443)
                || (!"https".equalsIgnoreCase(source.getScheme()) && !"http".equalsIgnoreCase(source.getScheme()))) {
            return null;
        }
        String host = source.getHost().toLowerCase(Locale.ROOT);
        String raw = source.getRawPath();
        if (raw == null) {
            return null;
        }
        // Short codes carry no id yet, so the link keeps a null id and is rebuilt as https on the
        // same host and path; resolve learns the id from where the page lands.
        if ((host.equals("vm.tiktok.com") || host.equals("vt.tiktok.com")) && raw.matches("/[A-Za-z0-9_-]{4,64}/?")) {
            return new PostLink(PostLink.Site.TIKTOK, null, 0, URI.create("https://" + host + raw));
        }
        if (!host.equals("tiktok.com") && !host.equals("www.tiktok.com") && !host.equals("m.tiktok.com")) {
            return null;
        }
        if (raw.matches("/t/[A-Za-z0-9_-]{4,64}/?")) {
            return new PostLink(PostLink.Site.TIKTOK, null, 0, URI.create("https://www.tiktok.com" + raw));
        }
        // Paths with encoded slashes are rejected.
        if (raw.toLowerCase(Locale.ROOT).contains("%2f")) {
            return null;
        }
        // Matching runs on the decoded path, which is why an encoded slash was refused above: %2F
        // would decode into a separator and change the path's shape.
        Matcher match = POST.matcher(source.getPath());
        if (!match.matches()) {
            match = MOBILE.matcher(source.getPath());
        }
        if (!match.matches()) {
            return null;
        }
        String id = match.group(1);
        String path = source.getPath().startsWith("/@") && !source.getPath().startsWith("/@/")
                ? source.getPath() : "/share/video/" + id;
        return new PostLink(PostLink.Site.TIKTOK, id, 0, URI.create("https://www.tiktok.com" + path));
    }

    /**
     * Expects a link produced by parse. Access problems, rate limits, verification pages and
     * missing data surface as Issue or Issue.Access with a user-facing message, while other
     * IOExceptions from net propagate.
     */
    public static List<Resolver.Clip> resolve(Net net, PostLink link) throws IOException {
        Net.Page page;
        try {
            // A link with a known id gets ?_r=1 appended, which is safe because parse builds the
            // page without a query. Short links are fetched unchanged.
            page = net.page(link.id == null ? link.page
                    : URI.create(link.page + "?_r=1"));
        } catch (Net.Status status) {
            // Unauthorized, forbidden, not found, gone and legally blocked statuses become an
            // access error and 429 becomes a rate-limit message; any other status is rethrown.
            if (status.code == 401 || status.code == 403 || status.code == 404
                    || status.code == 410 || status.code == 451) {
                throw new Issue.Access("TikTok gönderisi herkese açık değil veya bu bölgede erişilemiyor.");
            }
            if (status.code == 429) {
                throw new Issue("TikTok istek sınırına ulaşıldı. Biraz sonra tekrar deneyebilirsin.");
            }
            throw status;
        }
        // The id is derived again from the URL the page reports. If a short link lands on a URL
        // without an id and the body is not a verification page, PostLink.declared reads the id
        // from the body.
        PostLink after = parse(page.url());
        if (after != null && after.id == null && link.id == null && !challenge(page.body())) {
            after = PostLink.declared(page.body(), PostLink.Site.TIKTOK);
        }
        // A link that already had an id must land on that same id.
        if (after == null || after.id == null || (link.id != null && !link.id.equals(after.id))) {
            throw new Issue.Access("TikTok bağlantısı geçerli bir video gönderisine açılmadı.");
        }
        String id = after.id;
        JSONObject item = item(page.body(), id);
        // When the state holds no item and there is no challenge, the mobile page is tried once.
        // It is used only if its final URL parses to the same id, and page is swapped so that the
        // challenge check below looks at the page actually used.
        if (item == null && !challenge(page.body())) {
            Net.Page mobile;
            try {
                mobile = net.page(URI.create("https://m.tiktok.com/v/" + id + ".html"));
            } catch (Net.Status status) {
                // The mobile page's statuses end in the same messages as the first fetch's.
                if (status.code == 401 || status.code == 403 || status.code == 404
                        || status.code == 410 || status.code == 451) {
                    throw new Issue.Access("TikTok gönderisi herkese açık değil veya bu bölgede erişilemiyor.");
                }
                if (status.code == 429) {
                    throw new Issue("TikTok istek sınırına ulaşıldı. Biraz sonra tekrar deneyebilirsin.");
                }
                throw status;
            }
            PostLink mobileLink = parse(mobile.url());
            if (mobileLink != null && id.equals(mobileLink.id)) {
                item = item(mobile.body(), id);
                page = mobile;
            }
        }
        if (item == null) {
            if (challenge(page.body())) {
                throw new Issue.Access("TikTok bu bağlantı için tarayıcı doğrulaması istiyor. TikTok'ta Videoyu kaydet ile kaydedip dosyayı uygulamaya paylaşabilirsin.");
            }
            throw new Issue.Access("TikTok herkese açık indirme bilgisini vermedi. Video silinmiş, özel veya oturum gerektiriyor olabilir.");
        }
        return clips(item, id, link.slot);
    }

    /**
     * Does a case-insensitive substring test for markers of a verification or captcha page.
     */
    private static boolean challenge(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        return value.contains("_wafchallengeid") || value.contains("slardarwaf")
                || value.contains("captcha-verify") || value.contains("verifycenter")
                || value.contains("secsdk-captcha");
    }

    /**
     * Depth-first search for the first object whose id (or aweme_id when id is absent) equals the
     * target and that carries a video or photo field. An id match without media is skipped and its
     * children are searched. Anything deeper than 24 levels returns null, which bounds recursion
     * on deeply nested input.
     */
    private static JSONObject find(Object node, String id, int depth) {
        if (depth > 24) {
            return null;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (id.equals(object.optString("id", object.optString("aweme_id")))
                    && (object.has("video") || object.has("imagePost") || object.has("image_post_info"))) {
                return object;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                JSONObject found = find(object.opt(keys.next()), id, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = find(array.opt(i), id, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only scripts marked as a state block are parsed. A body that is not a JSON object throws
     * JSONException and is skipped, so later blocks still get tried; returns null when none holds
     * the post.
     */
    public static JSONObject item(String html, String id) {
        Matcher script = SCRIPT.matcher(html);
        while (script.find()) {
            if (!STATE_ID.matcher(script.group(1)).find()) {
                continue;
            }
            try {
                JSONObject found = find(new JSONObject(script.group(2)), id, 0);
                if (found != null) {
                    return found;
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public static List<Resolver.Clip> clips(JSONObject item, String id, int slot) throws IOException {
        // The id must be 1 to 20 digits and equal the item's own id. Slot 0 or 1 passes, and
        // anything above 1 is refused because only one clip is ever returned.
        if (!id.matches("[0-9]{1,20}") || !id.equals(item.optString("id", item.optString("aweme_id")))) {
            throw new IOException("TikTok post mismatch");
        }
        if (slot > 1) {
            throw new Issue("TikTok gönderisinde bu sırada bir video yok.");
        }
        JSONObject author = item.optJSONObject("author");
        JSONObject video = item.optJSONObject("video");
        // A denial on the item, its author or its video object stops the download.
        if (denied(item) || denied(author) || denied(video)) {
            throw new Issue.Access("Bu TikTok videosunun erişim veya indirme izni kapalı.");
        }
        if (item.has("imagePost") || item.has("image_post_info") || video == null) {
            throw new Issue("Bu TikTok gönderisi bir fotoğraf gönderisi; kaydedilebilir video içermiyor.");
        }
        Resolver.Clip clip = new Resolver.Clip(id, 1);
        // The duration is multiplied by 1000 unless the item has an aweme_id key, then rounded and
        // clamped at zero; for example, 15.4 without aweme_id gives 15400.
        clip.duration = Math.max(0, Math.round(video.optDouble("duration", 0) * (item.has("aweme_id") ? 1 : 1000)));
        // This set is shared by all address keys and bitrate options, so each URL is added only
        // once.
        HashSet<URI> seen = new HashSet<>();
        for (String key : new String[]{"downloadAddr", "download_addr", "DownloadAddr", "DownloadAddrStruct", "downloadAddrStruct"}) {
            add(clip, video.opt(key), seen, 0, 0, 0, 0);
        }
        JSONArray bitrates = video.optJSONArray("bitrateInfo");
        if (bitrates != null) {
            // Each bitrate option that is an object and is not denied contributes its addresses
            // tagged with its Bitrate and BitrateFPS.
            for (int i = 0; i < bitrates.length(); i++) {
                JSONObject option = bitrates.optJSONObject(i);
                if (option == null || denied(option)) {
                    continue;
                }
                for (String key : new String[]{"DownloadAddr", "downloadAddr", "download_addr"}) {
                    add(clip, option.opt(key), seen, 0, 0, option.optLong("Bitrate"), option.optDouble("BitrateFPS", 0));
                }
            }
        }
        // Reached when no address survived the scheme, host, duplicate and permission checks.
        if (clip.direct.isEmpty()) {
            throw new Issue.Access("TikTok bu video için izinli indirme adresi vermedi. TikTok'ta Videoyu kaydet seçeneği açıksa dosyayı kaydedip uygulamaya paylaşabilirsin.");
        }
        Collections.sort(clip.direct, Variant.BEST);
        return Collections.singletonList(clip);
    }

    /**
     * Returns true when an object forbids access or download; a null object is treated as
     * unrestricted. Restriction flags deny when set, but a download-permission key denies only
     * when it is present, not null and false, so a missing key allows the download.
     */
    private static boolean denied(JSONObject object) {
        if (object == null) {
            return false;
        }
        for (String key : new String[]{"privateItem", "privateAccount", "secret", "forFriend", "isProhibited", "isDRM", "is_drm", "drm"}) {
            if (Resolver.flag(object, key, false)) {
                return true;
            }
        }
        for (String key : new String[]{"downloadEnabled", "download_enabled", "allowDownload", "allow_download",
                "canDownload", "can_download", "is_downloadable", "is_download_enabled"}) {
            if (object.has(key) && !object.isNull(key) && !Resolver.flag(object, key, false)) {
                return true;
            }
        }
        // A download setting that is present and not 0 denies; a non-numeric value reads as -1 and
        // also denies.
        if ((object.has("downloadSetting") && !object.isNull("downloadSetting") && object.optInt("downloadSetting", -1) != 0)
                || (object.has("download_setting") && !object.isNull("download_setting") && object.optInt("download_setting", -1) != 0)) {
            return true;
        }
        // Nested control and config objects are checked recursively with the same rules.
        JSONObject itemControl = object.optJSONObject("item_control");
        if (itemControl != null && denied(itemControl)) {
            return true;
        }
        for (String key : new String[]{"download_config", "downloadConfig"}) {
            if (denied(object.optJSONObject(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strings are treated as candidate URLs, objects may nest URL lists with size and rate fields,
     * and arrays are walked element by element with the same context; other types are ignored.
     * Width, height, bitrate and fps flow down from outer levels unless an object overrides them.
     */
    private static void add(Resolver.Clip clip, Object value, Set<URI> seen, int width, int height, long bitrate, double fps) {
        if (value instanceof String) {
            try {
                URI url = URI.create((String) value);
                if (!Net.secure(url) || !(mediaHost(url.getHost()) || ("www.tiktok.com".equalsIgnoreCase(url.getHost())
                        && url.getPath().equals("/aweme/v1/play/"))) || !seen.add(url)) {
                    return;
                }
                clip.direct.add(new Variant(url, null, false, width, height, bitrate, fps));
            } catch (IllegalArgumentException ignored) {
            }
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject option = (JSONObject) value;
            if (denied(option)) {
                return;
            }
            // Capitalised keys win over lower-case ones, with the inherited value as the fallback.
            int nextWidth = option.optInt("Width", option.optInt("width", width));
            int nextHeight = option.optInt("Height", option.optInt("height", height));
            for (String key : new String[]{"UrlList", "url_list", "urlList", "url"}) {
                add(clip, option.opt(key), seen, nextWidth, nextHeight,
                        option.optLong("Bitrate", option.optLong("bitrate", bitrate)),
                        option.optDouble("fps", fps));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                add(clip, array.opt(i), seen, width, height, bitrate, fps);
            }
        }
    }

    public static boolean mediaHost(String host) {
        if (host == null) {
            return false;
        }
        String value = host.toLowerCase(Locale.ROOT);
        return value.matches("v[0-9]+[a-z]?(?:-[a-z0-9]+)*\\.tiktok\\.com")
                || value.matches("v[0-9]+[a-z]?(?:-[a-z0-9]+)*\\.(?:tiktokcdn\\.com|tiktokcdn-us\\.com"
                + "|tiktokcdn-eu\\.com|tiktokcdn-in\\.com|tiktokv\\.com|tiktokv\\.eu|tiktokv\\.us"
                + "|tiktokvapp\\.com|tiktokrow-cdn\\.com)");
    }
}
