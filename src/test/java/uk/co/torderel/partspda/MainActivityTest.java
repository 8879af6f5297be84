/*
 * Exercises MainActivity under Robolectric by driving its WebViewClient, connectivity callbacks,
 * key events and the main looper's clock by hand. Each test starts from a freshly set-up activity
 * whose content root holds the WebView as child 0 and, until it is removed, a splash overlay as
 * child 1. The helpers reach that view tree through the shadows, and the assertions check the
 * loaded URLs, the injected JavaScript, the vibration length and the visibility.
 */
package uk.co.torderel.partspda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Loaded URLs are compared as exact strings, so SCAN and PARTS must match the activity's
   * addresses character for character.
   */
  private static final String BASE = "https://parts.example";
  private static final String SCAN = BASE + "/pda/scan";
  private static final String PARTS = BASE + "/pda/parts";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Uptime taken before setup, so splash timing counts from the activity's start and not from when
   * a test begins.
   */
  private long started;

  @Before
  public void start() {
    started = SystemClock.uptimeMillis();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private ViewGroup root() {
    // The content frame's single child is the activity's own root: child 0 is the WebView and
    // child 1, while present, is the splash.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private WebView webView() {
    return (WebView) root().getChildAt(0);
  }

  private WebViewClient client() {
    return shadowOf(webView()).getWebViewClient();
  }

  /**
   * Moves the main looper's clock forward and runs every task that falls due in that span.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Robolectric's WebView never finishes a load by itself, so the callback is fired directly. The
   * 200 ms idle then runs any delayed work it posted.
   */
  private void finishPage(String url) {
    client().onPageFinished(webView(), url);
    idle(200);
  }

  /**
   * mainFrame decides whether the client treats the URL as a page navigation or as a subresource.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void startShowsSplashThenTheScanPage() {
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    WebView wv = webView();
    assertEquals(SCAN, shadowOf(wv).getLastLoadedUrl());
    assertTrue(wv.getSettings().getJavaScriptEnabled());
    assertTrue(wv.getSettings().getDomStorageEnabled());
    assertTrue(wv.getSettings().getUserAgentString().endsWith(" RockWellPDA/1.0.0 PartsScan/1"));
    assertNotNull(shadowOf(wv).getJavascriptInterface("RockWellPDA"));
    assertEquals(View.INVISIBLE, wv.getVisibility());
    ImageView logo = (ImageView) ((ViewGroup) root().getChildAt(1)).getChildAt(0);
    assertEquals(220, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

    finishPage(SCAN);
    assertEquals(1, root().getChildCount());
    assertEquals(View.VISIBLE, wv.getVisibility());
  }

  @Test
  public void splashGoesAfter1600msWhenNoBasePageFinishes() {
    finishPage("https://other.example/");
    // Waits until 1599 ms after start, one millisecond short of the deadline, with the setup time
    // already counted, so the splash must still be the second child.
    idle(started + 1599 - SystemClock.uptimeMillis());
    assertEquals(2, root().getChildCount());
    idle(200);
    assertEquals(1, root().getChildCount());
    assertEquals(View.VISIBLE, webView().getVisibility());
  }

  /**
   * Returns the URL the client loaded instead when it takes over the navigation, or null when it
   * lets the WebView continue.
   */
  private String guard(String url) {
    WebView wv = webView();
    return client().shouldOverrideUrlLoading(wv, request(url, true)) ? shadowOf(wv).getLastLoadedUrl() : null;
  }

  @Test
  public void guardSendsAShelfToItsScanPage() {
    assertEquals(SCAN + "?shelf=a1-b", guard(BASE + "/shelf/a1-b/scan"));
  }

  @Test
  public void guardRules() {
    assertNull(guard(BASE + "/pda/parts/7"));
    assertNull(guard(BASE + "/shelf/A1/scan"));
    assertEquals(BASE + "/pda/login?next=/pda/scan", guard(BASE + "/"));
    assertEquals(SCAN, guard("https://other.example/pda/parts"));
    assertEquals(BASE + "/pda/login?next=/pda/scan", guard(BASE + "/login"));
    assertEquals(SCAN, guard(BASE + "/admin"));
  }

  private ShadowConnectivityManager connectivity() {
    return shadowOf(activity.getSystemService(ConnectivityManager.class));
  }

  /**
   * Fires onAvailable with fake network id 1 on every registered callback. idle(0) then runs the
   * tasks these post without moving the clock.
   */
  private void networkComesBack() {
    for (ConnectivityManager.NetworkCallback c : connectivity().getNetworkCallbacks()) {
      c.onAvailable(ShadowNetwork.newInstance(1));
    }
    idle(0);
  }

  @Test
  public void offlinePageThenReconnectReloadsTheScanPage() {
    WebView wv = webView();
    wv.loadUrl(PARTS);
    client().onReceivedError(wv, request(PARTS, true), null);
    assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Offline"));
    networkComesBack();
    assertEquals(SCAN, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void retryBacksOffWhileThereIsNoNetwork() {
    // Lets the 1600 ms splash timer expire first, so the next scheduled task is the retry being
    // measured.
    idle(2000);
    Network network = activity.getSystemService(ConnectivityManager.class).getActiveNetwork();
    // Capabilities with no transport make the active network look unusable.
    connectivity().setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
    idle(0);
    WebView wv = webView();
    wv.loadUrl(PARTS);
    client().onReceivedError(wv, request(PARTS, true), null);
    // Each wait is the gap from now to the next scheduled task. The delays grow 1500, 3000, 5000,
    // 8000 and then stay capped at 12000, and each failed retry reloads PARTS.
    for (long wait : new long[] {1500, 3000, 5000, 8000, 12000, 12000}) {
      assertEquals(wait, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
      idle(wait);
      assertEquals(PARTS, shadowOf(wv).getLastLoadedUrl());
    }
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // Giving the network a Wi-Fi transport makes the next 12000 ms retry load SCAN.
    connectivity().setNetworkCapabilities(network, wifi);
    idle(12000);
    assertEquals(SCAN, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void failedSubresourceAndNetworkWhileLoadedChangeNothing() {
    WebView wv = webView();
    wv.loadUrl(PARTS);
    // A subresource error must not replace the page, so no data load is recorded.
    client().onReceivedError(wv, request(BASE + "/assets/app.js", false), null);
    assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());
    finishPage(PARTS);
    // After PARTS has finished loading, a returning network leaves it in place.
    networkComesBack();
    assertEquals(PARTS, shadowOf(wv).getLastLoadedUrl());
  }

  private boolean key(int code) {
    // True when the activity consumed the key-down and did not pass it on to the view tree.
    return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  private long vibratedMs() {
    // Length of the last vibration on the default vibrator, in milliseconds.
    return shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator()).getMilliseconds();
  }

  @Test
  public void scanTypesTheCodeIntoThePage() {
    key(KeyEvent.KEYCODE_A);
    assertTrue(key(KeyEvent.KEYCODE_1));
    assertTrue(key(KeyEvent.KEYCODE_ENTER));
    assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("el.value='a1';"));
    assertEquals(30, vibratedMs());
  }

  @Test
  public void scanRules() throws InterruptedException {
    key(KeyEvent.KEYCODE_APOSTROPHE);
    key(KeyEvent.KEYCODE_BACKSLASH);
    key(KeyEvent.KEYCODE_ENTER);
    // The quote and the backslash come out escaped inside the single-quoted JavaScript literal.
    assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("el.value='\\'\\\\';"));
    key(KeyEvent.KEYCODE_A);
    Thread.sleep(150);
    // Robolectric's WebView takes no focus, so nothing handles the keys that go on to it: a key
    // typed by hand, apart from the others, and Enter after it.
    assertFalse(key(KeyEvent.KEYCODE_B));
    assertFalse(key(KeyEvent.KEYCODE_ENTER));
    // The arrow key is not consumed either, and the last injected script is still the earlier
    // scan.
    assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
    assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("el.value='\\'\\\\';"));
  }

  @Test
  public void pageVibrateCallVibrates() throws Exception {
    // The bridge is looked up by the name pages use. Reflection confirms that the method is
    // exposed to JavaScript and calls it the way page script would.
    Object bridge = shadowOf(webView()).getJavascriptInterface("RockWellPDA");
    Method vibrateOk = bridge.getClass().getMethod("vibrateOk");
    assertTrue(vibrateOk.isAnnotationPresent(JavascriptInterface.class));
    vibrateOk.setAccessible(true);
    vibrateOk.invoke(bridge);
    // Runs any work the call posted to the main looper before the vibration is read.
    idle(0);
    assertEquals(30, vibratedMs());
  }

  @Test
  public void backGoesBackOrReloadsTheScanPage() {
    WebView wv = webView();
    shadowOf(wv).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    shadowOf(wv).setCanGoBack(false);
    wv.loadUrl(PARTS);
    activity.onBackPressed();
    assertEquals(SCAN, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void recreateRestoresTheWebViewInsteadOfReloading() {
    // The history entry goes into the saved state, so the recreated WebView restores PARTS rather
    // than loading SCAN, and the splash still leaves after 200 ms.
    shadowOf(webView()).pushEntryToHistory(PARTS);
    controller.recreate();
    activity = controller.get();
    WebView wv = webView();
    assertEquals(PARTS, shadowOf(wv).getLastLoadedUrl());
    idle(200);
    assertEquals(1, root().getChildCount());
    assertEquals(View.VISIBLE, wv.getVisibility());
  }

  @Test
  public void lostRendererGetsANewVisibleWebView() {
    finishPage(SCAN);
    WebView old = webView();
    assertTrue(client().onRenderProcessGone(old, null));
    assertTrue(shadowOf(old).wasDestroyCalled());
    assertNotSame(old, webView());
    assertEquals(SCAN, shadowOf(webView()).getLastLoadedUrl());
    assertEquals(View.VISIBLE, webView().getVisibility());
  }

  @Test
  public void lostRendererUnderTheSplashStaysHiddenUntilItGoes() {
    // While the splash is up, the replacement stays invisible until the splash timer passes its
    // 1600 ms mark, which idle(1800) covers.
    assertTrue(client().onRenderProcessGone(webView(), null));
    assertEquals(2, root().getChildCount());
    assertEquals(View.INVISIBLE, webView().getVisibility());
    idle(1800);
    assertEquals(View.VISIBLE, webView().getVisibility());
  }

  @Test
  public void closeDropsRetryCallbackAndWebView() {
    // Clears the splash timer, so afterwards the only pending task is the retry scheduled by the
    // error.
    idle(2000);
    WebView wv = webView();
    client().onReceivedError(wv, request(SCAN, true), null);
    controller.pause().stop().destroy();
    idle(0);
    // A zero next-task time means the destroy cancelled the pending retry along with the network
    // callbacks.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    assertTrue(connectivity().getNetworkCallbacks().isEmpty());
    assertTrue(shadowOf(wv).wasDestroyCalled());
  }
}
