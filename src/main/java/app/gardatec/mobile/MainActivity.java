/*
 * Shows a local HTML interface in a WebView that loads only from the app's assets, and passes work
 * between that page and Android. Shared text and images, clipboard contents and picked files go
 * into the page through JavaScript calls such as receiveShare and receiveNative. The page calls
 * Bridge.call, which runs Catalog work on a three-thread pool and answers by id through reply. The
 * loaded and pending fields hold back a shared intent until the root page has finished loading.
 * picker holds the one outstanding file-chooser callback until onActivityResult or onDestroy
 * answers it.
 */
package app.gardatec.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/** Hosts the bundled HTML UI in a WebView and bridges it to native features. */
public final class MainActivity extends Activity {
  /**
   * The request interceptor serves every URL under this prefix from the APK assets, so the page
   * never needs a real server.
   */
  private static final String ROOT = "https://appassets.androidplatform.net/";
  /**
   * Request code that onActivityResult uses to pick out file-chooser results.
   */
  private static final int PICK = 201;

  private WebView view;
  /**
   * Set only after ROOT finishes loading; deliver and onBackPressed depend on it because the
   * page's functions do not exist before then.
   */
  private boolean loaded;
  private final ExecutorService pool = Executors.newFixedThreadPool(3);
  /**
   * Maps a call id to its running or queued task so cancel can reach it. It is concurrent because
   * the bridge thread and pool threads both change it.
   */
  private final Map<Integer, Future<?>> jobs = new ConcurrentHashMap<>();
  private ValueCallback<Uri[]> picker;
  /**
   * Share intent that has not yet been passed to the page; deliver clears it after one use.
   */
  private Intent pending;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout screen = new FrameLayout(this);
    screen.setBackgroundColor(Color.rgb(23, 18, 37));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // Pads the container by the system bars, the display cutout and the keyboard, so the page is
      // never drawn under them.
      screen.setOnApplyWindowInsetsListener((box, insets) -> {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
        box.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }
    view = new WebView(this);
    view.setBackgroundColor(Color.TRANSPARENT);
    screen.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(screen);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The bundled UI needs no popups or cookies.
    settings.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(false);
    view.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith(ROOT)) {
          String file = url.substring(ROOT.length());
          if (file.isEmpty()) file = "index.html";
          // Accepts only flat file names with these extensions, or numbered examples images. For
          // example "app.js" and "examples/12.jpg" pass, but "sub/app.js" and "../x.js" fail. An
          // empty path is mapped to index.html first.
          if (file.matches("[a-zA-Z0-9_-]+[.](js|css|html|svg|woff2|json)|examples/[0-9]+[.]jpg")) {
            // Picks the MIME type from the extension. ".html" falls through to the text/html
            // default.
            String mime = file.endsWith(".js") ? "application/javascript" : file.endsWith(".css") ? "text/css" : file.endsWith(".svg") ? "image/svg+xml" : file.endsWith(".woff2") ? "font/woff2" : file.endsWith(".jpg") ? "image/jpeg" : file.endsWith(".json") ? "application/json" : "text/html";
            try { return new WebResourceResponse(mime, "UTF-8", getAssets().open(file)); }
            catch (IOException ignored) {}
          }
        }
        // Anything that is not a bundled asset gets an empty 404.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
          new ByteArrayInputStream(new byte[0]));
      }

      @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
        Uri target = request.getUrl();
        String host = target.getHost();
        // Only https main-frame links to the listed hosts, or to subdomains of the matched sites,
        // are opened. "m.youtube.com" and "youtube.com" match; "xyoutube.com" does not, because
        // each prefix label must end with a dot.
        boolean allowed = "https".equals(target.getScheme()) && request.isForMainFrame() && host != null
        && (Arrays.asList("anilist.co","shikimori.io","www.tvmaze.com","www.ghibli.jp","trace.moe").contains(host)
        || host.matches("([a-z0-9-]+[.])*(youtube[.]com|youtu[.]be|tiktok[.]com|instagram[.]com)"));
        if (allowed) try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
        catch (ActivityNotFoundException ignored) { notice("Не найден браузер для открытия ссылки."); }
        // Always returns true, so the WebView itself never leaves the bundled page.
        return true;
      }

      @Override public void onPageFinished(WebView web, String url) {
        // Compares against the exact root URL, so loads of other pages never set loaded.
        if (ROOT.equals(url)) { loaded = true; deliver(); }
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> chosen, FileChooserParams params) {
        // WebView waits until every chooser callback is answered, so an earlier one still open is
        // answered with null before it is replaced.
        if (picker != null) picker.onReceiveValue(null);
        picker = chosen;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"})
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(intent, PICK); }
        catch (ActivityNotFoundException missing) {
          // The callback is cleared and answered at once so the page is not left waiting on a
          // chooser that never opened.
          picker = null; chosen.onReceiveValue(null);
          notice("На устройстве нет приложения для выбора файлов.");
        }
        return true;
      }
    });
    view.addJavascriptInterface(new Bridge(), "Phone");
    // After a recreation the saved state is present and the launch intent is not delivered a
    // second time.
    if (state == null) pending = getIntent();
    view.loadUrl(ROOT);
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results for other request codes, or results that arrive after the picker was already
    // answered, are ignored.
    if (code != PICK || picker == null) return;
    Uri chosen = result == RESULT_OK && data != null ? data.getData() : null;
    ValueCallback<Uri[]> receiver = picker;
    // picker is cleared before the callback runs, so a new chooser opened from inside it is kept.
    picker = null;
    // Only content: URIs reach the page; a cancel, no data or another scheme gives null.
    receiver.onReceiveValue(content(chosen) ? new Uri[]{chosen} : null);
  }

  /**
   * setIntent keeps getIntent current. deliver passes the intent on at once if the page is loaded;
   * otherwise onPageFinished does it later.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); pending = intent; deliver(); }

  private void deliver() {
    // A pending intent is consumed once.
    if (!loaded || pending == null) return;
    Intent intent = pending; pending = null;
    if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
    try {
    String type = intent.getType();
    if ("text/plain".equals(type)) {
      CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      // Text longer than 8192 characters is dropped without a message, not cut short.
      if (text != null && text.length() <= 8192) js("receiveShare('text'," + quote(text.toString()) + ")");
    } else if (type != null && type.startsWith("image/")) {
      Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (imageUri == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0)
        imageUri = intent.getClipData().getItemAt(0).getUri();
      Uri finalUri = imageUri;
      // Reading and Base64-encoding the image happen off the UI thread; js posts the result back
      // to it.
      pool.execute(() -> {
        try { js("receiveShare('image'," + quote(readPicture(finalUri)) + ")"); }
        catch (Exception failed) {
          notice("Не удалось открыть изображение. Выбери скриншот через галерею.");
        }
      });
    }
    } catch (RuntimeException invalid) { notice("Не удалось открыть вложение."); }
  }

  private static boolean content(Uri uri) { return uri != null && "content".equals(uri.getScheme()); }

  private String readPicture(Uri uri) throws Exception {
    // Requires a content: URI and, when the resolver reports a type, an image type; a null type is
    // still read.
    if (!content(uri)) throw new IOException();
    String type = getContentResolver().getType(uri);
    if (type != null && !type.startsWith("image/")) throw new IOException();
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      // The limit passed is 10 * 1024 * 1024 = 10,485,760 bytes. As Base64 that is at most
      // 13,981,016 characters (4 per 3 bytes).
      return Base64.getEncoder().encodeToString(Catalog.read(input, 10 * 1024 * 1024));
    }
  }

  private void clipboard(int id, boolean image) {
    // Replies with the first clipboard item that matches the requested kind.
    try {
      ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      ClipData clip = manager.getPrimaryClip();
      if (clip != null) for (int i=0;i<clip.getItemCount();i++) {
        ClipData.Item item = clip.getItemAt(i);
        // Items that are not content: URIs are skipped in image mode, and the loop goes on to the
        // next item.
        if (image && content(item.getUri())) {
          Uri source = item.getUri();
          pool.execute(() -> {
            try { reply(id, readPicture(source), null); }
            catch (Exception failed) { reply(id, null, "Не удалось прочитать изображение. Выбери файл до 10 МБ."); }
          });
          return;
        }
        // Text is cut to its first 8192 characters, not rejected.
        if (!image && item.getText() != null) { String text=item.getText().toString(); reply(id,text.substring(0,Math.min(8192,text.length())),null); return; }
      }
    } catch (SecurityException denied) {}
    // Reached when nothing matches or access is denied, so every id still gets exactly one reply.
    reply(id, null, image ? "В буфере нет доступного изображения. Попробуй «Поделиться» из галереи." : "Скопируй ссылку на видео.");
  }

  private void notice(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

  private static String quote(String value) {
    // Builds a JSON string literal, or the JavaScript literal null, so it can be placed straight
    // into the evaluated code.
    String quoted = value == null ? "null" : JSONObject.quote(value);
    // U+2028 and U+2029 are allowed in JSON strings but are line terminators in older JavaScript
    // string literals, so they are escaped to keep the snippet parseable.
    return quoted.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }
  /**
   * evaluateJavascript must run on the UI thread. The null check skips calls that arrive after
   * onDestroy.
   */
  private void js(String code) { runOnUiThread(() -> { if (view != null) view.evaluateJavascript(code, null); }); }
  /**
   * Removing the id first keeps jobs counting only unanswered calls.
   */
  private void reply(int id, String data, String error) { jobs.remove(id); js("receiveNative(" + id + "," + quote(data) + "," + quote(error) + ")"); }

  @Override public void onBackPressed() {
    if (view == null || !loaded) { super.onBackPressed(); return; }
    // The page closes an open modal first; otherwise the task moves to the background.
    view.evaluateJavascript("(()=>{if(modal.open){hide();return true}return false})()",
      result -> { if (!"true".equals(result)) moveTaskToBack(true); });
  }
  @Override protected void onPause() { view.onPause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); view.onResume(); }
  @Override protected void onDestroy() {
    // shutdownNow interrupts running Catalog calls and drops queued ones.
    pool.shutdownNow();
    if (picker != null) picker.onReceiveValue(null);
    // The view is detached from its parent before destroy.
    view.removeJavascriptInterface("Phone"); ((FrameLayout) view.getParent()).removeView(view);
    view.destroy(); view = null; super.onDestroy();
  }

  public final class Bridge {
    /**
     * JavaScript-interface methods run on a WebView background thread, so clipboard access is
     * posted to the UI thread.
     */
    @JavascriptInterface public void call(int id, String method, String value) {
      if ("clipboardImage".equals(method) || "clipboardText".equals(method)) {
        runOnUiThread(() -> clipboard(id, "clipboardImage".equals(method)));
        return;
      }
      // Bounds the payload size and the number of queued calls.
      if (value == null || value.length() > 3_000_000 || jobs.size() > 8) { reply(id, null, "Попробуй другой кадр."); return; }
      FutureTask<Void> task = new FutureTask<>(() -> { try {
        String result = Catalog.call(method, value);
        // A call interrupted by cancel or shutdownNow sends no success reply.
        if (!Thread.currentThread().isInterrupted()) reply(id, result, null);
      }
      catch (Catalog.Failure failure) { reply(id, null, failure.getMessage()); }
      catch (Exception failure) { reply(id, null, "Не удалось получить данные. Проверь подключение к интернету."); }
      return null; });
      // The task is registered before it is submitted, so a cancel that arrives right away still
      // finds it. A repeated id replaces the earlier entry.
      jobs.put(id, task); pool.execute(task);
    }
    // Cancels a pending call and interrupts its worker.
    @JavascriptInterface public void cancel(int id) { Future<?> job = jobs.remove(id); if (job != null) job.cancel(true); }
  }
}
