/*
 * Downloads pages and video files over HTTPS for the supported sites, following each redirect by
 * hand so that every hop can be checked against the host rules before it is fetched. The public
 * methods call `request`, which loops through redirects and builds each connection with `open`.
 * `open` sets site-specific headers and TikTok cookies from the shared `tikTokCookies` store,
 * which `request` fills from earlier responses. Failures become `Issue` (never retried) or
 * `Status` (retried for some codes), and `pause` waits between attempts while still checking
 * `progress`. The `site` field must be set before a Facebook download so that Facebook media hosts
 * get Facebook headers.
 */
package app.valbetro.android;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

class Net {
  private static final int BUFFER = 64 * 1024;
  private static final int TEXT_LIMIT = 10 * 1024 * 1024;
  /**
   * Parses a `Content-Range` response header as start, end and total. For example, "bytes
   * 1000-1499/5000" gives groups 1000, 1499 and 5000.
   */
  private static final Pattern RANGE =
      Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);

  final Progress progress;
  /**
   * Holds cookies from TikTok page and media responses so that later TikTok requests in the same
   * `Net` can send them back.
   */
  private final CookieManager tikTokCookies =
      new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  PostLink.Site site;

  public Net(Progress progress) {
    this.progress = progress;
  }

  /**
   * Needs `need` bytes plus a 2 MiB margin, so a 10 MiB download requires 12 MiB usable. A `need`
   * of zero or less skips the check, which is used when the size is unknown.
   */
  private static void space(File directory, long need) throws Issue.Storage {
    var reserve = 2L * 1024 * 1024;
    if (need > 0 && directory.getUsableSpace() < need + reserve) {
      throw new Issue.Storage("Telefonda bu video için yeterli boş alan yok.");
    }
  }

  /**
   * Resolves a relative or absolute media reference against `base`. The result is accepted only if
   * both addresses are media URLs of the same CDN family. A malformed reference makes `resolve`
   * throw, and that ends in the same `Issue`.
   */
  public static URI child(URI base, String value) throws Issue {
    try {
      var media = base.resolve(value);
      if (media(media) && media(base) && sameCdn(base, media)) return media;
    } catch (IllegalArgumentException ignored) {
    }
    throw new Issue("Geçerli bir video adresi bulunamadı.");
  }

  /**
   * Makes at most two attempts. The first failure, if retryable, pauses 450 ms, and the second
   * failure is always rethrown.
   */
  public PostLink expand(String address) throws IOException {
    for (var tries = 0; ; tries++)
      try {
        return followShortLink(address);
      } catch (IOException failure) {
        if (tries < 1 && retryable(failure)) pause(++tries);
        else throw failure;
      }
  }

  /**
   * Follows short links for up to five hops without automatic redirects and stops as soon as
   * `PostLink.parse` yields an X post with an id. Each `Location` is resolved against the current
   * address. A non-3xx reply, a missing `Location` or a link without a short form ends in an
   * `Issue`.
   */
  private PostLink followShortLink(String address) throws IOException {
    var current = URI.create(address);
    for (var hop = 0; hop < 5; hop++) {
      var link = PostLink.parse(current);
      if (link != null && link.site == PostLink.Site.X && link.id != null) return link;
      if (link == null || link.shortUrl == null) break;
      var page = open(URI.create(link.shortUrl), null, null);
      try {
        var code = page.getResponseCode();
        if (code >= 400) throw new Status(code);
        var target = page.getHeaderField("Location");
        if (code < 300 || code >= 400 || target == null) break;
        current = current.resolve(target);
      } finally {
        page.disconnect();
      }
    }
    throw new Issue("Kısa bağlantı bir X gönderisine açılmadı.");
  }

  public Page page(URI address) throws IOException {
    return readPage(address, false);
  }

  public Page qualityPage(URI address) throws IOException {
    return readPage(address, true);
  }

  /**
   * A quick read gets the shorter timeouts from `request` and is never retried. Otherwise the page
   * gets a second attempt after a 450 ms pause when the failure is retryable.
   */
  private Page readPage(URI address, boolean quick) throws IOException {
    for (var tries = 0; ; tries++)
      try {
        var request = request(address, null, null, quick);
        try (var in = request.getInputStream();
            var buffer = new ByteArrayOutputStream()) {
          var data = new byte[8192];
          int count;
          while ((count = in.read(data)) != -1) {
            progress.check();
            // Stops before the buffered body would exceed 10 MiB. The check counts the bytes
            // already held plus the incoming chunk.
            if (buffer.size() + count > TEXT_LIMIT)
              throw new Issue("Gönderi bilgisi işlenemeyecek kadar büyük.");
            buffer.write(data, 0, count);
          }
          // `request` follows redirects itself, so the connection URL is the final hop, not the
          // address that was asked for.
          return new Page(
              URI.create(request.getURL().toExternalForm()), buffer.toString("UTF-8"));
        } finally {
          request.disconnect();
        }
      } catch (IOException failure) {
        if (quick || tries >= 1 || !retryable(failure)) throw failure;
        pause(++tries);
      }
  }

  public String text(URI address) throws IOException {
    return page(address).body();
  }

  /**
   * Writes `count` bytes starting at `point` into `target` at its current position. A negative
   * `count` fetches the whole body without a `Range` header. For example, point 1000 and count 500
   * send "bytes=1000-1499", and the reply must be a 206 whose range starts at 1000 and ends at
   * 1499.
   */
  public void piece(URI address, RandomAccessFile target, long point, long count)
      throws IOException {
    // Any failure truncates and seeks the file back to this position, so a retry never leaves half
    // a segment behind.
    var keep = target.getFilePointer();
    for (var tries = 0; ; )
      try {
        progress.check();
        var request =
            request(
                address,
                count < 0 ? null : "bytes=" + point + "-" + (point + count - 1),
                null);
        try (var incoming = request.getInputStream()) {
          if (count >= 0) {
            var range = RANGE.matcher(String.valueOf(request.getHeaderField("Content-Range")));
            if (request.getResponseCode() != 206
                || !range.matches()
                || Long.parseLong(range.group(1)) != point
                || Long.parseLong(range.group(2)) != point + count - 1)
              throw new IOException("Invalid segment range");
          }

          // Without a range, the `Content-Length` header is the expected size, or -1 when it is
          // missing. In that case only an empty body counts as incomplete.
          var expected = count >= 0 ? count : lengthOf(request);
          var buffer = new byte[BUFFER];
          var got = 0L;
          int read;
          while ((read = incoming.read(buffer)) != -1) {
            progress.check();
            target.write(buffer, 0, read);
            got += read;
          }
          if (got == 0 || expected >= 0 && got != expected)
            throw new EOFException("Incomplete segment");
          return;
        } finally {
          request.disconnect();
        }
      } catch (IOException failure) {
        target.setLength(keep);
        target.seek(keep);
        // Makes up to three attempts, pausing 450 ms and then 900 ms between them.
        if (tries >= 2 || !retryable(failure)) throw failure;
        pause(++tries);
      }
  }

  /**
   * Resumes an earlier partial file only when a non-empty validator was saved beside it. The
   * validator is sent as `If-Range`, so a changed file comes back as a full 200 body and is
   * rewritten from the start. Makes up to three attempts, with extra restarts after a 416.
   */
  public void file(URI address, File target, String label) throws IOException {
    if (!media(address)) throw new Issue("Video adresi geçersiz.");

    var validatorFile = new File(target.getPath() + ".etag");
    for (var tries = 0; ; tries++) {
      progress.check();
      var kept = target.length();
      String etag = null;
      if (kept > 0 && validatorFile.isFile()) {
        try (var input = new BufferedReader(new InputStreamReader(new FileInputStream(validatorFile), StandardCharsets.UTF_8))) {
          etag = input.readLine();
        }
      }
      if (etag == null || etag.isEmpty()) kept = 0;
      try {
        var range = kept > 0 ? "bytes=" + kept + "-" : null;
        var request = request(address, range, kept > 0 ? etag : null);
        try {
          var got = lengthOf(request);
          var code = request.getResponseCode();
          if (code == 206) {
            var matched = RANGE.matcher(String.valueOf(request.getHeaderField("Content-Range")));
            // A 206 is accepted only if it starts at the kept length and runs to the last byte of
            // the resource. The expected size then becomes the full total, not the remaining
            // length.
            if (!matched.matches()
                || Long.parseLong(matched.group(1)) != kept
                || Long.parseLong(matched.group(2)) + 1 != Long.parseLong(matched.group(3)))
              throw new IOException("Incomplete range");
            got = Long.parseLong(matched.group(3));
          } else {
            // Any non-206 success carries the whole file, so the kept bytes are discarded and the
            // file is opened for overwrite.
            kept = 0;
          }
          var validator = request.getHeaderField("ETag");
          // Weak ETags are not usable for `If-Range`, so `Last-Modified` is stored instead. When
          // neither header is present, the validator file is left empty and the next attempt
          // starts over.
          if (validator == null || validator.startsWith("W/"))
            validator = request.getHeaderField("Last-Modified");
          try (var output = new FileOutputStream(target, kept > 0);
              var incoming = request.getInputStream()) {
            try (var validatorOutput = new FileOutputStream(validatorFile)) {
              if (validator != null) validatorOutput.write(validator.getBytes(StandardCharsets.UTF_8));
            }
            // Only the bytes still to come count against free space. For example, a 100 MB total
            // with 40 MB kept needs 60 MB plus the margin.
            space(target.getParentFile(), got > 0 ? got - kept : 0);
            var buffer = new byte[BUFFER];
            int read;
            while ((read = incoming.read(buffer)) != -1) {
              progress.check();
              output.write(buffer, 0, read);
              kept += read;
              // Percent is capped at 99, so the bar never shows 100 before the length check
              // passes. For example, 512 of 1024 bytes shows 50, and an unknown size passes -1.
              progress.show(
                  label, got > 0 ? (int) Math.min(99, kept * 100 / got) : -1);
            }
            if (kept == 0 || got >= 0 && kept != got) throw new EOFException("Incomplete transfer");
          }
          return;
        } finally {
          request.disconnect();
        }
      } catch (IOException failure) {
        var problem = failure;
        // The stored partial file no longer matches: drop its validator and start over.
        if (failure instanceof Status && kept > 0 && ((Status) failure).code == 416) {
          if (validatorFile.exists() && !validatorFile.delete())
            problem = new IOException("Cannot reset download validator");
          else if (tries < 3) continue;
        }
        if (tries >= 2 || !retryable(problem)) throw problem;
        pause(tries + 1);
      }
    }
  }

  /**
   * `Issue` failures are final. HTTP 408, 429 and 5xx are retried, and TLS handshake failures are
   * not. Every other I/O error, such as a timeout or a reset, is retried.
   */
  public static boolean retryable(IOException failure) {
    if (failure instanceof Issue) return false;
    if (failure instanceof Status) {
      var code = ((Status) failure).code;
      return code == 408 || code == 429 || code >= 500;
    }
    return !(failure instanceof SSLHandshakeException);
  }

  public HttpURLConnection connection(URI address) throws IOException {
    return (HttpURLConnection) address.toURL().openConnection();
  }

  private HttpURLConnection request(URI address, String range, String validator)
      throws IOException {
    return request(address, range, validator, false);
  }

  /**
   * Follows up to seven hops. Every hop must pass `permitted` against the original address, and
   * anything beyond seven hops raises an `Issue`. A 2xx reply returns the still-open connection,
   * so the caller must disconnect it. A 4xx or 5xx reply, or a 3xx without `Location`, becomes a
   * `Status`.
   */
  private HttpURLConnection request(URI address, String range, String validator, boolean quick)
      throws IOException {
    if (!secure(address)) throw new Issue("Gönderi adresi geçersiz.");

    var current = address;
    for (var redirect = 0; redirect < 7; redirect++) {
      if (!permitted(current, address))
        throw new Issue("Medya adresi doğrulanamadı.");
      var connection = open(current, range, validator);
      if (quick) {
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(3500);
      }
      try {
        var code = connection.getResponseCode();
        // Cookies are stored before the status is checked, so cookies from redirect replies are
        // kept too.
        var pageSite = pageSite(current.getHost().toLowerCase(Locale.ROOT));
        if (pageSite == PostLink.Site.TIKTOK || TikTok.mediaHost(current.getHost())) {
          tikTokCookies.put(current, connection.getHeaderFields());
        }
        if (code >= 200 && code < 300) return connection;

        var next = connection.getHeaderField("Location");
        if (code < 300 || code >= 400 || next == null) throw new Status(code);
        try {
          current = current.resolve(next);
        } catch (IllegalArgumentException failure) {
          throw new Issue("Yönlendirme adresi geçersiz.");
        }
      } catch (IOException | RuntimeException failure) {
        connection.disconnect();
        throw failure;
      }
      connection.disconnect();
    }
    throw new Issue("Medya adresi doğrulanamadı.");
  }

  /**
   * Redirects are disabled here because `request` checks each hop itself. The site used for
   * headers comes from the page host first and then from the media host.
   */
  private HttpURLConnection open(URI address, String range, String validator)
      throws IOException {
    progress.check();
    var connection = connection(address);
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(9000);
    connection.setReadTimeout(18000);
    // Uncompressed bodies keep Content-Length equal to the bytes written.
    connection.setRequestProperty("Accept-Encoding", "identity");
    var host = address.getHost().toLowerCase(Locale.ROOT);
    var site = pageSite(host);
    if (site == null) site = mediaSite(host);
    // While a Facebook post is being fetched, Facebook media hosts always get Facebook headers,
    // even if an earlier check matched another site.
    if (this.site == PostLink.Site.FACEBOOK && Facebook.mediaHost(host)) site = this.site;
    connection.setRequestProperty("User-Agent", "ValbeTro/1.1 (Android)");
    if (site != null && site != PostLink.Site.X) {
      connection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
      // Only media addresses get a `Referer`, built from the site's label.
      if (media(address))
        connection.setRequestProperty("Referer", "https://www." + site.label.toLowerCase(Locale.ROOT) + ".com/");
    }
    if (site == PostLink.Site.TIKTOK) {
      // `CookieManager.get` returns matching cookies as a list, and they are joined with "; " into
      // one `Cookie` header.
      var cookies = tikTokCookies.get(address, Collections.emptyMap()).get("Cookie");
      if (cookies != null && !cookies.isEmpty()) {
        var builder = new StringBuilder();
        for (var index = cookies.iterator(); index.hasNext(); ) {
          builder.append(index.next());
          if (index.hasNext()) builder.append("; ");
        }
        connection.setRequestProperty("Cookie", builder.toString());
      }
    }
    if (range != null) connection.setRequestProperty("Range", range);
    // `If-Range` is set only alongside a resume `Range` in `file`, and it makes the server send
    // the full body when the validator no longer matches.
    if (validator != null) connection.setRequestProperty("If-Range", validator);
    return connection;
  }

  public static boolean secure(URI value) {
    return value != null
        && "https".equalsIgnoreCase(value.getScheme())
        && value.getHost() != null
        && value.getRawUserInfo() == null
        && (value.getPort() == -1 || value.getPort() == 443);
  }

  public static boolean media(URI value) {
    return secure(value) && (tikTokDownload(value) || mediaSite(value.getHost().toLowerCase(Locale.ROOT)) != null);
  }

  private static boolean tikTokDownload(URI value) {
    return "www.tiktok.com".equalsIgnoreCase(value.getHost())
        && "/aweme/v1/play/".equals(value.getRawPath());
  }

  private static PostLink.Site mediaSite(String host) {
    if ("video.twimg.com".equals(host)) return PostLink.Site.X;
    if (Instagram.mediaHost(host)) return PostLink.Site.INSTAGRAM;
    if (TikTok.mediaHost(host)) return PostLink.Site.TIKTOK;
    if (Facebook.mediaHost(host)) return PostLink.Site.FACEBOOK;
    return null;
  }

  private static PostLink.Site pageSite(String host) {
    return switch (host) {
      case "instagram.com", "www.instagram.com", "m.instagram.com", "instagr.am", "www.instagr.am" -> PostLink.Site.INSTAGRAM;
      case "tiktok.com", "www.tiktok.com", "m.tiktok.com", "vm.tiktok.com", "vt.tiktok.com" -> PostLink.Site.TIKTOK;
      case "facebook.com", "www.facebook.com", "m.facebook.com", "mbasic.facebook.com", "web.facebook.com", "mobile.facebook.com", "fb.watch", "www.fb.watch", "fb.com", "www.fb.com" -> PostLink.Site.FACEBOOK;
      default -> null;
    };
  }

  /**
   * Decides whether `candidate` belongs to the same media family as `start`. TikTok CDN hosts and
   * the TikTok play path count as one family, while twimg must match exactly.
   */
  private static boolean sameCdn(URI start, URI candidate) {
    var first = start.getHost().toLowerCase(Locale.ROOT);
    var second = candidate.getHost().toLowerCase(Locale.ROOT);
    if (TikTok.mediaHost(first) || tikTokDownload(start)) return TikTok.mediaHost(second) || tikTokDownload(candidate);
    if ("video.twimg.com".equals(first) && first.equals(second)) return true;
    if (Instagram.mediaHost(first) && Instagram.mediaHost(second)) return true;
    return Facebook.mediaHost(first) && Facebook.mediaHost(second);
  }

  /**
   * `request` passes the current hop as `start` and the original address as `requested`. A media
   * original keeps every hop in its CDN family, and a page original keeps every hop on the same
   * site's page hosts. Any other original may only stay on the same syndication or fxtwitter host.
   */
  private static boolean permitted(URI start, URI requested) {
    if (!secure(start)) return false;
    var candidate = requested.getHost().toLowerCase(Locale.ROOT);
    var previous = start.getHost().toLowerCase(Locale.ROOT);
    if (media(requested)) return sameCdn(requested, start);
    var page = pageSite(candidate);
    if (page != null) return page == pageSite(previous);
    return candidate.equals(previous)
        && (candidate.equals("cdn.syndication.twimg.com")
            || candidate.equals("api.fxtwitter.com"));
  }

  /**
   * Waits `attempt` × 450 ms in 150 ms steps and checks `progress` at each step, so a stop request
   * ends the wait early. An interrupt restores the flag and is turned into `Issue.Stop`.
   */
  private void pause(int attempt) throws Issue.Stop {
    for (var second = 0; second < attempt * 3; second++) {
      progress.check();
      try {
        Thread.sleep(150);
      } catch (InterruptedException failure) {
        Thread.currentThread().interrupt();
        throw new Issue.Stop();
      }
    }
  }

  /**
   * A missing header makes `parseLong` throw `NumberFormatException`, so both a missing and a
   * malformed length give -1.
   */
  private static long lengthOf(HttpURLConnection connection) {
    try {
      return Long.parseLong(connection.getHeaderField("Content-Length"));
    } catch (NumberFormatException failure) {
      return -1;
    }
  }

  /**
   * Carries the HTTP status so that `retryable` and the 416 restart in `file` can inspect it.
   */
  public static class Status extends IOException {
    final int code;

    public Status(int code) {
      super("HTTP " + code);
      this.code = code;
    }
  }

  public record Page(URI url, String body) {}
}
