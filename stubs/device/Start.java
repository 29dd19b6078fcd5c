/*
 * The start: does on Robolectric what Android does when the app's icon is tapped (or its printer
 * shortcut, with the argument "impressora"): creates MainActivity from that intent, prints the URL
 * that the PDV WebView loaded and each screen that opens, and lets a person use them from the console:
 *   3                    taps button or field 3 of the screen shown ([3] in the listing)
 *   3 texto              types texto into field 3
 *   pdv método {json}    calls PHSNativePrint as the page does, e.g. pdv status {"force":true}
 *   impressora           taps the printer shortcut while the app runs
 *   (empty line)         shows the screen again; sair ends.
 * Run it with stubs/lan.sh beside the agent to reach it (README). Tests use its helpers.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xyz.belrovel.pdv.MainActivity;
import xyz.belrovel.pdv.PrinterSetupActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The printer shortcut's action: MainActivity.ACTION_SETUP, which is package-private. */
    private static final String ACTION_SETUP = "xyz.belrovel.pdv.OPEN_PRINTER_SETUP";
    private static boolean shortcut;
    private static int calls;

    public static void main(String[] args) {
        shortcut = args.length > 0 && args[0].equals("impressora");
        Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    public static Intent launcher(String action) {
        Intent i = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Intent.ACTION_MAIN.equals(action) ? i.addCategory(Intent.CATEGORY_LAUNCHER) : i;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, launcher(shortcut ? ACTION_SETUP : Intent.ACTION_MAIN)).setup();
        MainActivity pdv = app.get();
        Deque<Activity> shown = new ArrayDeque<>();
        shown.push(pdv);
        System.out.println(screen(pdv));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null && !line.equals("sair"); line = in.readLine()) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("pdv") && w.length > 1) {
                System.out.println(page(pdv, w[1], w.length > 2 ? w[2] : "{}").toString(2));
            } else if (w[0].equals("impressora")) {
                app.newIntent(launcher(ACTION_SETUP));
            } else if (w[0].matches("\\d+") && !(shown.peek() instanceof MainActivity)) {
                TextView v = controls(shown.peek()).get(Integer.parseInt(w[0]) - 1);
                if (v instanceof EditText && line.trim().contains(" ")) v.setText(line.trim().split("\\s+", 2)[1]);
                else v.performClick();
            }
            settle(shown.peek());
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(PrinterSetupActivity.class.getName())) {
                    shown.push(Robolectric.buildActivity(PrinterSetupActivity.class, i).setup().get());
                    settle(shown.peek());
                }
            }
            while (shown.peek().isFinishing()) shown.pop();
            System.out.println(screen(shown.peek()));
        }
    }

    /** The screen as a person reads it; buttons and fields numbered as the console takes them. */
    static String screen(Activity a) {
        if (a instanceof MainActivity) {
            WebView wv = ((MainActivity) a).getBridge().getWebView();
            return "== PDV: " + shadowOf(wv).getLastLoadedUrl() + " ==";
        }
        StringBuilder s = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
        List<TextView> controls = controls(a);
        for (TextView v : texts(a.getWindow().getDecorView(), new ArrayList<>())) {
            int n = controls.indexOf(v) + 1;
            String hint = v instanceof EditText ? " (" + v.getHint() + ")" : "";
            s.append(n > 0 ? "[" + n + "] " : "").append(v.getText()).append(hint).append('\n');
        }
        return s.toString();
    }

    /** Every text on screen, in order. */
    public static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The buttons and fields on screen, in order. */
    public static List<TextView> controls(Activity a) {
        List<TextView> out = texts(a.getWindow().getDecorView(), new ArrayList<>());
        out.removeIf(v -> !v.isClickable() && !(v instanceof EditText));
        return out;
    }

    /** Runs the main looper until done holds (20 s at most), as background work posts to it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper until the screen has not changed for a second (10 s at most). */
    static void settle(Activity a) throws InterruptedException {
        String[] last = {screen(a)};
        long[] since = {System.currentTimeMillis()};
        try {
            await(() -> {
                String now = screen(a);
                if (!now.equals(last[0])) { last[0] = now; since[0] = System.currentTimeMillis(); }
                return System.currentTimeMillis() - since[0] > 1000;
            });
        } catch (AssertionError stillChanging) { }
    }

    /**
     * Calls a PHSNativePrint method as the page does, through Capacitor's androidBridge, and returns
     * Capacitor's answer to the page: {success, data} or {success:false, error:{message}}.
     */
    public static JSONObject page(MainActivity pdv, String method, String options) throws Exception {
        WebView wv = pdv.getBridge().getWebView();
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", "PHSNativePrint").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        String[] js = {null};
        await(() -> (js[0] = shadowOf(wv).getLastEvaluatedJavascript()) != null
                && js[0].contains("\"callbackId\":\"" + id + "\""));
        return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
    }
}
