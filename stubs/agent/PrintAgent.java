/*
 * Stand-in for the print agent on the store PC (the program the app pairs with): a small HTTP server
 * answering the LAN calls that PrintClient makes, announced over mDNS as _phsprint._tcp with a TXT
 * name. It shows a six-digit pairing code on its console, hands out 43-character base64url tokens,
 * and its printers are files in a spool folder that receive what is printed (raw bytes, HTML, or the
 * ESC/POS drawer kick); jobs.log there lists each job with its printer, kind and source.
 * Console: "revogar <aparelho>" revokes a paired device, "codigo" shows a new pairing code.
 * Settings (system properties): agent.bind (default $LAN_IP), agent.port (9101), agent.name,
 * agent.printers (comma list, the first is the default), agent.spool (folder).
 */
package agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintAgent {

    static final String VERSION = "2.5.6";
    /** ESC p 0: pulse on the drawer pin. */
    static final byte[] DRAWER_KICK = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    final String name;
    final List<String> printers;
    final Path spool;
    private final InetAddress bind;
    private final int port;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** token -> device id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger devices = new AtomicInteger();
    private volatile String code;
    private JmDNS mdns;

    public PrintAgent(String bind, int port, String name, List<String> printers, Path spool) throws IOException {
        this.bind = InetAddress.getByName(bind);
        this.port = port;
        this.name = name;
        this.printers = printers;
        this.spool = Files.createDirectories(spool);
        http = HttpServer.create(new InetSocketAddress(this.bind, port), 0);
        http.createContext("/lan/", this::handle);
        newCode();
    }

    public PrintAgent start() throws IOException {
        http.start();
        mdns = JmDNS.create(bind, name);
        mdns.registerService(ServiceInfo.create("_phsprint._tcp.local.", name, port, 0, 0, Map.of("name", name)));
        System.out.println("Agent \"" + name + "\" em " + bind.getHostAddress() + ":" + port + ", impressoras " + printers
                + " (" + spool.toAbsolutePath() + "). Código de pareamento: " + code);
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        mdns.close();
    }

    /** The code the "Parear dispositivo" window shows. */
    public String code() {
        return code;
    }

    public String newCode() {
        code = String.format("%06d", random.nextInt(1_000_000));
        return code;
    }

    public void revoke(String device) {
        tokens.values().removeIf(device::equals);
        System.out.println("Aparelho " + device + " revogado.");
    }

    /** A refused call: HTTP status and the agent's error text. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(ex).toString();
        } catch (Refusal r) {
            status = r.status;
            reply = "{\"ok\":false,\"error\":" + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            reply = "{\"ok\":false,\"error\":" + JSONObject.quote("Pedido inválido: " + e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/lan/pair")) return pair(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String device = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (device == null) throw new Refusal(401, "Aparelho não autorizado.");
        String printer = header(ex, "X-Printer");
        String source = header(ex, "X-Printer-Source");
        switch (path) {
            case "/lan/health":
                return new JSONObject().put("ok", true).put("agentName", name).put("agentVersion", VERSION)
                        .put("printers", new JSONArray(printers)).put("defaultPrinter", printers.get(0));
            case "/lan/print":
                return print(printer, "raw", source, body);
            case "/lan/print-html":
                JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
                return print(printer != null ? printer : j.optString("printerName", null), "html",
                        source != null ? source : j.optString("source", null),
                        j.getString("html").getBytes(StandardCharsets.UTF_8));
            case "/lan/open-drawer":
                return print(printer, "drawer", source, DRAWER_KICK);
            default:
                throw new Refusal(404, "Rota desconhecida: " + path);
        }
    }

    /** The printer and source headers come percent-encoded as UTF-8. */
    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    private synchronized JSONObject pair(JSONObject req) throws Exception {
        if (!code.equals(req.optString("code"))) throw new Refusal(403, "Código de pareamento incorreto.");
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        String device = "aparelho-" + devices.incrementAndGet();
        tokens.put(token, device);
        System.out.println("Pareado: " + req.optString("deviceName") + " (" + device + "). Novo código: " + newCode());
        return new JSONObject().put("ok", true).put("token", token).put("agentName", name)
                .put("agentVersion", VERSION).put("deviceId", device);
    }

    private synchronized JSONObject print(String printer, String kind, String source, byte[] data) throws Exception {
        String p = printer != null && !printer.isEmpty() ? printer : printers.get(0);
        if (!printers.contains(p)) throw new Refusal(404, "Impressora desconhecida: " + p);
        Files.write(spool.resolve(p + ".prn"), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String job = p + "\t" + kind + "\t" + source + "\t" + data.length + " bytes\n";
        Files.writeString(spool.resolve("jobs.log"), job, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.print("Impresso: " + job);
        return new JSONObject().put("ok", true).put("printer", p);
    }

    public static void main(String[] args) throws Exception {
        PrintAgent agent = new PrintAgent(System.getProperty("agent.bind", System.getenv("LAN_IP")),
                Integer.getInteger("agent.port", 9101),
                System.getProperty("agent.name", "Caixa 1"),
                Arrays.asList(System.getProperty("agent.printers", "Balcao,Cozinha").split(",")),
                Paths.get(System.getProperty("agent.spool", "target/spool"))).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The server goes on serving after the console closes.
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("revogar") && w.length > 1) agent.revoke(w[1]);
            else if (w[0].equals("codigo")) System.out.println("Código de pareamento: " + agent.newCode());
        }
    }
}
