/*
 * Talks to a print agent on the store's private network over plain HTTP, in two stages: pairing,
 * then authenticated calls. pair checks the IP, port and six-digit code, posts them, encrypts the
 * returned bearer token with a keystore AES-GCM key and stores it with host and port in private
 * preferences. status and print read that state under the instance lock, make the network call
 * outside it, and return JSON rather than throwing. Every URL encodes the IPv4 into a hostname
 * that the custom resolver only turns back into an address when it is private. A health snapshot
 * is cached for ten seconds and dropped after pairing, unpairing or any failed call. discover
 * lists agents announced over NSD, for use before pairing.
 */
package xyz.belrovel.pdv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente da API LAN do PHSistemas PDV Print Agent.
 *
 * <p>TODO o trafego LAN sai por este cliente nativo, restrito por codigo a IPs privados:
 * a URL leva o IP codificado num nome {@code lan.phsprint.internal} e o DNS foi
 * substituido por um resolvedor que responde SO esses nomes, e apenas quando o
 * prefixo nomeia um IPv4 privado.
 *
 * <p>O token NUNCA sai em texto puro: e guardado via Android Keystore (AES-GCM) e so
 * vai no cabeçalho {@code Authorization} a um host ja validado como LAN.
 */
public final class PrintClient {

    /**
     * Used by port() when nothing is stored; pair itself only accepts ports from 1024 to 65535.
     */
    public static final int DEFAULT_PORT = 9101;
    /**
     * status reuses lastHealth while it is younger than this, unless force is set.
     */
    private static final long HEALTH_CACHE_MS = 10000L;
    /**
     * This preferences file holds host, port, agent_name, agent_version, device_id, token_iv and
     * token_enc; unpair clears all of them at once.
     */
    private static final String PREFS = "phs_lan_print";
    /**
     * key() creates the key under this alias on first use and reuses it afterwards; unpair leaves
     * it in place.
     */
    private static final String KEY_ALIAS = "phs_lan_print_token_v1";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET = MediaType.get("application/octet-stream");

    /**
     * Created lazily by get under the class lock, so concurrent first calls still share one
     * instance.
     */
    private static PrintClient instance;

    /**
     * Outcome of one exec call; status 0 means no HTTP response arrived at all.
     */
    public static final class Result {
        /** HTTP status; 0 = falha de rede/sem resposta HTTP. */
        public final int status;
        public final JSONObject json; // pode ser null (resposta nao-JSON)
        public final String error;    // mensagem legivel quando nao ok

        Result(int status, JSONObject json, String error) {
            this.status = status;
            this.json = json;
            this.error = error;
        }

        /**
         * Needs a 2xx code and also a JSON body whose ok field is true: a 200 carrying
         * {"ok":false}, or a 200 with an HTML body (json null), both count as failures.
         */
        public boolean ok() {
            return status >= 200 && status < 300 && json != null && json.optBoolean("ok", false);
        }
    }

    public static synchronized PrintClient get(Context ctx) {
        // Keeps the application context, never the caller's, because the instance lives as long as
        // the process.
        if (instance == null) instance = new PrintClient(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final SharedPreferences prefs;
    private final OkHttpClient http;
    private final OkHttpClient httpFast; // timeouts curtos pro health

    /**
     * Last successful health snapshot; read and written only while holding this, and null whenever
     * it must not be reused.
     */
    private JSONObject lastHealth;
    /**
     * Wall-clock millis of the write to lastHealth, compared against HEALTH_CACHE_MS.
     */
    private long lastHealthAt;

    private PrintClient(Context ctx) {
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Resolvedor obrigatorio: so resolve nomes lan.phsprint.internal que codificam um
        // IPv4 privado. Entradas malformadas falham fechadas, sem mandar nada para DNS publico.
        Dns lanOnly = hostname -> {
            String ip = ipFromLanName(hostname);
            if (ip == null) throw new UnknownHostException("Somente o Agent na rede privada da loja.");
            // The argument is already a dotted literal, so getByName parses it instead of
            // performing a lookup.
            return Collections.singletonList(InetAddress.getByName(ip));
        };
        // Long timeouts suit pairing and printing, where the agent may take a while to answer.
        this.http = new OkHttpClient.Builder()
                .dns(lanOnly)
                // Sem redirects: nunca seguir redirect de endereço privado pra outro lugar.
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .build();
        // newBuilder shares the pool and dispatcher and keeps the LAN-only resolver and the
        // no-redirect settings; only the timeouts are shortened, for health checks.
        this.httpFast = http.newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .callTimeout(2800, TimeUnit.MILLISECONDS)
                .build();
    }

    // =====================================================================
    // Validação de host LAN
    // =====================================================================

    /** IPv4 em faixa privada. */
    public static boolean isPrivateIPv4(String host) {
        if (host == null) return false;
        // trim tolerates surrounding spaces typed by the user; exactly four dot-separated parts
        // are required, so 10.1.1 is rejected.
        String[] p = host.trim().split("\\.");
        if (p.length != 4) return false;
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            // The regex runs before parseInt, so signs, spaces or empty parts are rejected without
            // a NumberFormatException; a part like 01 is accepted and read as 1.
            if (!p[i].matches("\\d{1,3}")) return false;
            b[i] = Integer.parseInt(p[i]);
            if (b[i] > 255) return false;
        }
        if (b[0] == 10) return true;                                  // 10.0.0.0/8
        if (b[0] == 172 && b[1] >= 16 && b[1] <= 31) return true;     // 172.16.0.0/12
        if (b[0] == 192 && b[1] == 168) return true;                  // 192.168.0.0/16
        return false;                                                  // 127, 169.254 etc.
    }

    /**
     * url appends this suffix and ipFromLanName strips it; both rely on the same constant, so the
     * encoding round-trips.
     */
    private static final String LAN_SUFFIX = ".lan.phsprint.internal";

    /** IPv4 em faixa privada a partir do nome LAN usado na URL; null se nao for um. */
    static String ipFromLanName(String hostname) {
        if (hostname == null) return null;
        // Lower-cased first, so the suffix matches whatever case the name arrives in.
        String h = hostname.toLowerCase();
        if (!h.endsWith(LAN_SUFFIX)) return null;
        // Reverses url's encoding: dashes in the prefix become dots again before the private-range
        // check.
        String ip = h.substring(0, h.length() - LAN_SUFFIX.length()).replace('-', '.');
        return isPrivateIPv4(ip) ? ip : null;
    }

    /** URL com o IP codificado num nome lan.phsprint.internal. */
    private static String url(String host, int port, String path) {
        return "http://" + host.replace('.', '-') + LAN_SUFFIX + ":" + port + path;
    }

    // =====================================================================
    // Criptografia + preferencias
    // =====================================================================

    private SecretKey key() throws Exception {
        // Returns the existing AES key for KEY_ALIAS, or generates a 256-bit GCM key without
        // padding inside the Android keystore on first call.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            // Assumes the alias holds a secret-key entry, which is the only kind this method
            // creates.
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private void saveToken(String token) throws Exception {
        // Initialising without parameters lets the provider pick a fresh IV per encryption; that
        // IV is stored next to the ciphertext because decryption needs it.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // apply writes asynchronously, but the in-memory preferences update at once, so a
        // loadToken right after sees the new values.
        prefs.edit()
                .putString("token_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .putString("token_enc", Base64.encodeToString(enc, Base64.NO_WRAP))
                .apply();
    }

    private String loadToken() {
        // Any failure, such as a missing key, a corrupt Base64 value or a GCM tag mismatch,
        // becomes null; callers treat null as "pair again".
        try {
            String iv = prefs.getString("token_iv", null);
            String enc = prefs.getString("token_enc", null);
            if (iv == null || enc == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(enc, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    // Estado do pareamento
    // =====================================================================

    public synchronized boolean isPaired() {
        // Checks host and token_enc only; a missing token_iv shows up later as a null from
        // loadToken.
        return prefs.getString("host", null) != null && prefs.getString("token_enc", null) != null;
    }

    public synchronized String host() { return prefs.getString("host", null); }
    public synchronized int port() { return prefs.getInt("port", DEFAULT_PORT); }
    public synchronized String agentName() { return prefs.getString("agent_name", null); }

    public synchronized void unpair() {
        // Resetting the cache too keeps status from answering with the old agent's snapshot.
        prefs.edit().clear().apply(); // token cifrado some junto (chave fica no Keystore, sem efeito)
        lastHealth = null;
        lastHealthAt = 0;
    }

    private static String deviceName() {
        // Joined from manufacturer and model and trimmed; the fallback is used when both are
        // blank. Sent at pairing and printed on the test receipt.
        String m = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return m.isEmpty() ? "Aparelho Android" : m;
    }

    // =====================================================================
    // Chamadas ao Agent
    // =====================================================================

    private Result exec(OkHttpClient client, Request req) {
        // try-with-resources closes the response in every case; the whole body is read as text
        // before the response closes.
        try (Response r = client.newCall(req).execute()) {
            String body = r.body() != null ? r.body().string() : "";
            JSONObject j = null;
            // A non-JSON body, e.g. an HTML error page, leaves j null, which makes Result.ok()
            // false.
            try { j = new JSONObject(body); } catch (Exception ignored) { }
            String err = j != null ? j.optString("error", null) : null;
            // Example: a 500 with no error field gives the message with code 500; a 2xx reply
            // keeps err null even when the body is not JSON.
            if (err == null && !r.isSuccessful()) err = "O caixa respondeu HTTP " + r.code();
            return new Result(r.code(), j, err);
        } catch (IOException e) {
            // Timeouts and refused connections arrive here as IOException; they are reported as
            // status 0 with the exception text or class name.
            String m = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return new Result(0, null,
                    "Sem conexão com o caixa (" + m + "). "
                    + "Confira o Wi-Fi da loja e se o Agent está ligado.");
        }
    }

    /** Request pra {@code path} pelo nome LAN do host, com Host = ip:porta. */
    private Request.Builder base(String host, int port, String path) {
        // The URL carries the encoded name so the resolver can check it, while the Host header
        // carries the real ip:port the agent is reached at.
        return new Request.Builder()
                .url(url(host, port, path))
                .header("Host", host + ":" + port)
                .header("User-Agent", "PHSistemasPDV-Android/1.0.0");
    }

    /**
     * Pareia: valida o IP privado + codigo e guarda token cifrado. Bloqueante.
     */
    public synchronized JSONObject pair(String host, int port, String code) throws Exception {
        // All input checks run before any network call; bad input raises IllegalArgumentException
        // and a refusal or malformed reply raises IllegalStateException.
        String ip = host == null ? "" : host.trim();
        if (!isPrivateIPv4(ip)) {
            throw new IllegalArgumentException("Informe o IP do caixa na rede da loja (ex.: 192.168.0.50).");
        }
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("Porta inválida.");
        // Non-digits are stripped, so 123 456 and 123-456 both become 123456; any other count of
        // digits is rejected.
        String c = code == null ? "" : code.replaceAll("\\D", "");
        if (c.length() != 6) throw new IllegalArgumentException("O código tem 6 dígitos.");

        JSONObject body = new JSONObject()
                .put("code", c)
                .put("deviceName", deviceName());

        Request.Builder req = base(ip, port, "/lan/pair")
                .post(RequestBody.create(body.toString(), JSON));
        Result r = exec(http, req.build());
        if (!r.ok()) throw new IllegalStateException(r.error != null ? r.error : "Pareamento recusado.");

        // r.ok() already guaranteed r.json is non-null here.
        String token = r.json.optString("token", "");
        // Token esperado: 43 chars base64url.
        if (!token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalStateException("Resposta inválida do caixa.");
        }
        // The token is stored before host; if saveToken throws, nothing is written and the prior
        // pairing state stays as it was.
        saveToken(token);
        // The IP stands in for the agent's name when the reply has none.
        String agentName = r.json.optString("agentName", ip);
        prefs.edit()
                .putString("host", ip)
                .putInt("port", port)
                .putString("agent_name", agentName)
                .putString("agent_version", r.json.optString("agentVersion", ""))
                .putString("device_id", r.json.optString("deviceId", ""))
                .apply();
        // Forces the next status call to query the newly paired agent.
        lastHealth = null;
        return new JSONObject().put("agentName", agentName);
    }

    /**
     * GET /lan/health com o token. Cacheado por ~10s, salvo com {@code force}.
     */
    public JSONObject status(boolean force) throws Exception {
        // The lock covers reading prefs, the token and the cache only; the network call of up to
        // 2.8 s runs unlocked, so pair, print and getters are not blocked meanwhile.
        JSONObject out = new JSONObject();
        String host;
        int port;
        String token;
        synchronized (this) {
            out.put("paired", isPaired());
            // Unpaired returns {paired:false, ok:false} without touching the network.
            if (!isPaired()) return out.put("ok", false);
            host = host();
            port = port();
            token = loadToken();
            out.put("host", host).put("port", port).put("agentName", agentName());
            // Example: a snapshot taken 4 s ago is merged and returned; one taken 11 s ago, or any
            // call with force true, triggers a new request.
            if (!force && lastHealth != null && System.currentTimeMillis() - lastHealthAt < HEALTH_CACHE_MS) {
                return merge(out, lastHealth);
            }
        }
        // Checked outside the lock; a stored but undecryptable token is reported instead of
        // sending an empty bearer.
        if (token == null) {
            return out.put("ok", false).put("error", "Token ilegível neste aparelho — pareie de novo.");
        }
        Result r = exec(httpFast, base(host, port, "/lan/health")
                .header("Authorization", "Bearer " + token).get().build());
        JSONObject h = new JSONObject();
        if (r.ok()) {
            // Resposta do agent vem achatada ({ok, agentName, printers, ...}); copia os campos usados.
            h.put("ok", true);
            h.put("agentName", r.json.optString("agentName", agentName()));
            h.put("agentVersion", r.json.optString("agentVersion", ""));
            // Missing printers become an empty array, so callers can always iterate.
            h.put("printers", r.json.optJSONArray("printers") != null ? r.json.optJSONArray("printers") : new JSONArray());
            // defaultPrinter is copied only when present and not JSON null.
            if (!r.json.isNull("defaultPrinter")) h.put("defaultPrinter", r.json.optString("defaultPrinter"));
            synchronized (this) {
                // Kept only while the pairing that was asked is still stored: an unpair or a new
                // pair during the request must not get the old agent's snapshot or name.
                if (token.equals(loadToken())) {
                    lastHealth = h; lastHealthAt = System.currentTimeMillis();
                    // The agent's current name is persisted too, so agentName() reflects later
                    // renames.
                    prefs.edit().putString("agent_name", h.optString("agentName")).apply();
                }
            }
        } else {
            h.put("ok", false);
            // 401 means the agent no longer accepts this token; other failures keep exec's
            // message, which can be null.
            h.put("error", r.status == 401
                    ? "Este aparelho foi revogado no caixa — pareie de novo."
                    : r.error);
            // A failed check drops the cache, so the next call queries again instead of reusing an
            // older healthy result.
            synchronized (this) { lastHealth = null; }
        }
        return merge(out, h);
    }

    private static JSONObject merge(JSONObject a, JSONObject b) throws Exception {
        // Copies a through a string round-trip so neither a nor the cached lastHealth is modified;
        // b's keys then override a's, e.g. the health agentName replaces the stored one.
        JSONObject o = new JSONObject(a.toString());
        Iterator<String> it = b.keys();
        while (it.hasNext()) { String k = it.next(); o.put(k, b.get(k)); }
        return o;
    }

    /**
     * Impressão na rede; a rota sai do kind —
     * <ul>
     *   <li>{@code raw}: bytes em base64 para /lan/print.</li>
     *   <li>{@code html}: /lan/print-html.</li>
     *   <li>{@code drawer}: /lan/open-drawer.</li>
     * </ul>
     * Retorna {ok, printer?, error?}.
     */
    public JSONObject print(String kind, String base64, String html, String printer, String source) {
        // Never throws: every outcome, including bad arguments and exceptions, is returned as {ok,
        // printer?, error?}.
        JSONObject out = new JSONObject();
        try {
            String host;
            int port;
            String token;
            synchronized (this) {
                if (!isPaired()) return out.put("ok", false).put("error", "Aparelho não pareado com nenhum caixa.");
                host = host();
                port = port();
                token = loadToken();
            }
            if (token == null) {
                return out.put("ok", false).put("error", "Token ilegível neste aparelho — pareie de novo.");
            }
            Request.Builder b;
            if ("raw".equals(kind)) {
                if (base64 == null || base64.isEmpty()) return out.put("ok", false).put("error", "Nada para imprimir.");
                // DEFAULT decoding tolerates line breaks; invalid Base64 throws
                // IllegalArgumentException, caught at the end and turned into an error result.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                b = base(host, port, "/lan/print").post(RequestBody.create(bytes, OCTET));
            } else if ("html".equals(kind)) {
                if (html == null || html.trim().isEmpty()) return out.put("ok", false).put("error", "HTML vazio.");
                JSONObject body = new JSONObject().put("html", html);
                // The printer and source go into the JSON body here and also into the headers
                // below.
                if (printer != null) body.put("printerName", printer);
                if (source != null) body.put("source", source);
                b = base(host, port, "/lan/print-html").post(RequestBody.create(body.toString(), JSON));
            } else if ("drawer".equals(kind)) {
                // Opening the drawer posts an empty body; only the route and headers matter.
                b = base(host, port, "/lan/open-drawer").post(RequestBody.create(new byte[0], OCTET));
            } else {
                return out.put("ok", false).put("error", "Tipo de impressão desconhecido: " + kind);
            }
            b.header("Authorization", "Bearer " + token);
            // Empty strings are treated like null and send no header. Header values must be ASCII,
            // so the names go percent-encoded as UTF-8 (Salão becomes Sal%C3%A3o).
            if (printer != null && !printer.isEmpty()) b.header("X-Printer", Uri.encode(printer));
            if (source != null && !source.isEmpty()) b.header("X-Printer-Source", Uri.encode(source));

            // Uses the long-timeout client, since printing may take well beyond the health
            // timeouts.
            Result r = exec(http, b.build());
            if (r.ok()) {
                // The printer name comes from the agent's reply, empty when it sends none.
                return out.put("ok", true).put("printer", r.json.optString("printer", ""));
            }
            String err = r.status == 401
                    ? "Este aparelho foi revogado no caixa — pareie de novo."
                    : r.error;
            // Any print failure invalidates the health cache, so the next status call rechecks the
            // agent.
            synchronized (this) { lastHealth = null; }
            return out.put("ok", false).put("error", err != null ? err : "Falha ao imprimir.");
        } catch (Exception e) {
            // Nested try because JSONObject.put declares a checked exception; a null message is
            // written as the text null.
            try { return out.put("ok", false).put("error", String.valueOf(e.getMessage())); } catch (Exception ignore) { return out; }
        }
    }

    // =====================================================================
    // Cupom de teste (RAW ESC/POS em ASCII)
    // =====================================================================

    public static String testReceiptBase64(String agentName) {
        // Locale.US fixes the digits; the time is formatted in the device's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        String now = fmt.format(new Date());
        // The blank lines after the date are sent before the cut bytes.
        String text = "PHSistemas PDV - TESTE DE IMPRESSAO\n"
                + "Impressao pela rede (app Android)\n"
                + "Caixa: " + ascii(agentName) + "\n"
                + "Aparelho: " + ascii(deviceName()) + "\n"
                + "Data: " + now + "\n\n\n\n";
        // ESC @ (init) + texto ASCII + GS V 1 (corte parcial).
        byte[] head = new byte[]{0x1B, 0x40};
        // Encoding as US_ASCII is exact here: ascii() already filtered the variable parts and the
        // fixed text has no accents.
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] cut = new byte[]{0x1D, 0x56, 0x01};
        // The array is sized for the three parts end to end; with body length n it holds 2 + n + 3
        // bytes.
        byte[] all = new byte[head.length + body.length + cut.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        System.arraycopy(cut, 0, all, head.length + body.length, cut.length);
        // NO_WRAP gives a single line, ready to pass as the base64 argument of print("raw", ...).
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /** Achata acentos e remove nao-imprimiveis pro texto ASCII do cupom RAW. */
    private static String ascii(String s) {
        if (s == null) return "-";
        // NFD splits accented letters into a base letter plus a combining mark, and the regex then
        // drops the marks: São João becomes Sao Joao. Newlines and other control characters are
        // removed too.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return n.replaceAll("[^\\x20-\\x7E]", "");
    }

    // =====================================================================
    // Descoberta automática (mDNS _phsprint._tcp)
    // =====================================================================

    /** Varre o NsdManager por {@code timeoutMs} e devolve [{name, host, port}]. Bloqueante. */
    public JSONArray discover(long timeoutMs) throws Exception {
        // Blocks with sleeps and latch waits, so it must run off the main thread.
        NsdManager nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        // Filled by NSD callbacks on another thread, hence the synchronized wrapper.
        final List<NsdServiceInfo> found = Collections.synchronizedList(new ArrayList<NsdServiceInfo>());
        // Keyed by ip:port, so a service announced twice yields one entry; LinkedHashMap keeps
        // first-seen order.
        final Map<String, JSONObject> results = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

        final NsdManager.DiscoveryListener dl = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onDiscoveryStopped(String serviceType) { }
            // Only found services are recorded; lost services are ignored, so an entry stays for
            // the whole scan once seen.
            @Override public void onServiceFound(NsdServiceInfo info) { found.add(info); }
            @Override public void onServiceLost(NsdServiceInfo info) { }
        };
        nsd.discoverServices("_phsprint._tcp", NsdManager.PROTOCOL_DNS_SD, dl);

        // The window is clamped to 1.5–10 s: 500 becomes 1500, 30000 becomes 10000, 5000 stays
        // 5000.
        long until = System.currentTimeMillis() + Math.max(1500, Math.min(timeoutMs, 10000));
        int resolvedIter = 0;
        try {
            while (System.currentTimeMillis() < until) {
                NsdServiceInfo next = null;
                synchronized (found) {
                    // resolvedIter walks found in arrival order, so each service is resolved once;
                    // the lock is needed because callbacks keep appending.
                    if (resolvedIter < found.size()) next = found.get(resolvedIter++);
                }
                // Polls every 150 ms until a new service arrives or the window ends.
                if (next == null) { Thread.sleep(150); continue; }
                // Resolves one service at a time; each wait is at least 500 ms, so the scan can run
                // somewhat past until.
                resolveInto(nsd, next, results, Math.max(500, until - System.currentTimeMillis()));
            }
        } finally {
            // Discovery stops even when the wait is interrupted. Errors from stopping, e.g. when
            // discovery never started, are ignored so the collected results are still returned.
            try { nsd.stopServiceDiscovery(dl); } catch (Exception ignore) { }
        }

        JSONArray arr = new JSONArray();
        // Iterated under the map's lock, because a resolve callback that timed out earlier may
        // still be writing.
        synchronized (results) { for (JSONObject o : results.values()) arr.put(o); }
        return arr;
    }

    private static void resolveInto(NsdManager nsd, NsdServiceInfo info,
                                    final Map<String, JSONObject> out, long waitMs) throws InterruptedException {
        // Released by either callback, letting resolveInto return as soon as resolution succeeds
        // or fails.
        final CountDownLatch latch = new CountDownLatch(1);
        nsd.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo s, int errorCode) { latch.countDown(); }
            @Override public void onServiceResolved(NsdServiceInfo s) {
                try {
                    // API 34+: primeiro IPv4 privado da lista; antes disso getHost() (deprecated).
                    String ip = null;
                    // On API 34 and later the first private IPv4 in the address list wins; IPv6
                    // and public addresses are skipped.
                    if (Build.VERSION.SDK_INT >= 34) {
                        for (InetAddress a : s.getHostAddresses()) {
                            String addr = a.getHostAddress();
                            if (isPrivateIPv4(addr)) { ip = addr; break; }
                        }
                    } else if (s.getHost() != null) {
                        @SuppressWarnings("deprecation")
                        String h = s.getHost().getHostAddress();
                        if (isPrivateIPv4(h)) ip = h;
                    }
                    if (ip != null) {
                        String name = s.getServiceName();
                        Map<String, byte[]> attr = s.getAttributes();
                        // A non-empty TXT attribute name replaces the announced service name.
                        byte[] n = attr != null ? attr.get("name") : null;
                        if (n != null && n.length > 0) name = new String(n, StandardCharsets.UTF_8);
                        // Only services with a private IPv4 are stored, so every result can be
                        // passed straight to pair.
                        out.put(ip + ":" + s.getPort(), new JSONObject()
                                .put("name", name).put("host", ip).put("port", s.getPort()));
                    }
                } catch (Exception ignore) { } finally { latch.countDown(); }
            }
        });
        // Waits at most 4 s; on timeout the method returns, and a late callback can still add its
        // entry to out.
        latch.await(Math.min(waitMs, 4000), TimeUnit.MILLISECONDS);
    }

}
