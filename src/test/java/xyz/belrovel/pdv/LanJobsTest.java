/*
 * Robolectric tests that drive the LAN print jobs through the two ways the app reaches them: the
 * page bridge (Start.page on a MainActivity, with a method name and an argument object) and the
 * buttons and fields of PrinterSetupActivity. Most tests run against a real PrintAgent bound to
 * LAN_IP:9101, whose spool folder then shows what arrived. Before each test the PrintClient
 * singleton is cleared, and after it the agent is stopped. pairedPdv pairs a freshly launched
 * activity using the agent's current code, so startAgent must run first. Results are checked on
 * the answer's data object and on the spool files.
 */
package xyz.belrovel.pdv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agent.PrintAgent;
import device.Start;

/** The LAN jobs as the page (PHSNativePrint through Capacitor) and the setup screen reach them. */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {

    /**
     * Read from the environment, so every test that starts an agent or pairs needs it set to an
     * address of this machine. The agent binds to it and every pairing call targets it.
     */
    static final String LAN_IP = System.getenv("LAN_IP");

    /**
     * Gives each test its own spool folder, which is removed afterwards, so the .prn files and
     * jobs.log hold only that test's jobs.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by startAgent, so it stays null in tests that start no agent; stopAgent checks for
     * that.
     */
    PrintAgent agent;
    Path spool;

    /** A new app process: PrintClient is made anew from this test's application. */
    static void freshProcess() throws Exception {
        // Setting the static field to null makes the next PrintClient.get build a new client from
        // this test's application, so no pairing or state is carried over from an earlier test.
        Field f = PrintClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void freshDevice() throws Exception {
        // Runs before each test, so every test starts with no PrintClient instance.
        freshProcess();
    }

    /** The agent on the store PC, at $LAN_IP:9101 on the test LAN. */
    static PrintAgent agentAt(Path spool) throws Exception {
        // The first printer in the list is the agent's default, which is why jobs without a
        // printer land in Balcao. "Salão" also sends a non-ASCII name through the percent-encoded
        // printer header.
        return new PrintAgent(LAN_IP, 9101, "Caixa Teste", List.of("Balcao", "Cozinha", "Salão"), spool).start();
    }

    PrintAgent startAgent() throws Exception {
        // newFolder throws if the folder already exists, so startAgent can be called only once per
        // test.
        spool = tmp.newFolder("spool").toPath();
        agent = agentAt(spool);
        return agent;
    }

    @After
    public void stopAgent() throws Exception {
        if (agent != null) agent.stop();
    }

    static PrinterSetupActivity setupScreen() {
        return Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
    }

    static String screen(Activity a) {
        // Joins the text of every TextView under the decor view with newlines, so a check can look
        // for a phrase anywhere on the screen.
        return Start.texts(a.getWindow().getDecorView(), new ArrayList<>()).stream()
                .map(v -> v.getText().toString()).collect(Collectors.joining("\n"));
    }

    static TextView view(Activity a, String startsWith) {
        // Returns the first TextView whose text starts with the prefix, or null if there is none.
        // Start.await polls this until, for example, a found agent's entry appears.
        return Start.texts(a.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v.getText().toString().startsWith(startsWith)).findFirst().orElse(null);
    }

    /** Host, port and code fields. */
    static List<EditText> fields(Activity a) {
        // Tests rely on the order of the EditTexts: index 0 is host, 1 is port and 2 is the
        // pairing code.
        return Start.controls(a).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v)
                .collect(Collectors.toList());
    }

    static JSONObject data(JSONObject answer) throws Exception {
        // The whole answer is used as the failure message, so a refused call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    MainActivity pairedPdv() throws Exception {
        MainActivity pdv = MainActivityTest.launchPastFirstRun();
        // The code is read just before pairing. The agent issues a new code after each successful
        // pair, so an older code would be refused.
        JSONObject r = data(Start.page(pdv, "pair", "{host:'" + LAN_IP + "',port:9101,code:'" + agent.code() + "'}"));
        assertEquals("Caixa Teste", r.getString("agentName"));
        return pdv;
    }

    @Test
    public void discoverListsTheAgentAndATapFillsHostAndPort() throws Exception {
        startAgent();
        // The timeout bounds the mDNS search; only the first agent found is checked.
        JSONObject found = data(Start.page(MainActivityTest.launchPastFirstRun(), "discover", "{timeoutMs:1500}"))
                .getJSONArray("agents").getJSONObject(0);
        assertEquals("Caixa Teste", found.getString("name"));
        assertEquals(LAN_IP, found.getString("host"));
        assertEquals(9101, found.getInt("port"));

        PrinterSetupActivity s = setupScreen();
        view(s, "Procurar caixas na rede").performClick();
        // The search runs in the background, so the test waits until an entry labelled with the
        // agent's name appears before tapping it.
        Start.await(() -> view(s, "Caixa Teste") != null);
        view(s, "Caixa Teste").performClick();
        assertEquals(LAN_IP, fields(s).get(0).getText().toString());
        assertEquals("9101", fields(s).get(1).getText().toString());
    }

    @Test
    public void pairingFromTheSetupScreenStoresTheTokenEncrypted() throws Exception {
        startAgent();
        PrinterSetupActivity s = setupScreen();
        fields(s).get(0).setText(LAN_IP);
        // The port field is left as the screen fills it; the awaited status line expects 9101.
        fields(s).get(2).setText(agent.code());
        view(s, "Parear com este caixa").performClick();
        Start.await(() -> screen(s).contains("(" + LAN_IP + ":9101) — online"));

        SharedPreferences p = s.getSharedPreferences("phs_lan_print", Context.MODE_PRIVATE);
        assertNotNull(p.getString("token_enc", null));
        // A raw token is 32 random bytes in base64url without padding: 32 × 8 / 6 = 42.67, so 43
        // characters. No stored preference may look like one, which shows only the encrypted form
        // was kept.
        for (Object v : p.getAll().values()) assertFalse(String.valueOf(v).matches("[A-Za-z0-9_-]{43}"));
    }

    @Test
    public void statusShowsTheAgentOnlineWithItsPrinters() throws Exception {
        startAgent();
        JSONObject st = data(Start.page(pairedPdv(), "status", "{force:true}"));
        assertTrue(st.getBoolean("paired"));
        assertTrue(st.getBoolean("ok"));
        assertEquals("Caixa Teste", st.getString("agentName"));
        // The printers come back in the order the agent was given them.
        assertEquals("[\"Balcao\",\"Cozinha\",\"Salão\"]", st.getJSONArray("printers").toString());
        assertEquals("Balcao", st.getString("defaultPrinter"));
    }

    @Test
    public void printSendsRawHtmlDrawerAndTheTestReceiptToTheAgentsPrinters() throws Exception {
        startAgent();
        MainActivity pdv = pairedPdv();
        // "Cupom 1\n" is 8 UTF-8 bytes, which is why the first 8 bytes of Balcao.prn are compared
        // below.
        String raw = Base64.getEncoder().encodeToString("Cupom 1\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Balcao", data(Start.page(pdv, "print", "{kind:'raw',data:'" + raw + "'}")).getString("printer"));
        assertEquals("Cozinha", data(Start.page(pdv, "print",
                "{kind:'html',html:'<p>Comanda 7</p>',printer:'Cozinha'}")).getString("printer"));
        // With no printer named, the drawer kick also goes to the default printer, Balcao. It is
        // appended after the 8 raw bytes, so it occupies bytes 8 to 12.
        assertTrue(data(Start.page(pdv, "print", "{kind:'drawer'}")).getBoolean("ok"));
        assertEquals("Salão", data(Start.page(pdv, "print", "{kind:'drawer',printer:'Salão',source:'balcão'}"))
                .getString("printer"));
        // Each jobs.log line is printer, kind, source and size, separated by tabs; the check also
        // shows the non-ASCII source arrived decoded.
        assertTrue(Files.readString(spool.resolve("jobs.log")).contains("Salão\tdrawer\tbalcão\t"));
        assertEquals("<p>Comanda 7</p>", Files.readString(spool.resolve("Cozinha.prn")));
        byte[] balcao = Files.readAllBytes(spool.resolve("Balcao.prn"));
        assertArrayEquals(("Cupom 1\n").getBytes(StandardCharsets.UTF_8), Arrays.copyOf(balcao, 8));
        // These 5 bytes are the agent's DRAWER_KICK sequence.
        assertArrayEquals(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, Arrays.copyOfRange(balcao, 8, 13));

        PrinterSetupActivity s = setupScreen();
        view(s, "Imprimir teste").performClick();
        Start.await(() -> screen(s).contains("Teste enviado para \"Caixa Teste\"."));
        // The test receipt is appended to Balcao.prn after the earlier jobs. Reading the file as
        // ISO-8859-1 decodes any byte, so the mixed content does not break the read.
        assertTrue(Files.readString(spool.resolve("Balcao.prn"), StandardCharsets.ISO_8859_1).contains("TESTE DE IMPRESSAO"));
    }

    @Test
    public void unpairForgetsTheAgent() throws Exception {
        startAgent();
        MainActivity pdv = pairedPdv();
        data(Start.page(pdv, "unpair", "{}"));
        assertFalse(data(Start.page(pdv, "status", "{}")).getBoolean("paired"));
        // Checks the client's own state too, not only the page's answer.
        assertFalse(PrintClient.get(pdv).isPaired());
    }

    @Test
    public void openSettingsOpensTheSetupScreen() throws Exception {
        MainActivity pdv = MainActivityTest.launchPastFirstRun();
        data(Start.page(pdv, "openSettings", "{}"));
        // The bridge starts the setup screen through the application, where Robolectric records
        // the started intent.
        Intent i = shadowOf(pdv.getApplication()).getNextStartedActivity();
        assertEquals(PrinterSetupActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void everyMethodRefusesAnUntrustedPage() throws Exception {
        MainActivity pdv = MainActivityTest.launchPastFirstRun();
        // Once the WebView is on an outside address, every method, including status and
        // openSettings, must fail with the same message.
        pdv.getBridge().getWebView().loadUrl("https://evil.example/pdv?kiosk=1");
        for (String m : new String[]{"discover", "pair", "status", "print", "unpair", "openSettings"}) {
            JSONObject r = Start.page(pdv, m, "{}");
            assertFalse(m, r.getBoolean("success"));
            assertEquals("Impressão pela rede disponível só na página do PDV.", r.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void voltarAoPdvClosesTheSetupScreen() {
        PrinterSetupActivity s = setupScreen();
        view(s, "Voltar ao PDV").performClick();
        assertTrue(s.isFinishing());
    }
}
