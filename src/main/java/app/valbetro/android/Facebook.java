/*
 * Turns Facebook post, share, story and video URLs into canonical PostLinks, then resolves a link
 * by loading its public page and pulling video sources out of the JSON inside its scripts. parse
 * decides which page to load and which numeric video id is expected. resolve loads that page
 * through publicPage, rejects login or verification gates, and parses the final URL again to
 * confirm it is still the same video. parsePage then walks JSON objects through collect, formats,
 * progressive and dash, building Clips keyed by video id. A single simple clip may be enriched by
 * improveQuality, an empty result falls back once to the video.php alias page, and add removes
 * duplicate variants on every path.
 */
package app.valbetro.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Facebook {
  /**
   * STORY accepts either a pfbid token or a plain number, while ID is numeric only; ids of up to
   * 30 digits stay strings and are never parsed into a long.
   */
  private static final String STORY = "(?:pfbid[A-Za-z0-9]{6,150}|[0-9]{1,30})";
  private static final String ID = "[0-9]{1,30}";
  /**
   * Captures the numeric id from /reel/N, /videos/N, /page/videos/N and /page/videos/slug/N, each
   * with an optional trailing slash.
   */
  private static final Pattern VIDEO = Pattern.compile(
      "^/(?:reel/|(?:[^/]+/)?videos/(?:[^/]+/)?)([0-9]{1,30})/?$");
  /**
   * A share path has an optional p/, r/ or v/ segment and a 4 to 100 character token, so its video
   * id is unknown until the link is resolved.
   */
  private static final Pattern SHARED =
      Pattern.compile("^/share/(?:[prv]/)?[A-Za-z0-9]{4,100}/?$");
  private static final Pattern WALL_POST = Pattern.compile(
      "^/[A-Za-z0-9.]{1,100}/posts/(?:" + STORY + ")/?$");
  /**
   * Matches an og:type meta tag whose content is video or video.something, with the two attributes
   * in either order; resolve uses it as the last sign that a post page with no id still holds a
   * video.
   */
  private static final Pattern VIDEO_PAGE = Pattern.compile(
      "<meta\\s+(?:[^>]{0,250}\\s)?(?:property=['\"]og:type['\"]\\s+"
          + "content=['\"]video(?:[.][a-z]+)?['\"]|"
          + "content=['\"]video(?:[.][a-z]+)?['\"]\\s+"
          + "property=['\"]og:type['\"])",
      Pattern.CASE_INSENSITIVE);

  public Facebook() {
  }

  /**
   * Returns null for hosts not accepted by pageHost, for schemes other than http or https, for
   * URLs with user info, and for ports other than the default or 443. fb.watch codes, share links,
   * wall posts and story pages return a link with a null id, to be resolved from the page. Video
   * paths and watch queries return the numeric id. Every canonical URL is rebuilt on a fixed https
   * host, so the caller's host and any extra query parameters are dropped.
   */
  public static PostLink parse(URI postUrl) {
    if (postUrl == null
        || !pageHost(postUrl.getHost())
        || postUrl.getRawUserInfo() != null
        || postUrl.getPort() != -1 && postUrl.getPort() != 443
        || !("https".equalsIgnoreCase(postUrl.getScheme())
        || "http".equalsIgnoreCase(postUrl.getScheme()))) {
      return null;
    }
    String path = postUrl.getRawPath();
    String host = postUrl.getHost().toLowerCase(Locale.ROOT);
    if (path == null) {
      return null;
    }
    // The short code keeps its raw path and is moved to the bare fb.watch host.
    if ((host.equals("fb.watch") || host.equals("www.fb.watch"))
        && path.matches("/[A-Za-z0-9_-]{3,100}/?")) {
      return new PostLink(PostLink.Site.FACEBOOK, null, 0,
          URI.create("https://fb.watch" + path));
    }
    if (SHARED.matcher(path).matches()) {
      return new PostLink(
          PostLink.Site.FACEBOOK, null, 0,
          URI.create("https://www.facebook.com" + path));
    }
    if (WALL_POST.matcher(path).matches()) {
      return new PostLink(
          PostLink.Site.FACEBOOK, null, 0,
          URI.create("https://www.facebook.com" + path));
    }
    // These pages become links only when both story_fbid and a numeric id are present; both values
    // already passed their patterns, so they are put back into the query without re-encoding.
    if ("/story.php".equals(path) || "/permalink.php".equals(path)) {
      Map<String, String> query = query(postUrl);
      String story = query.get("story_fbid");
      String page = query.get("id");
      if (story != null && story.matches(STORY)
          && page != null && page.matches(ID)) {
        return new PostLink(
            PostLink.Site.FACEBOOK, null, 0,
            URI.create("https://www.facebook.com" + path
                + "?story_fbid=" + story + "&id=" + page));
      }
    }
    Matcher matcher = VIDEO.matcher(path);
    String id = null;
    if (matcher.matches()) {
      id = matcher.group(1);
    } else if (path.matches("/(?:watch(?:/live)?/?|video\\.php|video/video\\.php|video/embed)")) {
      Map<String, String> query = query(postUrl);
      id = query.get("v");
      if (id == null) {
        id = query.get("video_id");
      }
    }
    if (id == null || !id.matches(ID)) {
      return null;
    }
    URI page = URI.create("https://www.facebook.com"
        + (path.startsWith("/reel/") ? "/reel/" + id + "/" : "/watch/?v=" + id));
    return new PostLink(PostLink.Site.FACEBOOK, id, 0, page);
  }

  /**
   * Scans only script bodies that mention a source key or download flag, cuts out every
   * brace-delimited object that encloses such a key, and gives the ones that parse as JSON to
   * collect. Clips are keyed by id in insertion order, so one video seen in several objects merges
   * into one clip. With a postId, only that clip is returned. Otherwise a result is returned only
   * when exactly one clip remains, because a page with several videos cannot be tied to the post.
   */
  public static List<Resolver.Clip> parsePage(String html, String postId, int slot) throws Issue {
    LinkedHashMap<String, Resolver.Clip> clips = new LinkedHashMap<>();
    Matcher script = SCRIPT.matcher(html);
    while (script.find()) {
      String json = script.group(1);
      if (!SOURCE.matcher(json).find()) {
        continue;
      }
      // Track open braces outside quoted text; objects enclosing a source key are parsed.
      ArrayList<Integer> open = new ArrayList<>();
      // When a key is found, every brace still open is marked, so the outer objects are parsed as
      // well as the innermost one.
      HashSet<Integer> source = new HashSet<>();
      Matcher sourceMatcher = SOURCE.matcher(json);
      // quote holds the quote character that is currently open, or 0 outside strings; escaped
      // makes the character after a backslash count as text, so a quote after a backslash does not
      // end the string.
      char quote = 0;
      boolean escaped = false;
      for (int i = 0; i < json.length(); i++) {
        char c = json.charAt(i);
        if (quote != 0) {
          if (escaped) {
            escaped = false;
          } else if (c == '\\') {
            escaped = true;
          } else if (c == quote) {
            quote = 0;
          }
          continue;
        }
        // A key is tested only at a quote or a letter outside strings, so both quoted keys and
        // bare keys from JavaScript literals count, but text inside string values never does.
        if ((c == '"' || c == '\'' || Character.isLetter(c))
            && sourceMatcher.region(i, json.length()).lookingAt()) {
          source.addAll(open);
        }
        // Backticks open template strings, and braces inside them must be ignored as well.
        if (c == '"' || c == '\'' || c == '`') {
          quote = c;
        } else if (c == '{') {
          open.add(i);
        } else if (c == '}' && !open.isEmpty()) {
          int start = open.remove(open.size() - 1);
          // Removing the mark means each object is parsed once; a marked inner object is also seen
          // again inside its parent, and collect merges the two by id.
          if (source.remove(start)) {
            try {
              collect(new JSONObject(json.substring(start, i + 1)), false, clips, 0);
            } catch (JSONException ignored) {
              // Skip text that is not a valid JSON object.
            }
          }
        }
      }
    }
    // Clips with no sources and no restriction are dropped; a restricted clip is kept so the
    // caller can report why it cannot be saved.
    clips.values().removeIf(Facebook::isEmptyClip);
    for (Resolver.Clip clip : clips.values()) {
      clip.direct.sort(Variant.BEST);
    }
    if (postId != null) {
      Resolver.Clip exact = clips.get(postId);
      if (exact == null) {
        return Collections.emptyList();
      }
      // At most one clip matches a post id, so a requested slot above 1 is an error; a missing
      // clip has already returned an empty list before this check.
      if (slot > 1) {
        throw new Issue("Bu Facebook bağlantısında seçilen sırada bir video yok.");
      }
      return Collections.singletonList(exact);
    }
    // Without a post id the single clip is likewise the only one, so a slot above 1 is refused.
    if (slot > 1 && clips.size() == 1) {
      throw new Issue("Bu Facebook bağlantısında seçilen sırada bir video yok.");
    }
    return clips.size() == 1 ? new ArrayList<>(clips.values()) : Collections.emptyList();
  }

  static boolean isEmptyClip(Resolver.Clip clip) {
    return clip.restriction == null && clip.direct.isEmpty() && clip.masters.isEmpty();
  }

  /**
   * Follows the order parse, load, gate check, id check, extraction, optional quality merge, and
   * one alias retry; every way of failing ends in an Issue or an Issue.Access with a user-facing
   * message.
   */
  public static List<Resolver.Clip> resolve(Net net, PostLink link) throws IOException {
    Net.Page page = publicPage(net, link.page);
    if (hardGate(page.url(), page.body())) {
      throw new Issue.Access("Facebook bu video için giriş veya erişim doğrulaması istiyor.");
    }
    PostLink current = parse(page.url());
    // After redirects, the final URL must still parse as a Facebook link, and when both ids are
    // known they must agree, so a share that opens a different video is rejected.
    if (current == null || link.id != null && current.id != null && !link.id.equals(current.id)) {
      throw new Issue.Access("Facebook bağlantısı paylaşılan videoya açılmadı.");
    }
    String expected = link.id != null ? link.id : current.id;
    // Neither URL gave an id, so the id declared in the page HTML is tried. Post-type pages with
    // no declared id and no og:type video tag are reported as having no video instead of being
    // guessed from the scripts.
    if (expected == null) {
      PostLink html = PostLink.declared(page.body(), PostLink.Site.FACEBOOK);
      expected = html != null ? html.id : null;
      // current is non-null here because the check above would already have thrown.
      String path = current.page.getPath();
      boolean post = path.contains("/posts/") || path.startsWith("/share/p/")
          || path.endsWith(".php");
      if (post && expected == null && !VIDEO_PAGE.matcher(page.body()).find()) {
        throw new Issue("Facebook bu gönderiye bağlı bir video göstermedi.");
      }
    }
    List<Resolver.Clip> clips = parsePage(page.body(), expected, link.slot);
    if (!clips.isEmpty()) {
      Resolver.Clip clip = clips.get(0);
      // Only one unrestricted clip with a single progressive URL and no manifests is worth a
      // second request for more qualities.
      if (clips.size() == 1 && clip.restriction == null
          && clip.direct.size() == 1 && clip.masters.isEmpty()) {
        improveQuality(net, page.url(), clip, link.slot);
      }
      return clips;
    }
    // The alias is tried only when an id is known and the alias differs from the page just loaded,
    // so the same page is never fetched twice.
    if (expected != null) {
      URI alias = URI.create("https://www.facebook.com/video.php?v=" + expected);
      if (!alias.equals(page.url())) {
        page = publicPage(net, alias);
        if (hardGate(page.url(), page.body())) {
          throw new Issue.Access("Facebook bu video için giriş veya erişim doğrulaması istiyor.");
        }
        current = parse(page.url());
        if (current == null || !expected.equals(current.id)) {
          throw new Issue.Access("Facebook istenen videoyu açmadı.");
        }
        clips = parsePage(page.body(), expected, link.slot);
        if (!clips.isEmpty()) {
          return clips;
        }
      }
    }
    throw new Issue("Facebook bu bağlantıda herkese açık, kaydedilebilir video sunmadı. "
        + "Video silinmiş veya giriş gerektiriyor olabilir.");
  }

  /**
   * Loads the video.php page for the clip through net.qualityPage and merges its restriction, the
   * longer duration, its direct variants (deduplicated by add) and its manifests into the clip in
   * place. Gates, mismatched ids and 401, 403 or 451 statuses abort with Issue.Access, while other
   * I/O failures leave the clip unchanged. progress.check runs before and after the request and at
   * the end, so cancellation is still honoured.
   */
  private static void improveQuality(
      Net net, URI loadedUrl, Resolver.Clip clip, int slot) throws IOException {
    URI matchUrl = URI.create("https://www.facebook.com/video.php?v=" + clip.post);
    // If this exact page was already loaded, its sources are already in the clip.
    if (matchUrl.equals(loadedUrl)) {
      return;
    }
    net.progress.check();
    try {
      Net.Page summary = net.qualityPage(matchUrl);
      net.progress.check();
      if (hardGate(summary.url(), summary.body())) {
        throw new Issue.Access("Facebook bu video için giriş veya erişim doğrulaması istiyor.");
      }
      PostLink current = parse(summary.url());
      if (current == null || !clip.post.equals(current.id)) {
        throw new Issue.Access("Facebook istenen videoyu açmadı.");
      }
      for (Resolver.Clip summaryClip : parsePage(summary.body(), clip.post, slot)) {
        if (!clip.post.equals(summaryClip.post)) {
          continue;
        }
        if (summaryClip.restriction != null) {
          clip.restriction = summaryClip.restriction;
        }
        clip.duration = Math.max(clip.duration, summaryClip.duration);
        for (Variant variant : summaryClip.direct) {
          add(clip, variant);
        }
        clip.masters.addAll(summaryClip.masters);
      }
      clip.direct.sort(Variant.BEST);
    } catch (Issue.Stop | Issue.Access e) {
      throw e;
    } catch (Net.Status e) {
      if (e.code == 401 || e.code == 403 || e.code == 451) {
        throw new Issue.Access("Facebook bu videoya herkese açık erişim vermedi.");
      }
      // A richer summary is only an optional quality improvement.
    } catch (IOException ignored) {
      // Keep the already validated playback source.
    }
    net.progress.check();
  }

  /**
   * Maps HTTP statuses to user messages: 401, 403, 404, 410 and 451 all count as no public access,
   * 429 is a rate limit, and any other status is rethrown unchanged.
   */
  private static Net.Page publicPage(Net net, URI url) throws IOException {
    try {
      return net.page(url);
    } catch (Net.Status e) {
      if (e.code == 401 || e.code == 403 || e.code == 404
          || e.code == 410 || e.code == 451) {
        throw new Issue.Access("Facebook bu videoya herkese açık erişim vermedi.");
      }
      if (e.code == 429) {
        throw new Issue("Facebook geçici olarak çok fazla istek aldı. "
            + "Biraz sonra tekrar deneyebilirsin.");
      }
      throw e;
    }
  }

  /**
   * Walks the JSON tree, passing denied down from ancestors, so a download flag on a wrapper marks
   * every video nested inside it. An object becomes a clip only when its id is numeric and it
   * either has sources or is denied. After registering a clip, the walk still descends, so nested
   * videos with other ids are found too. Depth is capped at 70 to bound recursion.
   */
  private static void collect(
      Object value, boolean inheritedDenied, Map<String, Resolver.Clip> clips, int depth) {
    if (depth > 70) {
      return;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        collect(array.opt(i), inheritedDenied, clips, depth + 1);
      }
      return;
    }
    if (!(value instanceof JSONObject)) {
      return;
    }
    JSONObject object = (JSONObject) value;
    boolean denied = inheritedDenied | denied(object);
    // The nested defaults prefer video_id, then videoId, then id; for example,
    // {"id":"55","videoId":"77"} gives 77, and an object with none of the three gives an empty
    // string that fails ID.
    String id = object.optString("video_id", object.optString("videoId", object.optString("id")));
    if (id.matches(ID) && (hasSources(object, 0) || denied)) {
      Resolver.Clip clip = clips.get(id);
      if (clip == null) {
        clip = new Resolver.Clip(id, 1);
        clips.put(id, clip);
      }
      if (denied) {
        clip.restriction = "Yayıncı indirmeyi kapatmış veya video erişimi kısıtlı.";
      }
      // Duration is in milliseconds, from playable_duration_in_ms or else the rounded
      // length_in_second times 1000, so 12.5 seconds becomes 12500; Math.max keeps the longest
      // value seen.
      clip.duration = Math.max(
          clip.duration,
          object.optLong("playable_duration_in_ms",
              Math.round(object.optDouble("length_in_second", 0) * 1000)));
      formats(object, clip, 0);
    }

    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      collect(object.opt(keys.next()), denied, clips, depth + 1);
    }
  }

  /**
   * A cheap pre-check used by collect: it is true for a non-empty string under a source key, for a
   * video_versions entry with an accepted media URL, or for such sources inside a delivery
   * container. Each object or array level adds one to depth, and the search stops above 5.
   */
  private static boolean hasSources(JSONObject object, int depth) {
    if (depth > 5) {
      return false;
    }
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = object.opt(key);
      // video_versions is listed in SOURCE_KEYS, but its value is an array, so it fails this
      // string test and is handled by the branch below.
      if (key.matches(SOURCE_KEYS) && value instanceof String && !((String) value).isEmpty()) {
        return true;
      }
      if ("video_versions".equals(key) && value instanceof JSONArray) {
        JSONArray versions = (JSONArray) value;
        for (int i = 0; i < versions.length(); i++) {
          JSONObject version = versions.optJSONObject(i);
          if (version != null && media(version.optString("url")) != null) {
            return true;
          }
        }
      }
      if ((key.startsWith("videoDelivery") || "dash_manifests".equals(key)
          || "progressive_urls".equals(key) || "hls_playlist_urls".equals(key))
          && hasSourceValue(value, depth + 1)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasSourceValue(Object value, int depth) {
    if (value instanceof JSONObject) {
      return hasSources((JSONObject) value, depth);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        if (hasSourceValue(array.opt(i), depth + 1)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Collects variants from one object: the DIRECT keys, video_versions entries, an HLS master
   * playlist, and DASH manifests under four key spellings. It then recurses only into delivery
   * containers, not arbitrary children, up to depth 8. A denied object or version sets the
   * restriction, but its sources are still collected.
   */
  private static void formats(Object value, Resolver.Clip clip, int depth) {
    if (depth > 8) {
      return;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        formats(array.opt(i), clip, depth + 1);
      }
      return;
    }
    if (!(value instanceof JSONObject)) {
      return;
    }
    JSONObject object = (JSONObject) value;
    if (denied(object)) {
      clip.restriction = "Yayıncı indirmeyi kapatmış veya video erişimi kısıtlı.";
    }
    for (String key : DIRECT) {
      progressive(clip, object, key);
    }
    JSONArray versions = object.optJSONArray("video_versions");
    if (versions != null) {
      for (int i = 0; i < versions.length(); i++) {
        JSONObject version = versions.optJSONObject(i);
        if (version != null) {
          if (denied(version)) {
            clip.restriction = "Yayıncı indirmeyi kapatmış veya video erişimi kısıtlı.";
          }
          progressive(clip, version, "url");
        }
      }
    }
    URI hls = media(object.optString("hls_playlist_url"));
    if (hls != null) {
      clip.masters.add(hls);
    }
    for (String key : new String[] {"dash_manifest", "video_dash_manifest",
        "dash_manifest_xml_string", "manifest_xml"}) {
      String manifest = object.optString(key, "");
      if (!manifest.isEmpty()) {
        dash(manifest, clip);
      }
    }
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (key.startsWith("videoDelivery")
          || "dash_manifests".equals(key)
          || "progressive_urls".equals(key)
          || "hls_playlist_urls".equals(key)) {
        formats(object.opt(key), clip, depth + 1);
      }
    }
  }

  /**
   * Accepts only media-host URLs whose path ends in .mp4. Resolution comes from the tag query
   * parameter; when that gives 0, each efg parameter is decoded with decodeBase64, parsed as JSON,
   * and its vencode_tag is read. Bitrate comes from the object and falls back to the bitrate query
   * parameter. Width, height and frame rate come from the object and are 0 when absent.
   */
  private static void progressive(
      Resolver.Clip clip, JSONObject object, String key) {
    URI uri = media(object.optString(key));
    if (uri == null || !uri.getPath().toLowerCase(Locale.ROOT).endsWith(".mp4")) {
      return;
    }
    Map<String, String> query = query(uri);
    int resolution = resolution(query.get("tag"));
    String rawQuery = uri.getRawQuery();
    if (resolution == 0 && rawQuery != null) {
      for (String part : rawQuery.split("&")) {
        // The length cap bounds the work before decoding; decodeBase64 applies its own 8192 limit
        // to the decoded text.
        if (!part.startsWith("efg=") || part.length() > 8196) {
          continue;
        }
        try {
          // Turning + into %2B first stops URLDecoder from changing it to a space, so base64 plus
          // signs survive.
          String encoded = URLDecoder.decode(part.substring(4).replace("+", "%2B"), "UTF-8");
          resolution = resolution(
              new JSONObject(decodeBase64(encoded)).optString("vencode_tag"));
        } catch (Exception ignored) {
          // The encoded metadata is only used to identify the quality.
        }
      }
    }
    // A missing or non-positive bitrate in the JSON falls back to the value in the URL, and number
    // clamps it to 0 or more.
    long bitrate = object.optLong("bitrate");
    if (bitrate <= 0) {
      bitrate = number(query.get("bitrate"));
    }
    add(clip, new Variant(uri, null, false, object.optInt("width"), object.optInt("height"),
        bitrate, object.optDouble("frame_rate", 0), resolution));
  }

  /**
   * True when any permission flag is present, non-null and false, when any blocking flag is true,
   * or when a nested download_config is denied under the same rules.
   */
  private static boolean denied(JSONObject object) {
    for (String key : new String[] {"is_download_enabled", "is_downloadable",
        "allow_download", "download_enabled", "can_download", "can_viewer_download",
        "is_viewer_allowed_to_download", "allow_video_download"}) {
      if (object.has(key) && !object.isNull(key)
          && !Resolver.flag(object, key, true)) {
        return true;
      }
    }
    for (String key : new String[] {"is_private", "is_drm_protected", "is_live_stream",
        "is_live", "requires_login", "download_disabled"}) {
      if (Resolver.flag(object, key, false)) {
        return true;
      }
    }
    JSONObject config = object.optJSONObject("download_config");
    return config != null && denied(config);
  }

  /**
   * Treats two variants with the same URL and the same audio URL as one. The existing entry is
   * replaced only when the new one adds missing width and height or a missing advertised
   * resolution; for example, a 0x0 entry is replaced by a 1280x720 one, and otherwise the first
   * entry is kept.
   */
  private static void add(Resolver.Clip clip, Variant variant) {
    for (int i = 0; i < clip.direct.size(); i++) {
      Variant current = clip.direct.get(i);
      if (!current.url.equals(variant.url)
          || !Objects.equals(current.audio, variant.audio)) {
        continue;
      }
      boolean missingMeasurement = (current.width == 0 || current.height == 0)
          && variant.width > 0 && variant.height > 0;
      if (missingMeasurement || current.advertisedResolution == 0 && variant.advertisedResolution > 0) {
        clip.direct.set(i, variant);
      }
      return;
    }
    clip.direct.add(variant);
  }

  /**
   * Reads a static, unprotected DASH manifest, decoding it first when it is percent-encoded. Text
   * that is not XML, is over 1 MiB, or contains a DOCTYPE or ENTITY is skipped, and entity
   * expansion is also turned off. Any ContentProtection sets a restriction, and a dynamic manifest
   * is skipped. Only representations with exactly one BaseURL and no segment template or list are
   * used, and the highest-bandwidth mp4a audio is paired with every AVC video.
   */
  private static void dash(String manifest, Resolver.Clip clip) {
    try {
      String xml = manifest.startsWith("%") ? URLDecoder.decode(manifest, "UTF-8") : manifest;
      xml = xml.trim();
      if (!xml.startsWith("<")
          || xml.length() > 1_048_576
          || xml.contains("<!DOCTYPE")
          || xml.contains("<!ENTITY")) {
        return;
      }

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setExpandEntityReferences(false);
      Document document = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml)));
      if (document.getElementsByTagNameNS("*", "ContentProtection").getLength() > 0) {
        clip.restriction = "Facebook bu videoyu korumalı olarak sunuyor.";
        return;
      }
      if ("dynamic".equals(document.getDocumentElement().getAttribute("type"))) {
        return;
      }

      NodeList representations = document.getElementsByTagName("Representation");
      ArrayList<Variant> videos = new ArrayList<>();
      URI audio = null;
      long audioBitrate = -1;
      for (int i = 0; i < representations.getLength(); i++) {
        Element representation = (Element) representations.item(i);
        // mimeType and codecs fall back to the parent adaptation set when the representation does
        // not declare them.
        Element adaptation = (Element) representation.getParentNode();
        if (representation.getElementsByTagName("SegmentTemplate").getLength() > 0
            || adaptation.getElementsByTagName("SegmentTemplate").getLength() > 0
            || representation.getElementsByTagName("SegmentList").getLength() > 0) {
          continue;
        }
        NodeList baseUrls = representation.getElementsByTagName("BaseURL");
        if (baseUrls.getLength() != 1) {
          continue;
        }
        URI media = media(baseUrls.item(0).getTextContent().trim());
        if (media == null) {
          continue;
        }
        String mime = representation.getAttribute("mimeType");
        if (mime.isEmpty()) {
          mime = adaptation.getAttribute("mimeType");
        }
        String codecs = representation.getAttribute("codecs");
        if (codecs.isEmpty()) {
          codecs = adaptation.getAttribute("codecs");
        }
        long bitrate = number(representation.getAttribute("bandwidth"));
        // Starting audioBitrate at -1 with a strict comparison accepts the first audio track even
        // at bandwidth 0, and on ties keeps the earliest.
        if ("audio/mp4".equals(mime)
            && (codecs.isEmpty() || codecs.startsWith("mp4a"))
            && bitrate > audioBitrate) {
          audio = media;
          audioBitrate = bitrate;
        }
        if ("video/mp4".equals(mime) && (codecs.isEmpty()
            || codecs.startsWith("avc1") || codecs.startsWith("avc3"))) {
          videos.add(new Variant(media, null, false,
              (int) number(representation.getAttribute("width")),
              (int) number(representation.getAttribute("height")),
              bitrate, fps(representation.getAttribute("frameRate"))));
        }
      }
      // Without an audio track, the video-only representations are not added at all.
      if (audio == null) {
        return;
      }
      for (Variant video : videos) {
        add(clip, new Variant(video.url, audio, false, video.width, video.height,
            video.bitrate, video.fps));
      }
    } catch (Exception ignored) {
      // Manifests that cannot be read are skipped.
    }
  }

  /**
   * Returns the URI only when Net.secure accepts it and its host passes mediaHost; a malformed
   * string gives null.
   */
  private static URI media(String raw) {
    try {
      URI uri = URI.create(raw);
      return Net.secure(uri) && mediaHost(uri.getHost()) ? uri : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public static boolean mediaHost(String host) {
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    // The leading dot means only subdomains match, not a host that merely ends in the same
    // letters.
    return host.endsWith(".fbcdn.net") || host.endsWith(".fbsbx.com");
  }

  public static boolean pageHost(String host) {
    return host != null && host.toLowerCase(Locale.ROOT).matches(
        "(?:(?:www|m|mobile|web|mbasic)\\.)?facebook\\.com|(?:www\\.)?fb\\.watch|(?:www\\.)?fb\\.com");
  }

  /**
   * True when the page left the accepted hosts, landed on a login, checkpoint or consent path, or
   * contains a login form or verification marker, all of which mean no public video is available.
   */
  private static boolean hardGate(URI url, String page) {
    String path = url.getPath() == null ? "" : url.getPath().toLowerCase(Locale.ROOT);
    return !pageHost(url.getHost())
        || path.matches("/(?:login|checkpoint|login\\.php|checkpoint/.*|privacy/consent)(?:/.*)?")
        || page.contains("id=\"login_form\"") || page.contains("id='login_form'")
        || page.contains("/__rd_verify") || page.contains("You must log in to continue");
  }

  /**
   * Accepts both the standard and the URL-safe alphabet and allows padding only at the end, since
   * a length that leaves remainder 1 when divided by 4 cannot be valid. Each character adds 6
   * bits, and a byte is written whenever 8 are pending; two characters give 12 bits, so one byte
   * is written and 4 leftover bits are discarded. Bits shifted out of the top of the int are never
   * needed, because at most 13 pending bits are ever read.
   */
  private static String decodeBase64(String input) throws IOException {
    if (input.length() > 8192 || input.length() % 4 == 1) {
      throw new IOException("Invalid metadata");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    boolean padded = false;
    for (int i = 0; i < input.length(); i++) {
      char value = input.charAt(i);
      if (value == '=') {
        padded = true;
        continue;
      }
      if (padded) {
        throw new IOException("Invalid metadata padding");
      }
      int bits6;
      if (value >= 'A' && value <= 'Z') {
        bits6 = value - 'A';
      } else if (value >= 'a' && value <= 'z') {
        bits6 = value - 'a' + 26;
      } else if (value >= '0' && value <= '9') {
        bits6 = value - '0' + 52;
      } else if (value == '+' || value == '-') {
        bits6 = 62;
      } else if (value == '/' || value == '_') {
        bits6 = 63;
      } else {
        bits6 = -1;
      }
      if (bits6 < 0) {
        throw new IOException("Invalid metadata alphabet");
      }
      buffer = buffer << 6 | bits6;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        output.write((buffer >> bits) & 0xff);
      }
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * A regex alternation used for whole-key matches in hasSources and inside the SOURCE pattern.
   */
  private static final String SOURCE_KEYS = "playable_url|playable_url_quality_hd"
      + "|browser_native_hd_url|browser_native_sd_url|hd_src|sd_src|progressive_url"
      + "|dash_manifest|video_dash_manifest|manifest_xml"
      + "|dash_manifest_xml_string|hls_playlist_url|video_versions";
  /**
   * Keys read as progressive MP4 URLs; the final order of variants comes from the Variant.BEST
   * sort, not from this list.
   */
  private static final String[] DIRECT = {
      "playable_url_quality_hd", "browser_native_hd_url", "hd_src",
      "playable_url", "browser_native_sd_url", "sd_src", "progressive_url"
  };
  /**
   * The lazy, DOTALL match captures each script body up to its own closing tag; a script with no
   * closing tag is never matched.
   */
  private static final Pattern SCRIPT = Pattern.compile(
      "<script\\b[^>]*>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Matches a source key or download flag, quoted or bare, followed by a colon; the flags are
   * included so restricted videos with no sources are still parsed.
   */
  private static final Pattern SOURCE = Pattern.compile(
      "[\"']?(?:" + SOURCE_KEYS + "|is_download_enabled|is_downloadable|allow_download"
          + "|download_enabled|can_download|can_viewer_download"
          + "|is_viewer_allowed_to_download|allow_video_download|is_private|is_drm_protected"
          + "|is_live_stream|is_live|requires_login|download_disabled)[\"']?\\s*:");

  /**
   * Builds a map of decoded query parameters in which later duplicates overwrite earlier ones, a
   * parameter with no value maps to an empty string, and pairs that cannot be decoded are skipped.
   */
  private static Map<String, String> query(URI uri) {
    Map<String, String> values = new HashMap<>();
    String source = uri.getRawQuery();
    if (source == null) {
      return values;
    }
    for (String pair : source.split("&")) {
      String[] parts = pair.split("=", 2);
      try {
        values.put(URLDecoder.decode(parts[0], "UTF-8"),
            parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
      } catch (Exception ignored) {
        // Parameters that cannot be decoded are skipped.
      }
    }
    return values;
  }

  /**
   * Negative values are clamped to 0, and null or non-numeric text also gives 0.
   */
  private static long number(String value) {
    try {
      return Math.max(0, Long.parseLong(value));
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Handles both fractional and plain rates: 30000/1001 gives about 29.97 and 25 gives 25, while
   * 1/0 gives infinity, 0/0 gives NaN, and both of those, like a missing attribute, become 0.
   */
  private static double fps(String value) {
    try {
      String[] parts = value.split("/");
      double result = Double.parseDouble(parts[0])
          / (parts.length == 2 ? Double.parseDouble(parts[1]) : 1);
      return Double.isInfinite(result) || Double.isNaN(result) ? 0 : result;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Finds a delimited height such as dash_720p_h264, which gives 720; the second pattern reads a
   * dot-separated form such as C3.480, which gives 480.
   */
  private static final Pattern ENCODING_RESOLUTION =
      Pattern.compile("(?:^|[._-])([0-9]{2,4})p(?:$|[._-])");
  private static final Pattern FACEBOOK_ENCODING_RESOLUTION =
      Pattern.compile("(?:^|\\.)C[0-9]+\\.([0-9]{2,4})(?:\\.|$)");

  /**
   * The p-suffixed form is tried first, and any value outside 100 to 8192 counts as unknown, so
   * 50p gives 0.
   */
  private static int resolution(String value) {
    if (value == null || value.length() > 1024) {
      return 0;
    }
    Matcher matcher = ENCODING_RESOLUTION.matcher(value);
    if (!matcher.find()) {
      matcher = FACEBOOK_ENCODING_RESOLUTION.matcher(value);
      if (!matcher.find()) {
        return 0;
      }
    }
    int result = Integer.parseInt(matcher.group(1));
    return result >= 100 && result <= 8192 ? result : 0;
  }
}
