/*
 * Robolectric tests of MainActivity, the Capacitor host. On launch it loads PRIMARY_URL with the
 * PHSNativePrint plugin registered, keeps the screen on and hides the system bars. It injects SHIM
 * only after trusted pages finish loading. When a main-frame load fails, it moves from the primary
 * address to the fallback and then to an offline page. It also opens PrinterSetupActivity from the
 * setup shortcut and on the first launch. Helpers launch the activity with a launcher intent,
 * optionally mark the first run as done, and drain the intents the app started, so each test can
 * count what opened.
 */
package xyz.belrovel.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import device.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshDevice() throws Exception {
        // Clears the PrintClient singleton before each test, as LanJobsTest does.
        LanJobsTest.freshProcess();
    }

    static MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the bridge and its WebView exist when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** As after the first run: the setup screen was offered already, so only what is asked opens. */
    static void pastFirstRun() {
        // commit() writes synchronously, so the flag is stored before the activity reads it on
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("phs_app", Context.MODE_PRIVATE)
                .edit().putBoolean("setup_offered", true).commit();
    }

    static MainActivity launchPastFirstRun() {
        pastFirstRun();
        return launch(Start.launcher(Intent.ACTION_MAIN));
    }

    /** The screens the app asked to open since the last call. */
    static List<Intent> started() {
        List<Intent> out = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue until null. A later call then sees only intents started after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    @Test
    public void launchLoadsThePdvWithThePluginScreenKeptOnAndBarsHidden() {
        MainActivity a = launchPastFirstRun();
        assertNotNull(a.getBridge().getPlugin("PHSNativePrint"));
        assertEquals(MainActivity.PRIMARY_URL, shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WindowInsetsController c = a.getWindow().getInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // A zero result for both bits means neither the status bar nor the navigation bar is
        // requested visible.
        assertEquals(0, c.getRequestedVisibleTypes() & bars);
        // Shows the bars and then regains focus, to check that the activity hides them again.
        c.show(bars);
        a.onWindowFocusChanged(true);
        assertEquals(0, c.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void theShimRunsOnTrustedPagesOnly() {
        WebView wv = launchPastFirstRun().getBridge().getWebView();
        ShadowWebView w = shadowOf(wv);
        w.getWebViewClient().onPageFinished(wv, wv.getUrl());
        assertEquals(MainActivity.SHIM, w.getLastEvaluatedJavascript());

        // Evaluates "0" as a marker: if the untrusted page had received the shim, the last
        // evaluated script would be SHIM instead of "0".
        wv.evaluateJavascript("0", null);
        wv.loadUrl("https://evil.example/pdv");
        w.getWebViewClient().onPageFinished(wv, wv.getUrl());
        assertEquals("0", w.getLastEvaluatedJavascript());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and whether it is the main frame vary, since
        // those are what the error handling is tested on.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A host lookup failure, as when the device has no network.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void mainFrameErrorsGoToTheFallbackThenOfflineThenStartOver() {
        WebView wv = launchPastFirstRun().getBridge().getWebView();
        ShadowWebView w = shadowOf(wv);
        WebViewClient client = w.getWebViewClient();

        // An error on a subresource, not the main frame, must leave the primary address loaded.
        client.onReceivedError(wv, request(MainActivity.PRIMARY_URL + "&img=1", false), OFFLINE);
        assertEquals(MainActivity.PRIMARY_URL, w.getLastLoadedUrl());

        client.onReceivedError(wv, request(MainActivity.PRIMARY_URL, true), OFFLINE);
        assertEquals(MainActivity.FALLBACK_URL, w.getLastLoadedUrl());

        // When the fallback also fails, the offline page is loaded as inline HTML; its retry link
        // points at the primary address.
        client.onReceivedError(wv, request(MainActivity.FALLBACK_URL, true), OFFLINE);
        String offline = w.getLastLoadDataWithBaseURL().data;
        assertTrue(offline.contains("href='" + MainActivity.PRIMARY_URL + "'>Tentar de novo"));

        // "Tentar de novo" loads the primary address again; failing, it goes to the fallback once more.
        wv.loadUrl(MainActivity.PRIMARY_URL);
        client.onReceivedError(wv, request(MainActivity.PRIMARY_URL, true), OFFLINE);
        assertEquals(MainActivity.FALLBACK_URL, w.getLastLoadedUrl());
    }

    @Test
    public void thePrinterShortcutOpensTheSetupScreenOnceOnAColdStartAndOnANewIntent() {
        pastFirstRun();
        // Launching with the setup action after the first run must open exactly one setup screen.
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, Start.launcher(MainActivity.ACTION_SETUP)).setup();
        List<Intent> cold = started();
        assertEquals(1, cold.size());
        assertEquals(PrinterSetupActivity.class.getName(), cold.get(0).getComponent().getClassName());

        // newIntent delivers the shortcut to the running activity; the drain must again find
        // exactly one setup screen.
        app.newIntent(Start.launcher(MainActivity.ACTION_SETUP));
        List<Intent> again = started();
        assertEquals(1, again.size());
        assertEquals(PrinterSetupActivity.class.getName(), again.get(0).getComponent().getClassName());
    }

    @Test
    public void theFirstUnpairedLaunchOffersTheSetupScreenOnce() {
        // No pastFirstRun here, so the preferences start empty and this launch counts as the
        // first. The setup screen is offered with the primeira_vez extra set.
        launch(Start.launcher(Intent.ACTION_MAIN));
        List<Intent> first = started();
        assertEquals(1, first.size());
        assertEquals(PrinterSetupActivity.class.getName(), first.get(0).getComponent().getClassName());
        assertTrue(first.get(0).getBooleanExtra("primeira_vez", false));

        // The first launch has stored that setup was offered, so a second launch opens nothing.
        launch(Start.launcher(Intent.ACTION_MAIN));
        assertTrue(started().isEmpty());
    }
}
