/*
 * Builds a screen in code, with no layout XML, for finding, pairing with, checking and
 * test-printing a print agent on a Windows cash register, all through one PrintClient. Status
 * checks, discovery, pairing and test prints run on a single background thread, so they run one at
 * a time in the order they were started. Each task posts its outcome to the UI thread with
 * runOnUiThread, and most outcomes land in the status line. After pairing or unpairing, refresh
 * asks the agent again.
 */
package xyz.belrovel.pdv;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela de configuração e teste da impressora do caixa (backend Windows).
 * Descoberta de caixas na rede, pareamento por código, status e teste.
 */
public class PrinterSetupActivity extends Activity {

    private static final int BG = Color.parseColor("#020A1E");
    private static final int FG = Color.parseColor("#E5E5E5");
    private static final int MUTED = Color.parseColor("#A3A3A3");
    private static final int ACCENT = Color.parseColor("#2563EB");

    private PrintClient client;
    /**
     * A single thread keeps requests in order: the refresh queued after a successful pair only
     * runs once that pair task has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private TextView status;
    private EditText host;
    private EditText port;
    private EditText code;
    private LinearLayout found;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = PrintClient.get(this);

        final int pad = dp(20);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.setFitsSystemWindows(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        root.addView(text("Impressora do caixa", 22, FG, true));
        root.addView(text("O app imprime cupons, comandas e abre a gaveta pela impressora de um caixa Windows com o NovaCaixa Agent 2.5.6+ (impressão na rede ligada na bandeja).", 14, MUTED, false));

        status = text("…", 16, FG, true);
        status.setPadding(0, dp(16), 0, dp(8));
        root.addView(status);

        root.addView(button("Procurar caixas na rede", v -> discover()));
        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        root.addView(found);

        root.addView(label("IP do caixa"));
        host = input("ex.: 192.168.0.50", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(host);

        root.addView(label("Porta"));
        port = input("9101", InputType.TYPE_CLASS_NUMBER);
        port.setText(String.valueOf(PrintClient.DEFAULT_PORT));
        root.addView(port);

        root.addView(label("Código de pareamento (bandeja do caixa → Parear dispositivo)"));
        code = input("6 dígitos", InputType.TYPE_CLASS_NUMBER);
        // The length filter caps the code at 6 characters. The number input type keeps the
        // keyboard numeric.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        code.setTextSize(28);
        code.setLetterSpacing(0.3f);
        root.addView(code);

        root.addView(button("Parear com este caixa", v -> pair()));
        root.addView(button("Imprimir teste", v -> testPrint()));
        root.addView(button("Desparear este aparelho", v -> {
            client.unpair();
            refresh();
        }));
        root.addView(button("Voltar ao PDV", v -> finish()));

        setContentView(scroll);

        // A known host is filled in even when the device is not paired. The stored port is used
        // only when it is paired; otherwise the default port stays.
        if (client.host() != null) host.setText(client.host());
        if (client.isPaired()) port.setText(String.valueOf(client.port()));
        refresh();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one, so results still pending
        // after the screen closes are never shown.
        io.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        // Without a pairing there is nothing to ask, so no background work is queued.
        if (!client.isPaired()) {
            status.setText("Nenhum caixa pareado.");
            return;
        }
        // This interim text uses the cached agent name until the live answer replaces it.
        status.setText("Pareado com \"" + client.agentName() + "\" (" + client.host() + ":" + client.port() + ") — conferindo…");
        io.execute(() -> {
            String msg;
            try {
                JSONObject s = client.status(true);
                if (s.optBoolean("ok")) {
                    // When the agent answers, the name shown comes from its reply, not from the
                    // cache. The default-printer line is added only if the reply has that key.
                    msg = "Pareado com \"" + s.optString("agentName") + "\" (" + client.host() + ":" + client.port() + ") — online"
                            + (s.has("defaultPrinter") ? "\nImpressora padrão: " + s.optString("defaultPrinter") : "");
                } else {
                    msg = "Pareado com \"" + client.agentName() + "\", mas sem resposta: " + s.optString("error", "?");
                }
            } catch (Exception e) {
                msg = "Erro: " + e.getMessage();
            }
            // The message is copied into a final variable because the lambda cannot capture msg,
            // which is assigned in more than one branch.
            String m = msg;
            runOnUiThread(() -> status.setText(m));
        });
    }

    private void discover() {
        found.removeAllViews();
        found.addView(text("Procurando na rede Wi-Fi…", 14, MUTED, false));
        io.execute(() -> {
            JSONArray list;
            String err = null;
            try {
                list = client.discover(4000L);
            } catch (Exception e) {
                // A failure becomes an empty list, so one branch covers both cases. The saved
                // message decides whether the user sees "Falha: …" or the "none found" hint.
                list = new JSONArray();
                err = e.getMessage();
            }
            final JSONArray l = list;
            final String er = err;
            runOnUiThread(() -> {
                found.removeAllViews();
                if (l.length() == 0) {
                    found.addView(text(er != null ? "Falha: " + er : "Nenhum caixa encontrado. Digite o IP mostrado na janela de pareamento.", 14, MUTED, false));
                } else {
                    for (int i = 0; i < l.length(); i++) {
                        JSONObject a = l.optJSONObject(i);
                        // Entries that are not JSON objects are skipped instead of breaking the
                        // list.
                        if (a == null) continue;
                        final String h = a.optString("host");
                        // If an entry has no port, the default port is used.
                        final int p = a.optInt("port", PrintClient.DEFAULT_PORT);
                        // Tapping a result only fills in host and port and moves focus to the code
                        // field. Pairing still needs the user's code and the pair button.
                        found.addView(button(a.optString("name") + "  —  " + h + ":" + p, v -> {
                            host.setText(h);
                            port.setText(String.valueOf(p));
                            code.requestFocus();
                        }));
                    }
                }
            });
        });
    }

    private void pair() {
        final String h = host.getText().toString().trim();
        final String c = code.getText().toString().trim();
        int p = PrintClient.DEFAULT_PORT;
        // A port that cannot be parsed falls back to the default. For example, an empty field
        // throws NumberFormatException, and DEFAULT_PORT is used.
        try { p = Integer.parseInt(port.getText().toString().trim()); } catch (Exception ignored) {}
        final int pp = p;
        status.setText("Pareando…");
        io.execute(() -> {
            String msg;
            try {
                // Pairing either returns the agent's reply or throws, and the exception message is
                // shown after "Não pareou: ".
                JSONObject r = client.pair(h, pp, c);
                msg = "Pareado com \"" + r.optString("agentName") + "\".";
            } catch (Exception e) {
                msg = "Não pareou: " + e.getMessage();
            }
            String m = msg;
            runOnUiThread(() -> {
                status.setText(m);
                // The code is cleared after every attempt, whether it worked or not, so each new
                // try needs a code typed again.
                code.setText("");
                // refresh runs only if the client now reports a pairing, which replaces the
                // success text with a live status check.
                if (client.isPaired()) refresh();
            });
        });
    }

    private void testPrint() {
        status.setText("Enviando teste…");
        io.execute(() -> {
            // Sends a "raw" job holding a test receipt built from the cached agent name. The
            // outcome is read only from the reply's "ok" and "error" fields.
            JSONObject r = client.print("raw", PrintClient.testReceiptBase64(client.agentName()),
                    null, null, null);
            String m = r.optBoolean("ok") ? "Teste enviado para \"" + client.agentName() + "\"."
                    : "Falhou: " + r.optString("error");
            runOnUiThread(() -> status.setText(m));
        });
    }

    // ── ui helpers ────────────────────────────────────────────────────
    private int dp(int v) {
        // Converts dp to pixels with the screen density and rounds. For example, 20 dp at density
        // 2.75 gives 55 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Every text view gets 4 dp of vertical padding. Callers such as label and the status line
        // then set their own padding.
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private TextView label(String s) {
        TextView t = text(s, 13, MUTED, false);
        // Labels use 12 dp above and none below, so each label sits close to the input it names.
        t.setPadding(0, dp(12), 0, 0);
        return t;
    }

    private EditText input(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextColor(FG);
        e.setHintTextColor(Color.parseColor("#525252"));
        e.setSingleLine(true);
        return e;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(ACCENT);
        b.setGravity(Gravity.CENTER);
        // Buttons fill the width, with a 10 dp gap above each one to separate stacked buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }
}
