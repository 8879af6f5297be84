/*
 * Runs a full-screen WebView kiosk that keeps a parts-scanning page from the configured base URL
 * open, limits navigation to a fixed set of paths on that host, and feeds keyboard-wedge scanner
 * input into the page. onCreate builds the WebView and a splash overlay, registers a network
 * callback, then either restores saved WebView state or loads the scan page. A main-frame load
 * failure swaps in an inline offline page and starts a backoff retry loop on the main-thread
 * handler. A finished base-host page, or a newly available network, resets the retry count. Key
 * bursts are buffered in dispatchKeyEvent and pushed into the page's scan input through JavaScript
 * when Enter arrives.
 */
package uk.co.torderel.partspda;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URI;

public class MainActivity extends AppCompatActivity {
  private final String SCAN_PATH = BuildConfig.PDA_SCAN_PATH;
  /**
   * Retries, network-callback work and bridge calls are all posted here, so WebView and field
   * access stays on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String baseUrl;
  private String scanUrl;

  private FrameLayout root;
  private WebView webView;
  private View splash;

  /**
   * onAvailable reloads only while one of these shows the scan page is not up: showingOffline is
   * true or pageLoaded is false.
   */
  private boolean pageLoaded = false;
  private boolean showingOffline = false;
  /**
   * Time of the previous buffered key; a gap over 120 ms starts a new burst.
   */
  private long lastWedgeAt = 0;
  private final StringBuilder wedgeBuffer = new StringBuilder();

  private int retryAttempt = 0;
  /**
   * Indexed by retryAttempt and clamped to the last entry: attempt 0 waits 1500 ms, attempt 4 and
   * every later attempt wait 12000 ms.
   */
  private static final long[] RETRY_BACKOFF_MS = {1500, 3000, 5000, 8000, 12000};
  private Runnable retryRunnable;
  private ConnectivityManager.NetworkCallback networkCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    baseUrl = BuildConfig.PDA_BASE_URL.replaceAll("/$", "");
    scanUrl = baseUrl + SCAN_PATH;

    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    );
    enterImmersive();

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#EEF1F4"));

    buildWebView();

    splash = buildSplash();

    // The WebView is added first so the splash, added next, covers it until hideSplashSoon removes
    // the splash.
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    root.addView(splash, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    setContentView(root);

    registerNetworkCallback();

    // A restored history shows at once; a fresh load hides the splash after 1600 ms at the latest,
    // or earlier if onPageFinished reports the base page.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
      hideSplashSoon();
    } else {
      forceLoadScan();
      handler.postDelayed(this::hideSplashSoon, 1600);
    }
  }

  private void buildWebView() {
    webView = new WebView(this);
    webView.setBackgroundColor(Color.parseColor("#EEF1F4"));
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Stays invisible until the splash fade's end action shows it.
    webView.setVisibility(View.INVISIBLE);
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The suffix lets the server tell this client apart from a plain browser.
    s.setUserAgentString(s.getUserAgentString() + " RockWellPDA/" + BuildConfig.VERSION_NAME + " PartsScan/1");

    // Exposes PdaBridge to page scripts as window.RockWellPDA.
    webView.addJavascriptInterface(new PdaBridge(), "RockWellPDA");

    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new PdaWebViewClient());

    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
  }

  private View buildSplash() {
    FrameLayout f = new FrameLayout(this);
    f.setBackgroundColor(Color.parseColor("#EEF1F4"));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.splash_logo);
    logo.setAdjustViewBounds(true);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Size is given in dp; at density 2.0 the logo box is 440 by 176 pixels.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(220), dp(88));
    lp.gravity = Gravity.CENTER;
    f.addView(logo, lp);
    return f;
  }

  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private void hideSplashSoon() {
    if (splash == null) return;
    // The end action checks splash again because a second call can start another fade before the
    // first removes the view.
    splash.animate().alpha(0f).setDuration(160).withEndAction(() -> {
      if (splash != null) {
        root.removeView(splash);
        splash = null;
      }
      if (webView != null) webView.setVisibility(View.VISIBLE);
    }).start();
  }

  private void enterImmersive() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    );
  }

  /**
   * Both flags are cleared first, so the next onPageFinished for the scan page sets pageLoaded
   * fresh.
   */
  private void forceLoadScan() {
    pageLoaded = false;
    showingOffline = false;
    if (webView != null) webView.loadUrl(scanUrl);
  }

  private boolean isAllowedUrl(String url) {
    // Two checks must pass: the URL string must start with baseUrl, and its path must fall in the
    // list. "/pda/scan" passes, "/admin" fails, and "/shelf" without a trailing slash fails. A
    // malformed URI makes URI.create throw, which returns false.
    if (url == null || !url.startsWith(baseUrl)) return false;
    try {
      URI u = URI.create(url);
      String p = u.getPath() != null ? u.getPath() : "/";
      return p.startsWith("/pda") || p.startsWith("/shelf/") || p.startsWith("/api/")
          || p.startsWith("/assets") || p.startsWith("/logout") || p.equals("/login");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * URLs off the base go to the scan page. "/" and "/login" go to the PDA login with the scan path
   * as next. "/shelf/a-12/scan" becomes the scan URL with "?shelf=a-12". A slug with uppercase
   * letters does not match and is returned unchanged.
   */
  private String remapUrl(String url) {
    if (url == null || !url.startsWith(baseUrl)) return scanUrl;
    try {
      URI u = URI.create(url);
      String p = u.getPath() != null ? u.getPath() : "/";
      if (p.equals("/login") || p.equals("/")) {
        return baseUrl + "/pda/login?next=" + SCAN_PATH;
      }
      if (p.matches("^/shelf/[a-z0-9-]+/scan$")) {
        String slug = p.replaceFirst("^/shelf/", "").replaceFirst("/scan$", "");
        return baseUrl + SCAN_PATH + "?shelf=" + slug;
      }
      return url;
    } catch (Exception e) {
      return scanUrl;
    }
  }

  private void showOffline() {
    showingOffline = true;
    String html = "<!DOCTYPE html><html><body style='font-family:sans-serif;background:#eef1f4;color:#1e293b;padding:2rem;text-align:center'>"
        + "<h1>Offline</h1><p>Waiting for network…</p></body></html>";
    // The base URL keeps the offline page same-origin; showingOffline keeps onPageFinished from
    // treating it as loaded.
    if (webView != null) webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    scheduleRetry();
  }

  /**
   * Removing the pending runnable keeps only one retry queued. Each call raises retryAttempt, so
   * calls wait 1500, 3000, 5000 and 8000 ms, then 12000 ms from the fifth call on.
   */
  private void scheduleRetry() {
    if (retryRunnable != null) handler.removeCallbacks(retryRunnable);
    long delay = RETRY_BACKOFF_MS[Math.min(retryAttempt, RETRY_BACKOFF_MS.length - 1)];
    retryAttempt++;
    retryRunnable = () -> {
      // If the reload fails again, onReceivedError calls showOffline, which schedules the next,
      // longer retry.
      if (hasNetwork()) {
        forceLoadScan();
      } else {
        scheduleRetry();
      }
    };
    handler.postDelayed(retryRunnable, delay);
  }

  private boolean hasNetwork() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    Network n = cm.getActiveNetwork();
    if (n == null) return false;
    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
    // Only Wi-Fi, cellular or Ethernet transports count; an active network with other transports
    // reports false.
    return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  private void registerNetworkCallback() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return;
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(@NonNull Network network) {
        // The callback arrives off the UI thread, so the reload is posted to the main handler.
        handler.post(() -> {
          if (showingOffline || !pageLoaded) {
            retryAttempt = 0;
            forceLoadScan();
          }
        });
      }
    };
    cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
  }

  private void injectScan(String code) {
    if (webView == null || code == null) return;
    // Backslashes are escaped first so the backslashes added before quotes are not doubled again;
    // "it's" becomes "it\'s". Line breaks are dropped so the string literal stays on one line.
    String safe = code.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
    // Targets the first element carrying either data attribute, sets its value, then fires input
    // and an Enter keydown. With no such element the script does nothing, but vibrate still runs.
    String js = "(function(){var el=document.querySelector('[data-parts-pda-scan-input],[data-scan-input]');"
        + "if(!el){return;}el.value='" + safe + "';"
        + "el.dispatchEvent(new Event('input',{bubbles:true}));"
        + "var e=new KeyboardEvent('keydown',{key:'Enter',bubbles:true});"
        + "el.dispatchEvent(e);})();";
    webView.evaluateJavascript(js, null);
    vibrate();
  }

  private void vibrate() {
    try {
      // API 31 and later use the default vibrator from VibratorManager; older versions use the
      // Vibrator service. Both fire a 30 ms one-shot.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
        if (vm != null) vm.getDefaultVibrator().vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) v.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
      }
    } catch (Exception ignored) {}
  }

  // Collects printable keys typed in quick succession (keyboard-wedge scanner) and submits them on Enter.
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    if (ev.getAction() == KeyEvent.ACTION_DOWN) {
      if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        if (wedgeBuffer.length() > 1) {
          injectScan(wedgeBuffer.toString());
          wedgeBuffer.setLength(0);
          return true;
        }
      } else {
        // getUnicodeChar gives 0 for keys with no character, which fails the range check.
        char c = (char) ev.getUnicodeChar();
        // Only printable ASCII from 0x20 to 0x7E is buffered, and consumed once a burst has two
        // keys. A lone key typed by hand, other keys, and Enter without a burst fall through to the
        // WebView.
        if (c >= 0x20 && c < 0x7f) {
          long now = System.currentTimeMillis();
          // Keys at 0, 40 and 80 ms buffer "ABC"; a key at 300 ms empties the buffer and starts
          // over. The first key of each burst is both buffered and passed on to the WebView.
          if (now - lastWedgeAt > 120) wedgeBuffer.setLength(0);
          lastWedgeAt = now;
          wedgeBuffer.append(c);
          if (wedgeBuffer.length() > 1) return true;
        }
      }
    }
    return super.dispatchKeyEvent(ev);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the WebView history into the same bundle that onCreate passes to restoreState.
    if (webView != null) webView.saveState(outState);
  }

  @Override
  protected void onDestroy() {
    // The pending retry and the network callback are cleared before the WebView is destroyed, so
    // neither can reach it afterwards.
    if (retryRunnable != null) handler.removeCallbacks(retryRunnable);
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm != null && networkCallback != null) {
      try {
        cm.unregisterNetworkCallback(networkCallback);
      } catch (Exception ignored) {}
    }
    if (webView != null) {
      root.removeView(webView);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // When there is no history left, back reloads the scan page, so back never closes the
    // activity.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      forceLoadScan();
    }
  }

  private class PdaWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The URL is remapped before it is checked. A disallowed result loads the scan page unless
      // the original is a PDA login URL. An off-host link becomes scanUrl, which differs from the
      // original and is loaded in its place. Returning false lets the WebView load an allowed,
      // unchanged URL itself.
      String url = request.getUrl() != null ? request.getUrl().toString() : null;
      String remapped = remapUrl(url);
      if (!isAllowedUrl(remapped) && (url == null || !url.startsWith(baseUrl + "/pda/login"))) {
        view.loadUrl(scanUrl);
        return true;
      }
      if (url != null && !url.equals(remapped)) {
        view.loadUrl(remapped);
        return true;
      }
      return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // pageLoaded is recomputed on every finish, so a later non-base page clears it again.
      // A main-frame failure still finishes with its URL, so the offline page keeps the state.
      pageLoaded = !showingOffline && url != null && url.startsWith(baseUrl) && !url.contains("about:blank");
      // A loaded base page resets the backoff and can hide the splash before the 1600 ms timer.
      if (pageLoaded) {
        retryAttempt = 0;
        hideSplashSoon();
      }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The dead WebView is replaced by a new one inserted at index 0, under the splash if it is
      // still shown. Returning true reports the crash as handled so the app keeps running.
      if (webView != null) {
        root.removeView(webView);
        webView.destroy();
      }
      buildWebView();
      root.addView(webView, 0, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ));
      // Only the splash's fade shows a new WebView, so with the splash gone it shows at once.
      if (splash == null) webView.setVisibility(View.VISIBLE);
      forceLoadScan();
      return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource failures are ignored; only a failed main-frame load shows the offline page.
      if (request != null && request.isForMainFrame()) showOffline();
    }
  }

  /**
   * Page scripts call vibrateOk off the UI thread, so it posts the vibration to the main handler.
   */
  private class PdaBridge {
    @JavascriptInterface
    public void vibrateOk() {
      handler.post(() -> vibrate());
    }
  }
}
