/*
 * Capacitor plugin that answers the PHSNativePrint calls made by MainActivity's shim and forwards
 * them to the shared PrintClient. Each method first calls guard, which reads the WebView's current
 * URL on the main thread and checks it with MainActivity.isTrustedUrl; if the check fails, the
 * call is rejected. discover, pair, status and print run their client work on a three-thread pool
 * and resolve from there, while unpair and openSettings finish on the calling thread. The pool is
 * shut down when the plugin is destroyed.
 */
package xyz.belrovel.pdv;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte da impressão pela rede para a página do PDV. MainActivity.registerPlugin(...)
 * DEVE vir ANTES do super.onCreate().
 */
@CapacitorPlugin(name = "PHSNativePrint")
public class PHSNativePrintPlugin extends Plugin {

    /**
     * At most three client operations run at once; further calls wait in the pool's queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);

    private PrintClient client() {
        return PrintClient.get(getContext());
    }

    /** Gate de segurança: só aceita chamadas vindas das origens confiáveis. */
    private boolean trustedPage() {
        // WebView só pode ser lido da main thread (regra de threading do Android)
        final AtomicReference<String> url = new AtomicReference<>();
        // The check waits up to two seconds for the main-thread read. On a timeout or an
        // interrupt, url stays null and the check fails.
        final CountDownLatch latch = new CountDownLatch(1);
        getBridge().executeOnMainThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                url.set(wv != null ? wv.getUrl() : null);
            } finally {
                // countDown in finally releases the waiting thread even if reading the URL throws.
                latch.countDown();
            }
        });
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        return MainActivity.isTrustedUrl(url.get());
    }

    private boolean guard(PluginCall call) {
        if (!trustedPage()) {
            call.reject("Impressão pela rede disponível só na página do PDV.");
            return false;
        }
        return true;
    }

    /**
     * If conversion fails, the call resolves with an empty object instead of rejecting.
     */
    private static JSObject js(JSONObject o) {
        try {
            return JSObject.fromJSONObject(o);
        } catch (Exception e) {
            return new JSObject();
        }
    }

    @PluginMethod
    public void discover(PluginCall call) {
        if (!guard(call)) return;
        // timeoutMs defaults to 4000 ms when the page leaves it out.
        final long timeout = call.getLong("timeoutMs", 4000L);
        io.execute(() -> {
            try {
                JSONArray agents = client().discover(timeout);
                JSObject r = new JSObject();
                r.put("agents", agents);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Falha na busca de caixas: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void pair(PluginCall call) {
        if (!guard(call)) return;
        final String host = call.getString("host");
        // Uses PrintClient.DEFAULT_PORT when port is absent; the shim itself always sends a
        // number, using 9101 in place of a non-numeric port.
        final int port = call.getInt("port", PrintClient.DEFAULT_PORT);
        final String code = call.getString("code");
        io.execute(() -> {
            try {
                call.resolve(js(client().pair(host, port, code)));
            } catch (Exception e) {
                // Rejects with the exception's message, or with a generic text when the message is
                // null.
                call.reject(e.getMessage() != null ? e.getMessage() : "Pareamento falhou.");
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!guard(call)) return;
        // Boolean.TRUE.equals turns a null result from getBoolean into false.
        final boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        io.execute(() -> {
            try {
                call.resolve(js(client().status(force)));
            } catch (Exception e) {
                // A failed status check still resolves, with paired taken from the stored pairing,
                // ok false and the error message, so the page receives state rather than an
                // exception.
                JSObject r = new JSObject();
                r.put("paired", client().isPaired());
                r.put("ok", false);
                r.put("error", e.getMessage());
                call.resolve(r); // estado, não exceção
            }
        });
    }

    @PluginMethod
    public void print(PluginCall call) {
        if (!guard(call)) return;
        final String kind = call.getString("kind", "");
        final String data = call.getString("data");
        final String html = call.getString("html");
        final String printer = emptyToNull(call.getString("printer"));
        final String source = emptyToNull(call.getString("source"));
        io.execute(() -> {
            // Resolves with the object PrintClient.print returns; kind, data and html are passed
            // on unchanged.
            JSONObject r = client().print(kind, data, html, printer, source);
            call.resolve(js(r));
        });
    }

    @PluginMethod
    public void unpair(PluginCall call) {
        if (!guard(call)) return;
        // Runs directly on the calling thread, unlike the pooled methods.
        client().unpair();
        call.resolve();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        if (!guard(call)) return;
        Intent i = new Intent(getContext(), PrinterSetupActivity.class);
        // NEW_TASK lets the plugin's context start the activity even when that context is not an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    private static String emptyToNull(String s) {
        // Examples: null, "  " and the text "null" all become null; " Caixa1 " becomes "Caixa1".
        return (s == null || s.trim().isEmpty() || "null".equals(s)) ? null : s.trim();
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts running tasks and discards queued ones before Capacitor's own cleanup.
        io.shutdownNow();
        super.handleOnDestroy();
    }

    private static String hostOf(String url) {
        try {
            // Returns the URL's host, or null if parsing throws.
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
