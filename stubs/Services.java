/*
 * Stand-in for the public HTTPS services that Catalog calls, for the tests on this machine: trace.moe's
 * search, Shikimori's GraphQL, ani.zip's mappings, TVmaze, YouTube's thumbnails, Instagram and TikTok
 * with their CDNs. One HttpsServer on 127.0.0.1:443 answers by Host header from stubs/catalog.json;
 * stubs/hosts points those names here and the build makes the key pair in target/stubs.p12.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Services {
  private static HttpsServer server;
  private static JSONObject data;

  /** Starts the server once; later calls find it running. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Services::answer);
    server.start();
  }

  private static void answer(HttpExchange x) throws IOException {
    String host = x.getRequestHeaders().getFirst("Host"), path = x.getRequestURI().getPath(), query = String.valueOf(x.getRequestURI().getQuery());
    byte[] body = x.getRequestBody().readAllBytes();
    Matcher m;
    try {
      if (host.equals("api.trace.moe") && path.equals("/search")) search(x, body);
      else if (host.equals("shikimori.io") && path.equals("/api/graphql")) {
        // Real Shikimori GraphQL returns the fields that the query text selects; this stub ignores
        // the query and always returns these five fields for each listed id.
        JSONArray animes = new JSONArray();
        for (String id : new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("variables").getString("ids").split(","))
          for (JSONObject a : anime()) if (id.equals(a.get("mal").toString())) {
            JSONObject found = new JSONObject().put("id", id);
            for (String field : new String[]{"russian", "description", "episodes", "episodesAired", "personRoles"}) found.put(field, a.get(field));
            animes.put(found);
          }
        send(x, 200, "application/json", new JSONObject().put("data", new JSONObject().put("animes", animes)).toString());
      } else if (host.equals("api.ani.zip") && (m = match("/mappings[?]anilist_id=([0-9]+)", path + "?" + query)) != null) {
        // The real ani.zip mappings answer carries more than these three ids; this stub returns
        // only anilist_id, mal_id and thetvdb_id.
        JSONObject a = anime("anilist", m.group(1));
        send(x, 200, "application/json", new JSONObject().put("mappings", new JSONObject().put("anilist_id", a.get("anilist"))
          .put("mal_id", a.get("mal")).put("thetvdb_id", a.get("thetvdb"))).toString());
      } else if (host.equals("api.tvmaze.com") && (m = match("/lookup/shows[?]thetvdb=([0-9]+)", path + "?" + query)) != null)
        redirect(x, 301, "https://api.tvmaze.com/shows/" + anime("thetvdb", m.group(1)).get("tvmaze"));
      else if (host.equals("api.tvmaze.com") && (m = match("/shows/([0-9]+)/episodes", path)) != null)
        send(x, 200, "application/json", anime("tvmaze", m.group(1)).getJSONArray("tvmazeEpisodes").toString());
      else if (host.equals("i.ytimg.com") && (m = match("/vi/([\\w-]+)/hq([1-3])[.]jpg", path)) != null)
        jpeg(x, video("youtube", m.group(1)).getJSONArray(Integer.parseInt(m.group(2)) - 1));
      else if (host.equals("www.instagram.com") && (m = match("/(?:[\\w.]+/)?(?:reels?|p|tv)/([\\w-]+)/(media/)?", path)) != null) {
        String image = "https://scontent.cdninstagram.com/v/" + m.group(1) + ".jpg";
        video("instagram", m.group(1));
        if (m.group(2) != null) redirect(x, 302, image);
        else page(x, data.getJSONObject("instagramWithoutOgImage").optBoolean(m.group(1)) ? "" : image);
      } else if (host.equals("scontent.cdninstagram.com") && (m = match("/v/([\\w-]+)[.]jpg", path)) != null)
        jpeg(x, video("instagram", m.group(1)).getJSONArray(0));
      else if (host.equals("vm.tiktok.com") && (m = match("/([\\w-]+)/?", path)) != null)
        redirect(x, 301, "https://www.tiktok.com/@user/video/" + data.getJSONObject("tiktokShortLinks").getString(m.group(1)));
      else if (host.equals("www.tiktok.com") && (m = match("/oembed[?]url=https://www[.]tiktok[.]com/@[\\w.-]+/video/([0-9]+)", path + "?" + query)) != null)
        send(x, 200, "application/json", new JSONObject().put("thumbnail_url", tiktokImage(m.group(1))).toString());
      else if (host.equals("www.tiktok.com") && (m = match("/@[\\w.-]+/video/([0-9]+)", path)) != null) page(x, tiktokImage(m.group(1)));
      else if (host.equals("p16-sign.tiktokcdn.com") && (m = match("/obj/([0-9]+)[.]jpeg", path)) != null)
        jpeg(x, video("tiktok", m.group(1)).getJSONArray(0));
      else send(x, 404, "text/plain", "");
    } catch (JSONException unknown) { send(x, 404, "text/plain", ""); }
  }

  private static Matcher match(String pattern, String text) {
    Matcher m = Pattern.compile(pattern).matcher(text);
    return m.matches() ? m : null;
  }

  private static List<JSONObject> anime() throws JSONException {
    List<JSONObject> all = new ArrayList<>();
    for (int i = 0; i < data.getJSONArray("anime").length(); i++) all.add(data.getJSONArray("anime").getJSONObject(i));
    return all;
  }

  private static JSONObject anime(String field, String id) throws JSONException {
    for (JSONObject a : anime()) if (id.equals(a.get(field).toString())) return a;
    throw new JSONException("unknown " + field + " " + id);
  }

  /** A video's frames, each [AniList id, index into that anime's frames]. */
  private static JSONArray video(String platform, String id) throws JSONException { return data.getJSONObject("videos").getJSONObject(platform).getJSONArray(id); }

  private static String tiktokImage(String id) throws JSONException { video("tiktok", id); return "https://p16-sign.tiktokcdn.com/obj/" + id + ".jpeg"; }

  /** A frame [episode, second, background, shape] drawn as 480x360: the background with one solid disc. */
  private static BufferedImage picture(JSONArray frame) throws JSONException {
    BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = image.createGraphics();
    g.setColor(Color.decode(frame.getString(2))); g.fillRect(0, 0, 480, 360);
    g.setColor(Color.decode(frame.getString(3))); g.fillOval(150, 90, 180, 180);
    return image;
  }

  private static JSONArray frame(JSONArray reference) throws JSONException {
    return anime("anilist", reference.get(0).toString()).getJSONArray("frames").getJSONArray(reference.getInt(1));
  }

  private static void jpeg(HttpExchange x, JSONArray reference) throws IOException, JSONException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(picture(frame(reference)), "jpg", out);
    send(x, 200, "image/jpeg", out.toByteArray());
  }

  /** The image scaled to a 16x12 grid of RGB pixels. */
  private static int[] grid(BufferedImage image) {
    BufferedImage small = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
    small.createGraphics().drawImage(image, 0, 0, 16, 12, null);
    return small.getRGB(0, 0, 16, 12, null, 0, 16);
  }

  private static void search(HttpExchange x, byte[] body) throws IOException, JSONException {
    BufferedImage upload = ImageIO.read(new ByteArrayInputStream(body));
    if (upload == null) { send(x, 400, "application/json", new JSONObject().put("error", "Failed to process image").toString()); return; }
    int[] seen = grid(upload);
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject a : anime()) for (int i = 0; i < a.getJSONArray("frames").length(); i++) {
      JSONArray frame = a.getJSONArray("frames").getJSONArray(i);
      int[] known = grid(picture(frame));
      double difference = 0;
      for (int p = 0; p < known.length; p++) for (int shift = 0; shift < 24; shift += 8)
        difference += Math.abs((known[p] >> shift & 255) - (seen[p] >> shift & 255));
      JSONObject title = new JSONObject().put("native", a.get("native")).put("romaji", a.get("romaji")).put("english", a.get("english"));
      // In this stub synonyms is always empty, isAdult is always false, and "to" is always two
      // seconds after "from"; real trace.moe fills these from AniList and the matched scene.
      result.add(new JSONObject().put("anilist", new JSONObject().put("id", a.get("anilist")).put("idMal", a.get("mal")).put("title", title)
          .put("synonyms", new JSONArray()).put("isAdult", false))
        .put("filename", a.get("romaji") + " - " + frame.get(0) + ".mp4").put("episode", frame.get(0))
        .put("from", frame.getDouble(1)).put("to", frame.getDouble(1) + 2).put("similarity", 1 - difference / known.length / 3 / 255));
    }
    int count = result.size();
    result.sort(Comparator.comparingDouble(r -> -r.optDouble("similarity")));
    send(x, 200, "application/json", new JSONObject().put("frameCount", count).put("error", "")
      .put("result", new JSONArray(result.subList(0, Math.min(10, count)))).toString());
  }

  private static void page(HttpExchange x, String image) throws IOException {
    send(x, 200, "text/html", "<!doctype html><html><head>" + (image.isEmpty() ? "" : "<meta property=\"og:image\" content=\"" + image + "\">")
      + "<title>video</title></head><body></body></html>");
  }

  private static void redirect(HttpExchange x, int code, String location) throws IOException {
    x.getResponseHeaders().set("Location", location);
    send(x, code, "text/plain", "");
  }

  private static void send(HttpExchange x, int code, String type, String text) throws IOException { send(x, code, type, text.getBytes(StandardCharsets.UTF_8)); }

  private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }
}
