/*
 * Runs MainActivity under Robolectric and calls its WebView's clients and bridge directly, because
 * the shadow WebView neither loads pages nor runs scripts. A bridge answer arrives asynchronously.
 * call() invokes Bridge.call with a fresh id. until() then spins the main looper until the last
 * script handed to the view is the receiveNative callback for that id, and the arguments of that
 * script are parsed. Tests that reach the network first start stubs.Services, which answers the
 * external hosts locally. The helpers share controller, view and ids, so start() or loaded() must
 * run before any other helper.
 */
package app.gardatec.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as Android would and drives it through its WebView's clients and the bridge "Phone". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Origin of the bundled page; tests compare loaded URLs against it and build asset URLs from it.
   */
  private static final String ROOT = "https://appassets.androidplatform.net/";
  /**
   * Error text the page is expected to receive when a service request fails.
   */
  private static final String OFFLINE = "Не удалось получить данные. Проверь подключение к интернету.";
  private ActivityController<MainActivity> controller;
  private WebView view;
  /**
   * Counter for bridge calls; each call gets a new id, so await can tell its answer apart from
   * earlier ones.
   */
  private int ids;

  private MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Takes the WebView as the first child of the first child of the content frame; a different
    // view hierarchy makes this cast or lookup fail in every test.
    view = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    return controller.get();
  }

  private WebViewClient client() { return shadowOf(view).getWebViewClient(); }

  private MainActivity loaded() {
    start(new Intent(Intent.ACTION_MAIN));
    // The shadow WebView never finishes a load on its own, so the finish callback is fired by
    // hand; tests that check behaviour before and after the load rely on this call.
    client().onPageFinished(view, ROOT);
    return controller.get();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // getUrl returns the parsed URL, and every other method returns mainFrame, so only getUrl and
    // boolean methods such as isForMainFrame may be called on this object.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  /** Runs what the pool posts to the main looper until done holds, for 20 seconds at most. */
  private static void until(BooleanSupplier done) throws InterruptedException {
    // Makes 1000 rounds with a 20 ms sleep after each failed check, about 20 seconds; idle() runs
    // the tasks that background work has posted to the main looper, which is how their results
    // reach the view.
    for (int i = 0; i < 1000; i++, Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    throw new AssertionError("timed out");
  }

  /** Waits until the page is handed JavaScript that starts with prefix, and returns it. */
  private String await(String prefix) throws InterruptedException {
    // String.valueOf turns "nothing evaluated yet" (null) into "null", so startsWith cannot throw;
    // only the latest script is checked, so a match that a later evaluation overwrites is missed.
    until(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith(prefix));
    return shadowOf(view).getLastEvaluatedJavascript();
  }

  /** The bridge call as the page makes it; returns receiveNative's data and error. */
  private JSONArray call(String method, String value) throws Exception {
    // Pre-increment, so the first call uses id 1.
    int id = ++ids;
    ((MainActivity.Bridge) shadowOf(view).getJavascriptInterface("Phone")).call(id, method, value);
    // The comma after the id keeps call 1 from matching the answer to call 10, because
    // "receiveNative(10," does not start with "receiveNative(1,".
    String code = await("receiveNative(" + id + ",");
    // Keeps the text after the first comma and drops the closing parenthesis; for
    // receiveNative(3,"a,b",null) this gives ["a,b",null], with the data at index 0 and the error
    // at index 1. Commas inside the data are harmless because the id contains none.
    return new JSONArray("[" + code.substring(code.indexOf(',') + 1, code.length() - 1) + "]");
  }

  /**
   * Gives a JSON string literal with its quotes and escapes, the form in which expected scripts
   * embed text.
   */
  private static String quote(String text) { return JSONObject.quote(text); }

  private ClipboardManager clipboard() { return (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE); }

  @Test public void launchLoadsTheBundledPageWithTheBridge() {
    start(new Intent(Intent.ACTION_MAIN));
    assertEquals(ROOT, shadowOf(view).getLastLoadedUrl());
    assertTrue(shadowOf(view).getJavascriptInterface("Phone") instanceof MainActivity.Bridge);
  }

  /**
   * The interceptor must serve the page HTML with the page functions, and a JPEG under examples/.
   * It must return 404 for a subfolder, a parent-directory path, a missing file and a foreign
   * host.
   */
  @Test public void assetsServeOnlyFlatNamesAndExamples() throws IOException {
    start(new Intent(Intent.ACTION_MAIN));
    WebResourceResponse page = client().shouldInterceptRequest(view, request(ROOT, true));
    assertEquals("text/html", page.getMimeType());
    String html = new String(page.getData().readAllBytes(), "UTF-8");
    for (String name : new String[]{"function receiveShare(", "function receiveNative(", "function hide(", "id=\"modal\""}) assertTrue(name, html.contains(name));
    assertEquals("image/jpeg", client().shouldInterceptRequest(view, request(ROOT + "examples/1.jpg", true)).getMimeType());
    for (String url : new String[]{ROOT + "sub/a.js", ROOT + "../x.js", ROOT + "missing.js", "https://example.com/index.html"})
      assertEquals(url, 404, client().shouldInterceptRequest(view, request(url, true)).getStatusCode());
  }

  /**
   * Listed HTTPS hosts start ACTION_VIEW with the unchanged URL; getNextStartedActivity removes
   * each intent it returns, so the loop leaves the queue empty.
   */
  @Test public void linksOpenOnlyListedHttpsSitesInTheBrowser() {
    Activity activity = start(new Intent(Intent.ACTION_MAIN));
    for (String url : new String[]{"https://anilist.co/anime/1", "https://m.youtube.com/watch?v=x"}) {
      assertTrue(client().shouldOverrideUrlLoading(view, request(url, true)));
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(url, opened.getDataString());
    }
    // A plain-http link and a host that only ends in "youtube.com" are still claimed by the client
    // (true) but must start nothing.
    for (String url : new String[]{"http://anilist.co/", "https://xyoutube.com/"}) assertTrue(client().shouldOverrideUrlLoading(view, request(url, true)));
    assertTrue(client().shouldOverrideUrlLoading(view, request("https://anilist.co/", false)));
    // Null here shows that none of the three rejected requests, including the sub-frame one,
    // opened an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void sharedTextReachesThePageOnceItHasLoaded() {
    start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/Xq3vPz9LkTa"));
    // A share that arrives before the page finishes is held back; nothing is evaluated until
    // onPageFinished.
    assertNull(shadowOf(view).getLastEvaluatedJavascript());
    client().onPageFinished(view, ROOT);
    assertEquals("receiveShare('text'," + quote("https://youtu.be/Xq3vPz9LkTa") + ")", shadowOf(view).getLastEvaluatedJavascript());
    // After the load, a new share is handed to the page at once.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "next"));
    assertEquals("receiveShare('text'," + quote("next") + ")", shadowOf(view).getLastEvaluatedJavascript());
    // 8193 characters is one over an 8192 limit, so no script is evaluated and the last one still
    // carries "next".
    char[] tooLong = new char[8193]; Arrays.fill(tooLong, 'a');
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(tooLong)));
    assertEquals("receiveShare('text'," + quote("next") + ")", shadowOf(view).getLastEvaluatedJavascript());
  }

  @Test public void sharedImageReachesThePageAsBase64() throws Exception {
    Uri picture = Uri.parse("content://gallery/images/1");
    byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture));
    // The stream is registered before the load finishes, and the image is read in the background,
    // so the result has to be awaited.
    shadowOf(controller.get().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(bytes));
    client().onPageFinished(view, ROOT);
    assertEquals("receiveShare('image'," + quote(Base64.getEncoder().encodeToString(bytes)) + ")", await("receiveShare('image',"));
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png")));
    until(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Не удалось открыть изображение. Выбери скриншот через галерею.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void fileChooserHandsOnlyContentUrisToThePage() {
    Activity activity = start(new Intent(Intent.ACTION_MAIN));
    Uri[][] chosen = new Uri[3][];
    ValueCallback<Uri[]>[] callbacks = new ValueCallback[3];
    // Each callback stores what it gets, with null recorded as an empty array, so a cancelled
    // chooser and an empty result read the same.
    for (int i = 0; i < 3; i++) { int n = i; callbacks[i] = value -> chosen[n] = value == null ? new Uri[0] : value; }
    Uri picked = Uri.parse("content://docs/document/7");
    // Answers in turn: OK with a content URI, OK with a file URI, and cancelled; only the first
    // may reach the page.
    Object[][] answers = {{Activity.RESULT_OK, picked}, {Activity.RESULT_OK, Uri.parse("file:///sdcard/a.jpg")}, {Activity.RESULT_CANCELED, picked}};
    for (int i = 0; i < 3; i++) {
      assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callbacks[i], null));
      Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
      shadowOf(activity).receiveResult(open, (Integer) answers[i][0], new Intent().setData((Uri) answers[i][1]));
    }
    assertArrayEquals(new Uri[]{picked}, chosen[0]);
    assertEquals(0, chosen[1].length);
    assertEquals(0, chosen[2].length);
    // Opening a second chooser while the first is still waiting must settle the first callback
    // with nothing, which chosen[0] then shows.
    chosen[0] = null;
    shadowOf(view).getWebChromeClient().onShowFileChooser(view, callbacks[0], null);
    shadowOf(view).getWebChromeClient().onShowFileChooser(view, callbacks[1], null);
    assertEquals(0, chosen[0].length);
  }

  @Test public void clipboardAnswersTextImageOrTheErrorText() throws Exception {
    loaded();
    // An empty clipboard gives no data, only the error text at index 1.
    assertEquals("В буфере нет доступного изображения. Попробуй «Поделиться» из галереи.", call("clipboardImage", "").getString(1));
    // 9000 characters are cut to the first 8192.
    char[] tooLong = new char[9000]; Arrays.fill(tooLong, 'b');
    clipboard().setPrimaryClip(ClipData.newPlainText("link", new String(tooLong)));
    assertEquals(new String(tooLong, 0, 8192), call("clipboardText", "").getString(0));
    Uri picture = Uri.parse("content://gallery/images/2");
    shadowOf(controller.get().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{7, 8, 9}));
    // A clip holding a raw content URI is read as image bytes and returned as Base64.
    clipboard().setPrimaryClip(ClipData.newRawUri("shot", picture));
    assertEquals(Base64.getEncoder().encodeToString(new byte[]{7, 8, 9}), call("clipboardImage", "").getString(0));
  }

  @Test public void backFinishesBeforeTheLoadAndAsksThePageAfter() {
    MainActivity early = start(new Intent(Intent.ACTION_MAIN));
    // Before the page has loaded, back finishes the activity.
    early.onBackPressed();
    assertTrue(early.isFinishing());
    MainActivity activity = loaded();
    // After the load, back asks the page to close its open modal through the evaluated script and
    // does not finish the activity.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    assertEquals("(()=>{if(modal.open){hide();return true}return false})()", shadowOf(view).getLastEvaluatedJavascript());
  }

  @Test public void framesThenSearchAsAUserGoes() throws Exception {
    stubs.Services.start();
    loaded();
    JSONArray frames = new JSONObject(call("frames", "https://youtu.be/Xq3vPz9LkTa").getString(0)).getJSONArray("frames");
    assertEquals(3, frames.length());
    // Expected start seconds, in the same order in which frames lists the frames.
    int[] seconds = {605, 84, 1312};
    for (int i = 0; i < 3; i++) {
      JSONObject best = new JSONObject(call("search", frames.getString(i)).getString(0)).getJSONArray("result").getJSONObject(0);
      assertEquals(90001, best.getJSONObject("anilist").getInt("id"));
      assertEquals(seconds[i], best.getInt("from"));
    }
  }

  @Test public void detailsMappingAndEpisodes() throws Exception {
    stubs.Services.start();
    loaded();
    // The ids chain through the stub data: MAL id 80001 gives the details, AniList 90001 maps to
    // MAL 80001 and TheTVDB 70001, and that leads to TVmaze 60001 with 2 episodes in 1 season.
    assertEquals("Осколки звёзд", new JSONObject(call("details", "80001").getString(0)).getJSONObject("data").getJSONArray("animes").getJSONObject(0).getString("russian"));
    JSONObject mappings = new JSONObject(call("mapping", "90001").getString(0));
    assertEquals(80001, mappings.getInt("mal_id"));
    assertEquals(70001, mappings.getInt("thetvdb_id"));
    JSONObject episodes = new JSONObject(call("episodes", "70001").getString(0));
    assertEquals(60001, episodes.getInt("tvmaze"));
    assertEquals(2, episodes.getInt("total"));
    assertEquals(1, episodes.getInt("seasons"));
  }

  @Test public void framesFromInstagramAndTikTok() throws Exception {
    stubs.Services.start();
    loaded();
    // A reel, a post link written without a scheme, and a TikTok short link each give exactly one
    // frame.
    for (String link : new String[]{"https://www.instagram.com/reel/Cq1Reel42/", "instagram.com/p/Cp2Post77", "https://vm.tiktok.com/ZMabc123/"})
      assertEquals(link, 1, new JSONObject(call("frames", link).getString(0)).getJSONArray("frames").length());
  }

  @Test public void bridgeErrorsReachThePageAsText() throws Exception {
    stubs.Services.start();
    loaded();
    assertEquals(OFFLINE, call("mapping", "012").getString(1));
    assertEquals(OFFLINE, call("mapping", "12345").getString(1));
    // A host that is not one of the supported platforms is refused before any request is made.
    assertEquals("Нужна ссылка на ролик YouTube, TikTok или Instagram.", call("frames", "https://example.com/x").getString(1));
    assertTrue(call("frames", "https://youtu.be/Unknown1234").getString(1).startsWith("Платформа не отдала кадры."));
    // A truncated PNG header is not a decodable image; the failed search reaches the page as the
    // offline text.
    assertEquals(OFFLINE, call("search", Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0})).getString(1));
  }

  @Test public void catalogRules() throws Exception {
    // Exactly the limit is accepted, and one byte more throws IOException.
    assertEquals(20000, Catalog.read(new ByteArrayInputStream(new byte[20000]), 20000).length);
    assertThrows(IOException.class, () -> Catalog.read(new ByteArrayInputStream(new byte[20001]), 20000));
    // Covers youtu.be, shorts with a trailing slash, embed and live paths, and a watch URL with
    // two v parameters, where the later one is expected.
    for (String link : new String[]{"https://youtu.be/Xq3vPz9LkTa", "https://www.youtube.com/shorts/Xq3vPz9LkTa/", "https://youtube.com/embed/Xq3vPz9LkTa",
        "https://m.youtube.com/live/Xq3vPz9LkTa", "https://www.youtube.com/watch?v=aaaaaaaaaaa&t=3&v=Xq3vPz9LkTa"})
      assertEquals(link, "Xq3vPz9LkTa", Catalog.youtubeId(new URL(link)));
    // A 10-character id gives the empty string rather than an error.
    assertEquals("", Catalog.youtubeId(new URL("https://youtu.be/Xq3vPz9LkT")));
  }
}
