package xyz.belrovel.pdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static xyz.belrovel.pdv.LanJobsTest.LAN_IP;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.PrintAgent;

/** The rules that the LAN jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrintClientTest {

    private static final String REVOKED = "Este aparelho foi revogado no caixa — pareie de novo.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PrintClient client;
    private PrintAgent agent;
    private Path spool;

    @Before
    public void freshDevice() throws Exception {
        LanJobsTest.freshProcess();
        client = PrintClient.get(RuntimeEnvironment.getApplication());
    }

    private void pairWithAgent() throws Exception {
        spool = tmp.newFolder().toPath();
        agent = LanJobsTest.agentAt(spool);
        client.pair(LAN_IP, 9101, agent.code());
    }

    @After
    public void stopAgent() throws Exception {
        if (agent != null) agent.stop();
    }

    @Test
    public void onlyPrivateIPv4AddressesAndTheirLanNamesAreReached() {
        for (String ip : new String[]{"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.50", " 192.168.1.2 "}) {
            assertTrue(ip, PrintClient.isPrivateIPv4(ip));
        }
        for (String ip : new String[]{"172.15.0.1", "172.32.0.1", "192.169.0.1", "127.0.0.1", "169.254.0.1",
                "8.8.8.8", "10.1.1", "10.1.1.1.1", "10.1.1.256", "10.+1.1.1", "", null}) {
            assertFalse(ip, PrintClient.isPrivateIPv4(ip));
        }
        assertEquals("10.77.0.2", PrintClient.ipFromLanName("10-77-0-2.LAN.phsprint.internal"));
        assertNull(PrintClient.ipFromLanName("8-8-8-8.lan.phsprint.internal"));
        assertNull(PrintClient.ipFromLanName("10-77-0-2.lan.phsprint.internal.example"));
        assertNull(PrintClient.ipFromLanName("primary.example"));
    }

    @Test
    public void pairingChecksItsInputFirstAndStoresNothingWhenRefused() throws Exception {
        spool = tmp.newFolder().toPath();
        agent = LanJobsTest.agentAt(spool);
        String code = agent.code();
        assertEquals("Informe o IP do caixa na rede da loja (ex.: 192.168.0.50).", assertThrows(
                IllegalArgumentException.class, () -> client.pair("8.8.8.8", 9101, code)).getMessage());
        assertEquals("Porta inválida.", assertThrows(
                IllegalArgumentException.class, () -> client.pair(LAN_IP, 1023, code)).getMessage());
        assertEquals("O código tem 6 dígitos.", assertThrows(
                IllegalArgumentException.class, () -> client.pair(LAN_IP, 9101, code + "1")).getMessage());
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);
        assertEquals("Código de pareamento incorreto.", assertThrows(
                IllegalStateException.class, () -> client.pair(LAN_IP, 9101, wrong)).getMessage());

        HttpServer odd = HttpServer.create(new InetSocketAddress(LAN_IP, 9102), 0);
        odd.createContext("/", ex -> {
            byte[] b = "{\"ok\":true,\"token\":\"curto\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        odd.start();
        try {
            assertEquals("Resposta inválida do caixa.", assertThrows(
                    IllegalStateException.class, () -> client.pair(LAN_IP, 9102, code)).getMessage());
        } finally {
            odd.stop(0);
        }
        assertFalse(client.isPaired());

        client.pair(LAN_IP, 9101, code.substring(0, 3) + " " + code.charAt(3) + "-" + code.substring(4));
        assertTrue(client.isPaired());
    }

    @Test
    public void statusIsCachedUnlessForcedAndTellsOfARevokedDevice() throws Exception {
        JSONObject unpaired = client.status(false);
        assertFalse(unpaired.getBoolean("paired"));
        assertFalse(unpaired.getBoolean("ok"));
        assertFalse(unpaired.has("error"));

        pairWithAgent();
        String device = RuntimeEnvironment.getApplication()
                .getSharedPreferences("phs_lan_print", Context.MODE_PRIVATE).getString("device_id", null);
        assertTrue(client.status(false).getBoolean("ok"));
        agent.revoke(device);
        assertTrue(client.status(false).getBoolean("ok"));
        assertEquals(REVOKED, client.status(true).getString("error"));
        // The refusal dropped the cache: the next call asks again.
        assertEquals(REVOKED, client.status(false).getString("error"));
    }

    @Test
    public void printRefusesWhatItCannotSendAndHandsPrinterAndSourceOn() throws Exception {
        assertEquals("Aparelho não pareado com nenhum caixa.", client.print("raw", "QQ==", null, null, null).getString("error"));
        pairWithAgent();
        assertEquals("Nada para imprimir.", client.print("raw", "", null, null, null).getString("error"));
        assertEquals("HTML vazio.", client.print("html", null, "  ", null, null).getString("error"));
        assertEquals("Tipo de impressão desconhecido: fax", client.print("fax", "QQ==", null, null, null).getString("error"));
        assertFalse(client.print("raw", "Q", null, null, null).getBoolean("ok"));
        assertEquals("Impressora desconhecida: Fiscal", client.print("drawer", null, null, "Fiscal", null).getString("error"));

        JSONObject r = client.print("raw", "QQ==", null, "Cozinha", "pedido-42");
        assertEquals("Cozinha", r.getString("printer"));
        assertEquals("Cozinha\traw\tpedido-42\t1 bytes\n", Files.readString(spool.resolve("jobs.log")));
    }

    @Test
    public void theTestReceiptIsAsciiEscPosBetweenInitAndCut() {
        byte[] r = Base64.decode(PrintClient.testReceiptBase64("São João\u0007"), Base64.DEFAULT);
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(r, 2));
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x01}, Arrays.copyOfRange(r, r.length - 3, r.length));
        assertTrue(new String(r, StandardCharsets.US_ASCII).contains("\nCaixa: Sao Joao\n"));
        for (byte b : r) assertTrue(b >= 0);
    }
}
