/*
 * Hosts the PDV web page in a full-screen Capacitor WebView and gives it a native print bridge.
 * onCreate registers the print plugin, keeps the screen on, hides the system bars, installs the
 * bridge scripts and may open printer setup on first run. installBridgeScripts adds the SHIM at
 * document start for the two origins and injects it again after each page load on an accepted URL.
 * It also sends failed main-frame loads to fallback. There, the triedFallback flag alternates
 * between loading the fallback address and showing an offline page that links back to the primary
 * address.
 */
package xyz.belrovel.pdv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {

    static final String PRIMARY_ORIGIN = "https://primary.example";
    static final String FALLBACK_ORIGIN = "https://fallback.example";
    static final String PRIMARY_URL = PRIMARY_ORIGIN + "/pdv?kiosk=1";
    static final String FALLBACK_URL = FALLBACK_ORIGIN + "/pdv?kiosk=1";
    /**
     * An intent with this action opens PrinterSetupActivity through handleIntent.
     */
    static final String ACTION_SETUP = "xyz.belrovel.pdv.OPEN_PRINTER_SETUP";

    /** Shim que expõe window.PHSNativePrint (com data em base64). */
    static final String SHIM =
        "(function(){\n" +
        "if (window.PHSNativePrint) return;\n" +
        "function P(){var c=window.Capacitor,p=c&&c.Plugins&&c.Plugins.PHSNativePrint;if(!p)throw new Error('Ponte nativa indispon\\u00edvel');return p;}\n" +
        "function b64(x){if(x==null)return null;if(typeof x==='string')return x;var u=null;if(x instanceof Uint8Array)u=x;else if(x instanceof ArrayBuffer)u=new Uint8Array(x);else if(Array.isArray(x))u=Uint8Array.from(x);if(!u)return null;var s='';for(var i=0;i<u.length;i+=32768){s+=String.fromCharCode.apply(null,u.subarray(i,i+32768));}return btoa(s);}\n" +
        "function call(m,o){try{return Promise.resolve(P()[m](o||{}));}catch(e){return Promise.reject(e);}}\n" +
        "var api={isNative:true,version:'1.0.0',\n" +
        " discover:function(o){return call('discover',o).then(function(r){return (r&&r.agents)||[];});},\n" +
        " pair:function(host,port,code){return call('pair',{host:String(host||''),port:Number(port)||9101,code:String(code||'')}).then(function(r){return {agentName:r&&r.agentName};});},\n" +
        " status:function(o){return call('status',o);},\n" +
        " print:function(kind,payload){var p=payload||{};var o={kind:String(kind||'')};\n" +
        "  if(o.kind==='raw'){var d=(p&&p.data!==undefined)?p.data:((p&&p.bytes!==undefined)?p.bytes:p);o.data=b64(d);}\n" +
        "  if(o.kind==='html'){o.html=(typeof p==='string')?p:p.html;}\n" +
        "  o.printer=(p&&(p.printer||p.printerName))||null;o.source=(p&&p.source)||null;\n" +
        "  return call('print',o).catch(function(e){return {ok:false,error:String((e&&e.message)||e)};});},\n" +
        " unpair:function(){return call('unpair',{}).then(function(){});},\n" +
        " openSettings:function(){return call('openSettings',{}).then(function(){});}\n" +
        "};\n" +
        "try{Object.defineProperty(window,'PHSNativePrint',{value:Object.freeze(api),writable:false,configurable:false});}catch(e){window.PHSNativePrint=api;}\n" +
        "})();";

    /** Origens que podem receber a ponte nativa. */
    static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            if (!"https".equals(u.getScheme())) return false;
            String h = u.getHost();
            return PRIMARY_ORIGIN.equals("https://" + h) || FALLBACK_ORIGIN.equals("https://" + h);
        } catch (Exception e) {
            // Any parse failure counts as not accepted.
            return false;
        }
    }

    /**
     * Set once the fallback address has been tried, and cleared again when the offline page is
     * shown, so each error cycle starts with the fallback address.
     */
    private boolean triedFallback = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, which builds the bridge with the
        // plugins registered up to then.
        registerPlugin(PHSNativePrintPlugin.class); // ANTES do super (padrão Capacitor)
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();
        // Runs after super.onCreate because getBridge only returns a bridge once it exists;
        // without one, installBridgeScripts changes nothing.
        installBridgeScripts();
        // The launch intent reaches handleIntent through onNewIntent: Capacitor's load(), run by
        // super.onCreate, hands it on.
        maybeFirstRunSetup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An ACTION_SETUP intent opens the printer setup screen; any other action leaves the web
        // page as it is.
        handleIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars come back on swipe or while another window has focus, so they are hidden again each
        // time focus returns.
        if (hasFocus) hideSystemBars();
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_SETUP.equals(intent.getAction())) {
            startActivity(new Intent(this, PrinterSetupActivity.class));
        }
    }

    private void maybeFirstRunSetup() {
        SharedPreferences p = getSharedPreferences("phs_app", MODE_PRIVATE);
        boolean offered = p.getBoolean("setup_offered", false);
        // The setup screen is skipped when it was already offered or when PrintClient already
        // reports a pairing.
        if (offered || PrintClient.get(this).isPaired()) return;
        // The flag is stored before the screen starts, so it is offered at most once even if the
        // user leaves without pairing.
        p.edit().putBoolean("setup_offered", true).apply();
        Intent i = new Intent(this, PrinterSetupActivity.class);
        i.putExtra("primeira_vez", true);
        startActivity(i);
    }

    private void hideSystemBars() {
        // Lets content draw into the system bar area, so that hiding the bars frees the whole
        // screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Instala o PHSNativePrint ANTES de qualquer script do site, em todo
     * document (inclusive subframes). Além disso: no onPageFinished injeta via
     * evaluateJavascript (rede de segurança explícita) e, em erro de rede/SSL,
     * faz fallback endereço principal -> endereço reserva -> tela offline.
     */
    private void installBridgeScripts() {
        Bridge bridge = getBridge();
        // Without a bridge, neither the scripts nor the error fallback are installed.
        if (bridge == null) return;
        WebView wv = bridge.getWebView();

        // 1) Script de inicialização (Capacitor + PHSNativePrint) nas origens confiáveis
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // Capacitor's own bridge script is read by reflection and added only for
                // FALLBACK_ORIGIN; when it comes back null it is not added.
                String cap = capacitorBridgeScript(bridge);
                if (cap != null) {
                    WebViewCompat.addDocumentStartJavaScript(wv, cap,
                            Collections.singleton(FALLBACK_ORIGIN));
                }
                Set<String> origins = new HashSet<>(Arrays.asList(PRIMARY_ORIGIN, FALLBACK_ORIGIN));
                // The SHIM returns at once when window.PHSNativePrint already exists, so running
                // it both at document start and after load defines the API only once.
                WebViewCompat.addDocumentStartJavaScript(wv, SHIM, origins);
            } catch (Exception ignored) {
            }
        }

        // 2) Rede de segurança: injeta o shim (idempotente) todo onPageFinished
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // Pages whose current URL isTrustedUrl rejects get no shim, including the offline
                // page loaded without a base URL.
                if (isTrustedUrl(webView.getUrl())) {
                    webView.evaluateJavascript(SHIM, null);
                }
            }
        });

        // 3) Fallback endereço principal -> endereço reserva -> offline
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The bridge's default error handling runs first.
                super.onReceivedError(view, request, error);
                // Subresource errors and errors from other hosts are ignored; only a failed
                // main-frame load on one of the two origins triggers fallback.
                if (request != null && request.isForMainFrame()
                        && isTrustedUrl(String.valueOf(request.getUrl()))) {
                    fallback(view);
                }
            }
        });
    }

    private void fallback(WebView webView) {
        // Runs on the UI thread, where loadUrl must be called and where triedFallback is always
        // read and written.
        runOnUiThread(() -> {
            // Example: the primary fails, the flag becomes true and the fallback address loads;
            // the fallback fails, the flag becomes false and the offline page shows; the retry
            // link then fails, and the fallback is tried again.
            if (!triedFallback) {
                triedFallback = true;
                webView.loadUrl(FALLBACK_URL);
            } else {
                // nem o endereço reserva abriu: tela offline simples
                String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                        + "<body style='background:#020a1e;color:#e5e5e5;font-family:sans-serif;text-align:center;padding-top:25vh'>"
                        + "<h2>Sem conexão com o PDV</h2><p>Confira o Wi-Fi/internet da loja.</p>"
                        + "<p><a style='color:#38bdf8;font-size:20px' href='" + PRIMARY_URL + "'>Tentar de novo</a></p></body></html>";
                // Cleared so that a failure after tapping the retry link goes to the fallback
                // address first.
                triedFallback = false;
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Calls Bridge's getJSInjector and the injector's getScriptString through reflection with
     * access forced on; a missing method, an invocation failure or a null injector all yield null.
     */
    private static String capacitorBridgeScript(Bridge bridge) {
        try {
            Method m = Bridge.class.getDeclaredMethod("getJSInjector");
            m.setAccessible(true);
            Object injector = m.invoke(bridge);
            if (injector == null) return null;
            Method s = injector.getClass().getDeclaredMethod("getScriptString");
            s.setAccessible(true);
            return (String) s.invoke(injector);
        } catch (Exception e) {
            return null;
        }
    }
}
