/*
 * Resolves a post link into downloadable video clips. Instagram, TikTok and Facebook links go to
 * their own resolvers. X posts are read first from the syndication endpoint and, when that yields
 * nothing usable and an alternate is allowed, from the fxtwitter API. Both responses share one
 * parser, `parse`, whose `full` flag picks the schema: media list, duration unit and where
 * variants and size are stored. Media URLs are filtered in `add` into direct MP4 variants and HLS
 * master playlists. `token` computes the request token the syndication endpoint needs.
 */
package app.valbetro.android;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns public post JSON into concrete media clips. */
final class Resolver {
    /**
     * One video found in a post; `slot` is its 1-based position in the post's whole media list,
     * photos included, and `duration` is in milliseconds.
     */
    public static final class Clip {
        final String post;
        final int slot;
        long duration;
        final List<Variant> direct = new ArrayList<>();
        /**
         * HLS master playlists; the LinkedHashSet drops repeated URIs and keeps discovery order.
         */
        final Set<URI> masters = new LinkedHashSet<>();
        /**
         * Set when the post or media marks downloads or access as off; such a clip is still
         * returned with no variants, so the caller can report the reason.
         */
        String restriction;

        public Clip(String post, int slot) {
            this.post = post;
            this.slot = slot;
        }
    }

    final Net net;

    public Resolver(Net net) {
        this.net = net;
    }

    public List<Clip> resolve(PostLink link, boolean allowAlternate) throws IOException, Issue {
        // The site is stored on the shared Net before dispatch, so every request for this link
        // runs with it.
        net.site = link.site;
        if (link.site == PostLink.Site.INSTAGRAM) return Instagram.resolve(net, link);
        if (link.site == PostLink.Site.TIKTOK) return TikTok.resolve(net, link);
        if (link.site == PostLink.Site.FACEBOOK) return Facebook.resolve(net, link);
        // Short links are expanded first because the post id and slot come from the expanded link.
        if (link.shortUrl != null) link = net.expand(link.shortUrl);
        String id = link.id;
        try {
            URI api = URI.create("https://cdn.syndication.twimg.com/tweet-result?id=" + id + "&lang=en&token=" + token(id));
            JSONObject tweet = json(net.text(api));
            String type = tweet.optString("__typename");
            // An empty object or a tombstone or unavailable type means the post cannot be read,
            // which is an access problem rather than a transport error.
            if (tweet.length() == 0 || "TweetTombstone".equals(type) || "TweetUnavailable".equals(type)) {
                throw new Issue.Access("Gönderi herkese açık değil veya artık mevcut değil.");
            }
            // A response for a different id is treated as a transport error, so with
            // allowAlternate it falls through to the second provider.
            if (!id.equals(tweet.optString("id_str"))) throw new IOException("Post mismatch");
            List<Clip> clips = parse(tweet, false, id, link.slot);
            if (!clips.isEmpty()) return clips;
            // With no clips, the alternate is tried only if something hints a video may exist:
            // video or GIF details, a card, a quote, or any URL entity.
            if (allowAlternate && (hasVideoDetails(tweet) || tweet.has("card")
                    || tweet.has("quoted_tweet") || hasExternalVideo(tweet))) {
                // Fall through to the independent provider below.
            } else {
                throw new Issue("Bu gönderide kaydedilebilir bir video bulunamadı.");
            }
        } catch (Net.Status status) {
            // These statuses mean the post is gone or private, and the alternate is not tried for
            // them.
            if (status.code == 401 || status.code == 403 || status.code == 404
                    || status.code == 410 || status.code == 451) {
                throw new Issue.Access("Gönderi herkese açık değil veya artık mevcut değil.");
            }
            if (!allowAlternate) throw status;
        } catch (Issue e) {
            throw e;
        } catch (IOException e) {
            if (!allowAlternate) throw e;
        }
        // Honours cancellation before the second network request.
        net.progress.check();
        JSONObject body;
        try {
            body = json(net.text(URI.create("https://api.fxtwitter.com/status/" + id)));
        } catch (Net.Status status) {
            if (status.code == 401 || status.code == 403 || status.code == 404
                    || status.code == 410 || status.code == 451) {
                throw new Issue.Access("Gönderiye erişilemiyor.");
            }
            if (status.code == 429) {
                throw new Issue("X şu anda çok sayıda istek alıyor. Biraz sonra tekrar deneyebilirsin.");
            }
            throw status;
        }
        JSONObject tweet = body.optJSONObject("tweet");
        // The second provider's post must echo the requested id under `id`, not `id_str`.
        if (tweet == null || !id.equals(tweet.optString("id"))) throw new Issue("Gönderi bilgisi alınamadı.");
        List<Clip> clips = parse(tweet, true, id, link.slot);
        if (clips.isEmpty()) throw new Issue("Bu gönderide kaydedilebilir bir video bulunamadı.");
        return clips;
    }

    /**
     * Returns true when the object, or its nested download_config, marks the account protected or
     * switches downloading off. A permission key counts only when present and non-null; an
     * unrecognised value such as "yes" falls back to allowed, while "0" or "false" denies.
     */
    private static boolean denied(JSONObject object) {
        if (object == null) return false;
        JSONObject download = object.optJSONObject("download_config");
        if (download != null && denied(download)) return true;
        if (flag(object, "protected", false) || flag(object, "is_protected", false)) return true;
        for (String key : new String[]{"is_download_enabled", "is_downloadable", "allow_download",
                "download_enabled", "can_download"}) {
            if (object.has(key) && !object.isNull(key) && !flag(object, key, true)) return true;
        }
        return false;
    }

    /**
     * optString turns JSON booleans and numbers into text, so true and 1 match here; any other
     * text, such as "1.0", returns the fallback.
     */
    public static boolean flag(JSONObject object, String key, boolean fallback) {
        String value = object.optString(key, "");
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
        return fallback;
    }

    private static boolean hasVideoDetails(JSONObject tweet) {
        JSONArray details = tweet.optJSONArray("mediaDetails");
        if (details != null) {
            for (int index = 0; index < details.length(); index++) {
                JSONObject object = details.optJSONObject(index);
                if (object != null && ("video".equals(object.optString("type"))
                        || "animated_gif".equals(object.optString("type")))) return true;
            }
        }
        return false;
    }

    /**
     * True whenever the post has any URL entity at all, not only links to video.
     */
    private static boolean hasExternalVideo(JSONObject tweet) {
        JSONObject entities = tweet.optJSONObject("entities");
        JSONArray urls = entities == null ? null : entities.optJSONArray("urls");
        return urls != null && urls.length() > 0;
    }

    /**
     * Malformed JSON becomes an IOException, so the first provider's catch treats it like a
     * network failure and can move on to the alternate.
     */
    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Invalid post response", e);
        }
    }

    /**
     * slot 0 keeps every video; otherwise only the media at that 1-based position is kept. With
     * media [photo, video] and slot 2, only index 1 matches and becomes clip slot 2. full selects
     * the fxtwitter shape (media.all, seconds, size on the item) over the syndication shape
     * (mediaDetails, video_info, duration_millis, original_info).
     */
    public static List<Clip> parse(JSONObject tweet, boolean full, String post, int slot) throws Issue {
        if (denied(tweet) || denied(tweet.optJSONObject("user"))
                || denied(tweet.optJSONObject("author"))) {
            throw new Issue.Access("Bu gönderinin erişim veya indirme izni kapalı.");
        }
        List<Clip> clips = new ArrayList<>();
        JSONObject media = tweet.optJSONObject("media");
        JSONArray all = full ? (media == null ? null : media.optJSONArray("all"))
                : tweet.optJSONArray("mediaDetails");
        boolean videoSeen = false;
        if (all != null) for (int index = 0; index < all.length(); index++) {
            JSONObject object = all.optJSONObject(index);
            if (object == null) continue;
            String type = object.optString("type");
            if (!(type.equals("video") || type.equals("gif") || type.equals("animated_gif"))) continue;
            // Recorded before the slot filter, so the slot error below can tell a post with no
            // video at all from a slot that misses one.
            videoSeen = true;
            if (slot != 0 && slot != index + 1) continue;
            Clip clip = new Clip(post, index + 1);
            JSONObject additional = object.optJSONObject("additional_media_info");
            JSONObject availability = object.optJSONObject("ext_media_availability");
            if (denied(object) || denied(additional)
                    || (availability != null && !availability.optString("status", "Available")
                    .equalsIgnoreCase("Available"))) {
                clip.restriction = "Video için erişim veya indirme kapalı.";
            }
            JSONObject video = object.optJSONObject("video_info");
            if (denied(video)) clip.restriction = "Yayıncı video indirmeyi kapatmış.";
            // Seconds become milliseconds in full mode: 12.3456 s gives 12346 ms.
            clip.duration = full ? Math.round(object.optDouble("duration", 0) * 1000)
                    : (video == null ? 0 : video.optLong("duration_millis"));
            JSONArray variants = full ? object.optJSONArray("variants")
                    : (video == null ? null : video.optJSONArray("variants"));
            // In full mode formats is the second place variants are read from.
            if (full && (variants == null || variants.length() == 0)) {
                variants = object.optJSONArray("formats");
            }
            JSONObject original = object.optJSONObject("original_info");
            int width = full ? object.optInt("width") : (original == null ? 0 : original.optInt("width"));
            int height = full ? object.optInt("height") : (original == null ? 0 : original.optInt("height"));
            if (variants != null) for (int n = 0; n < variants.length(); n++) {
                JSONObject item = variants.optJSONObject(n);
                // Width and height go to a variant only when it is the only one, since with
                // several variants the media size cannot be tied to one of them.
                if (item != null) add(clip, item, variants.length() == 1 ? width : 0,
                        variants.length() == 1 ? height : 0);
            }
            // In full mode the media item itself may carry a playable url when no variant produced
            // one.
            if (full && clip.direct.isEmpty() && clip.masters.isEmpty()) add(clip, object, width, height);
            if (clip.restriction != null || !clip.direct.isEmpty() || !clip.masters.isEmpty()) clips.add(clip);
        }
        // Reached only when a slot was asked for and matched nothing, because it lies past the
        // list or points at a photo.
        if (clips.isEmpty() && videoSeen && slot != 0 && all != null && (slot > all.length()
                || (all.optJSONObject(slot - 1) != null && "photo".equals(all.optJSONObject(slot - 1).optString("type"))))) {
            throw new Issue("Bağlantının gösterdiği sırada bir video yok.");
        }
        // A post without media of its own may quote a post that has the video; parse that one instead.
        if (clips.isEmpty() && !videoSeen && (all == null || all.length() == 0)) {
            JSONObject quote = tweet.optJSONObject(full ? "quote" : "quoted_tweet");
            if (quote != null) {
                String quoted = quote.optString(full ? "id" : "id_str");
                // The quoted id must be 1 to 20 digits and differ from the current post, which
                // stops a post quoting itself from recursing forever; its clips carry the quoted
                // id.
                if (quoted.matches("[0-9]{1,20}") && !post.equals(quoted)) {
                    return parse(quote, full, quoted, slot);
                }
            }
        }
        return clips;
    }

    private static void add(Clip clip, JSONObject object, int width, int height) {
        try {
            URI uri = URI.create(object.optString("url"));
            // Only URLs that pass Net.secure and sit on video.twimg.com are kept; anything else is
            // silently skipped.
            if (!Net.secure(uri) || !"video.twimg.com".equalsIgnoreCase(uri.getHost())) return;
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            // Paths are matched in lower case, so .M3U8 and .MP4 count as well; other extensions
            // are ignored.
            if (path.endsWith(".m3u8")) clip.masters.add(uri);
            else if (path.endsWith(".mp4")) clip.direct.add(new Variant(uri, null, false, width, height,
                    object.optLong("bitrate", object.optLong("bit_rate")), object.optDouble("frame_rate", 0)));
        } catch (IllegalArgumentException ignored) {}
    }

    /** Syndication token: radix-36 rounding of id / 1e15 * pi, with zeros removed. */
    public static String token(String id) {
        // id must parse as a number; otherwise parseDouble throws NumberFormatException.
        double product = Double.parseDouble(id) / 1_000_000_000_000_000d * Math.PI;
        long whole = (long) product;
        double remainder = product - whole;
        // Half the gap to the next double; scaled by 36 at every digit, it marks where further
        // digits would only be rounding noise, and the loop stops there or at 32 digits.
        double epsilon = (Math.nextUp(product) - product) / 2.0;
        List<Integer> digits = new ArrayList<>();
        while (remainder > epsilon && digits.size() < 32) {
            double scaled = remainder * 36.0;
            epsilon *= 36.0;
            int digit = (int) scaled;
            digits.add(digit);
            remainder = scaled - digit;
            // Rounds up, with ties going up only after an odd digit, once the part left is within
            // the noise bound of 1.
            if ((remainder > 0.5 || remainder == 0.5 && (digit & 1) == 1) && 1.0 - remainder < epsilon) {
                int index = digits.size() - 1;
                while (index >= 0 && digits.get(index) == 35) digits.remove(index--);
                if (index < 0) whole++; else digits.set(index, digits.get(index) + 1);
                break;
            }
        }
        StringBuilder result = new StringBuilder(Long.toString(whole, 36));
        for (int digit : digits) result.append(Character.forDigit(digit, 36));
        // The fraction digits follow the whole part with no separator, and then every '0' is
        // removed from the text.
        return result.toString().replace("0", "");
    }
}
