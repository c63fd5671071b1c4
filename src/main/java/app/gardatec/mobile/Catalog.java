/*
 * Turns an operation name and an argument into a JSON string by calling public HTTPS services:
 * trace.moe image search, Shikimori GraphQL details, ani.zip id mappings and TVmaze episode
 * counts, or by collecting thumbnail frames for a YouTube, Instagram or TikTok link. Every request
 * goes through connect, which refuses anything but plain https and turns off automatic redirects,
 * so each caller handles redirects itself. Response bodies pass through read, which caps their
 * size. Failure carries a message meant to be shown to the user, while a bare IOException marks
 * any other rejection.
 */
package app.gardatec.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    /**
     * Size unit for the byte caps: 8 MB for API replies, 3 MB for fetched pages, 2 MB for images
     * and uploaded JPEGs.
     */
    private static final int MB = 1048576;
    private static final String SHIKI = "query($ids: String!){animes(ids:$ids, limit:1){id russian description episodes episodesAired personRoles{rolesEn person{name russian}}}}";
    private static final String INVALID = "Нужна ссылка на ролик YouTube, TikTok или Instagram.";
    private static final String NO_PREVIEW = "Платформа не отдала кадры. Попробуй другой публичный ролик или выбери скриншот из галереи.";
    /**
     * Lets callers tell a displayable message apart from a bare IOException, which has no message.
     */
    static final class Failure extends IOException { private static final long serialVersionUID = 1L; Failure(String message) { super(message); } }

    /**
     * Copies the stream in 16 KB chunks and throws if the thread is interrupted or if the next
     * chunk would push the total past limit; a body of exactly limit bytes is still accepted.
     */
    static byte[] read(InputStream stream, int limit) throws IOException {
        if (stream == null) throw new IOException();
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] chunk = new byte[16384];
        for (int r; (r = stream.read(chunk)) != -1;) {
            if (Thread.currentThread().isInterrupted() || out.size() + r > limit) throw new IOException();
            out.write(chunk, 0, r);
        }
        return out.toByteArray();
    }

    /**
     * Rejects explicit ports and user info as well as non-https schemes. Because redirects are not
     * followed, every Location is seen by the caller before it is used.
     */
    private static HttpsURLConnection connect(URL url) throws Exception {
        if (!"https".equals(url.getProtocol()) || url.getPort() != -1 || url.getUserInfo() != null) throw new IOException();
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(8000); conn.setReadTimeout(14000); conn.setInstanceFollowRedirects(false); conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "GardaTec/1.0 (Android; anime lookup)");
        return conn;
    }

    /**
     * Sends a POST when body is non-null and a GET otherwise. Only 200 yields text; 429 and 402
     * become a displayable Failure and any other code a bare IOException. The connection is closed
     * on every path.
     */
    private static String api(String url, byte[] body, String type) throws Exception {
        HttpsURLConnection c = connect(new URL(url));
        try {
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", type); c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            if (code == 429 || code == 402) throw new Failure("Сервис временно ограничил число запросов. Попробуй позже.");
            if (code != HttpsURLConnection.HTTP_OK) throw new IOException();
            try (InputStream in = c.getInputStream()) { return new String(read(in, 8 * MB), StandardCharsets.UTF_8); }
        } finally { c.disconnect(); }
    }

    /**
     * Dispatches on op. "search" takes Base64 image bytes, "frames" takes a user link, and the
     * remaining ops take a numeric id.
     */
    static String call(String op, String arg) throws Exception {
        if ("search".equals(op)) {
            byte[] image = Base64.getDecoder().decode(arg);
            // Requires between 10 bytes and 2 MB, starting with the JPEG start-of-image marker FF
            // D8.
            if (image.length < 10 || image.length > 2 * MB || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8) throw new IOException();
            return api("https://api.trace.moe/search?anilistInfo&cutBorders", image, "image/jpeg");
        }
        if ("frames".equals(op)) return previews(arg);
        // A positive id of at most nine digits with no leading zero, so "0" and "012" fail and
        // Integer.parseInt cannot overflow.
        if (!arg.matches("[1-9][0-9]{0,8}")) throw new IOException();
        if ("details".equals(op)) {
            JSONObject request = new JSONObject().put("query", SHIKI).put("variables", new JSONObject().put("ids", arg));
            return api("https://shikimori.io/api/graphql", request.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
        if ("mapping".equals(op)) {
            JSONObject root = new JSONObject(api("https://api.ani.zip/mappings?anilist_id=" + arg, null, null));
            JSONObject mappings = root.getJSONObject("mappings");
            // Guards against a reply that belongs to a different id than the one requested.
            if (mappings.getInt("anilist_id") != Integer.parseInt(arg)) throw new IOException();
            return mappings.toString();
        }
        if (!"episodes".equals(op)) throw new IOException();
        // TVmaze answers this lookup with a redirect to the show, and only the Location header is
        // read.
        HttpsURLConnection redirect = connect(new URL("https://api.tvmaze.com/lookup/shows?thetvdb=" + arg));
        String location;
        try { redirect.getResponseCode(); location = redirect.getHeaderField("Location"); }
        finally { redirect.disconnect(); }
        // The exact pattern pins the next request to a TVmaze show URL before "/episodes" is
        // appended.
        if (location == null || !location.matches("https://api[.]tvmaze[.]com/shows/[0-9]+")) throw new IOException();
        JSONArray all = new JSONArray(api(location + "/episodes", null, null));
        Set<Integer> seasons = new HashSet<>(); int total = 0;
        // Zero-padded yyyy-MM-dd strings sort in date order, so compareTo with today excludes
        // future episodes. The device's default time zone decides the date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (int i = 0; i < all.length(); i++) {
            JSONObject episode = all.getJSONObject(i); String airdate = episode.optString("airdate", "");
            // Counts only regular episodes with a positive season and number and a full
            // ten-character airdate. An empty airdate fails the length check. Seasons are counted
            // as distinct numbers.
            if (episode.optInt("season") > 0 && episode.optInt("number") > 0 && "regular".equals(episode.optString("type")) && airdate.length() == 10 && airdate.compareTo(today) <= 0) {
                seasons.add(episode.getInt("season")); total++;
            }
        }
        // The TVmaze show id is the digits after the last slash of the checked Location.
        return new JSONObject().put("tvmaze", Integer.parseInt(location.substring(location.lastIndexOf('/') + 1))).put("total", total).put("seasons", seasons.size()).toString();
    }

    /**
     * Matches the exact host or a subdomain, so "img.ytimg.com" passes and "notytimg.com" does
     * not.
     */
    private static boolean hostIs(String host, String suffix) { return suffix.equals(host) || host.endsWith("." + suffix); }

    private static boolean mediaDomain(String host) {
        for (String s : new String[]{"ytimg.com", "cdninstagram.com", "fbcdn.net", "instagram.com", "tiktokcdn.com", "tiktokcdn-us.com", "tiktokcdn-eu.com", "tiktok.com", "tiktokv.com", "byteoversea.com"})
            if (hostIs(host, s)) return true;
        return false;
    }

    /**
     * Follows redirects by hand and checks the host against the allowlist again on each hop. With
     * redirects set to 3, three hops are allowed and a fourth throws. Images must declare an
     * image/ content type.
     */
    private static byte[] media(URL url, boolean image, int redirects) throws Exception {
        if (redirects < 0 || !mediaDomain(url.getHost())) throw new IOException();
        HttpsURLConnection c = connect(url);
        try {
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) return media(new URL(url, c.getHeaderField("Location")), image, redirects - 1);
            if (code != HttpsURLConnection.HTTP_OK) throw new IOException();
            if (image && (c.getContentType() == null || !c.getContentType().startsWith("image/"))) throw new IOException();
            try (InputStream in = c.getInputStream()) { return read(in, image ? 2 * MB : 3 * MB); }
        } finally { c.disconnect(); }
    }

    private static String ogImage(URL url) throws Exception {
        // Takes the first meta tag naming og:image followed by a closing quote, which skips
        // og:image:width and similar tags. It must have a quoted https content value, and &amp; is
        // unescaped.
        String html = new String(media(url, false, 3), StandardCharsets.UTF_8); Matcher tags = Pattern.compile("(?i)<meta\\s+[^>]{0,8000}>").matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            if (tag.contains("og:image\"") || tag.contains("og:image'")) {
                Matcher value = Pattern.compile("(?i)content=[\"'](https://[^\"']+)[\"']").matcher(tag);
                if (value.find()) return value.group(1).replace("&amp;", "&");
            }
        }
        throw new IOException();
    }

    /**
     * Accepts youtu.be paths, youtube.com shorts, embed and live paths, and /watch?v=. When v=
     * appears more than once the last one wins. Anything but an 11-character id gives "".
     */
    static String youtubeId(URL url) {
        String host = url.getHost().toLowerCase(Locale.US), path = url.getPath().replaceAll("/+$", ""), id = host.equals("youtu.be") ? path.replaceFirst("^/", "") : "";
        if (hostIs(host, "youtube.com")) {
            if (path.matches("/(shorts|embed|live)/[A-Za-z0-9_-]+")) id = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/watch") && url.getQuery() != null) for (String p : url.getQuery().split("&")) if (p.startsWith("v=")) id = p.substring(2);
        }
        return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
    }

    /**
     * Failures are swallowed so that one missing thumbnail does not stop the others. Images of
     * 2200 bytes or less are dropped.
     */
    private static void addPicture(JSONArray frames, String url) {
        try { byte[] bytes = media(new URL(url), true, 3); if (bytes.length > 2200) frames.put(Base64.getEncoder().encodeToString(bytes)); }
        catch (Exception ignored) {}
    }

    static String previews(String supplied) throws Exception {
        if (supplied.length() > 2048 || supplied.contains("\\")) throw new Failure(INVALID);
        // A link without a scheme is treated as https.
        URL url; try { url = new URL(supplied.contains("://") ? supplied : "https://" + supplied); } catch (Exception e) { throw new Failure(INVALID); }
        // http links are accepted here, but every fetch below rebuilds the URL as https.
        if (url.getPort() != -1 || url.getUserInfo() != null || !url.getProtocol().matches("https?")) throw new Failure(INVALID);
        String host = url.getHost().toLowerCase(Locale.US), path = url.getPath(), platform, youtubeId = youtubeId(url); JSONArray frames = new JSONArray();
        if (!youtubeId.isEmpty()) {
            platform = "YouTube";
            // The order of this array sets the order of the returned frames.
            for (int quality : new int[]{2, 1, 3}) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                addPicture(frames, "https://i.ytimg.com/vi/" + youtubeId + "/hq" + quality + ".jpg");
            }
        } else if (hostIs(host, "instagram.com") && path.matches("/(?:[\\w.]+/)?(?:reels?|p|tv)/[\\w-]{5,32}/?")) {
            platform = "Instagram"; url = new URL("https://www.instagram.com" + path);
            try { addPicture(frames, ogImage(url)); } catch (Exception ignored) {}
            // The /media/ fallback is used only when og:image gave nothing, and never for /share/
            // paths.
            if (frames.length() == 0 && !path.startsWith("/share/")) addPicture(frames, url.toString().replaceAll("/+$", "") + "/media/?size=l");
        } else if (Arrays.asList("www.tiktok.com", "tiktok.com", "vm.tiktok.com", "vt.tiktok.com", "m.tiktok.com").contains(host) && path.matches("/(?:@[\\w.-]+/video/[0-9]{8,25}|(?:t/)?[\\w-]+)/?")) {
            platform = "TikTok"; url = new URL("https://" + host + path);
            try {
                if (!path.contains("/video/")) {
                    // Short links redirect to the canonical /@user/video/... page.
                    HttpsURLConnection c = connect(url); try { c.getResponseCode(); URL next = new URL(url, c.getHeaderField("Location")); if (hostIs(next.getHost(), "tiktok.com") && next.getPath().startsWith("/@")) url = new URL("https://www.tiktok.com" + next.getPath()); } finally { c.disconnect(); }
                }
                // Asks TikTok's oEmbed endpoint for the thumbnail of the canonical, or short,
                // video URL.
                String endpoint = "https://www.tiktok.com/oembed?url=" + URLEncoder.encode(url.toString(), "UTF-8");
                addPicture(frames, new JSONObject(api(endpoint, null, null)).getString("thumbnail_url"));
            } catch (Exception ignored) {}
            // If oEmbed failed or its image was rejected, the page's og:image is tried instead.
            if (frames.length() == 0) { try { addPicture(frames, ogImage(url)); } catch (Exception ignored) {} }
        } else throw new Failure(INVALID);
        // Nothing usable was found, so a displayable Failure asks for another video or a
        // screenshot.
        if (frames.length() == 0) throw new Failure(NO_PREVIEW);
        return new JSONObject().put("platform", platform).put("frames", frames).toString();
    }
}
