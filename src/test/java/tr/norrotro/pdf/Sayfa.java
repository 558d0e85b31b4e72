/*
 * Test harness that plays the page: it builds a fresh MainActivity over an in-memory key store,
 * media provider and reset Play services state, finds its WebView, and talks to the interface
 * registered as NorrotroAndroid. Commands go out as JSON with a rising id through ilet and gonder,
 * and replies and events come back only as scripts captured by SayfaWebView, which mesajlar
 * parses. Every wait goes through dene, which idles the main looper and then polls, so work the
 * app posts runs before each check. Because the captured scripts are static, the constructor
 * clears them, and messages stay visible until the next clear.
 */
package tr.norrotro.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import tr.norrotro.pdf.cihaz.AnahtarDeposu;
import tr.norrotro.pdf.cihaz.IndirilenlerSaglayici;
import tr.norrotro.pdf.cihaz.PlayHizmetleri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Plays the web page's part: posts bridge messages as the page does and reads what comes back. */
final class Sayfa {

    /**
     * Prefix of each script that delivers a message; mesajlar parses the JSON right after it, e.g.
     * window.__norrotroHost({"id":1,"ok":true}) gives {"id":1,"ok":true}, the trailing text being
     * ignored.
     */
    private static final String CAGRI = "window.__norrotroHost(";

    final ActivityController<MainActivity> denetci;
    final MainActivity etkinlik;
    final WebView web;
    final IndirilenlerSaglayici medya;
    /**
     * Last id handed out; it starts at 0, so the first command gets id 1, and ids are unique only
     * within one Sayfa.
     */
    private int sayac;

    Sayfa(Intent niyet) {
        // FileProvider keeps its roots per authority for the JVM; each Robolectric test has its own data folder.
        try {
            Field onbellek = FileProvider.class.getDeclaredField("sCache");
            onbellek.setAccessible(true);
            ((Map<?, ?>) onbellek.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that cannot be reached fails the test at once.
            throw new AssertionError(e);
        }
        // Static state shared by all tests is reset before the activity starts, so no earlier
        // message can satisfy a wait and back presses get false by default.
        SayfaWebView.BETIKLER.clear();
        SayfaWebView.cevap = "false";
        AnahtarDeposu.kur();
        // Registered under MediaStore.AUTHORITY so that the app's MediaStore calls reach the
        // in-memory provider.
        medya = Robolectric.setupContentProvider(IndirilenlerSaglayici.class, MediaStore.AUTHORITY);
        PlayHizmetleri.sifirla();
        // setup takes the activity through its start-up lifecycle, so the WebView and its clients
        // exist when the constructor returns.
        denetci = Robolectric.buildActivity(MainActivity.class, niyet).setup();
        etkinlik = denetci.get();
        web = bul(etkinlik.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView found, or null when there
     * is none, which leaves web null.
     */
    private static WebView bul(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = bul(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Hands one message to the interface that the bridge registered, as postMessage does. */
    void ilet(String ileti) {
        ((Kopru.JsArayuzu) shadowOf(web).getJavascriptInterface("NorrotroAndroid")).postMessage(ileti);
    }

    /** Sends a command without waiting; returns its id. */
    int gonder(String cmd, String args) {
        int id = ++sayac;
        // args is inserted as raw text and must be valid JSON; e.g. gonder("hello", "{}") on a new
        // Sayfa sends {"id":1,"cmd":"hello","args":{}}.
        ilet("{\"id\":" + id + ",\"cmd\":\"" + cmd + "\",\"args\":" + args + "}");
        return id;
    }

    JSONObject yanit(int id) {
        // The default of -1 keeps messages without an id, such as events, from ever matching.
        return bekle(m -> m.optInt("id", -1) == id);
    }

    /** Sends a command and waits for its reply. */
    JSONObject iste(String cmd, String args) {
        return yanit(gonder(cmd, args));
    }

    /** The result of a command that must succeed. */
    JSONObject sonuc(String cmd, String args) throws JSONException {
        return sonuc(gonder(cmd, args));
    }

    JSONObject sonuc(int id) throws JSONException {
        JSONObject z = yanit(id);
        // A failed reply becomes an AssertionError that carries the whole reply text.
        if (!z.optBoolean("ok")) throw new AssertionError(z.toString());
        return z.getJSONObject("result");
    }

    /** The error message of a command that must fail. */
    String hata(String cmd, String args) {
        // A reply without an error gives (basarili), so an unexpected success shows up in the
        // assertion message.
        return iste(cmd, args).optString("error", "(basarili)");
    }

    /** Waits for the next activity that the app starts for a result (a picker or the like). */
    ShadowActivity.IntentForResult secici() {
        // Peek only waits; get then removes the intent, so the next call waits for a newly started
        // one.
        bekle(() -> shadowOf(etkinlik).peekNextStartedActivityForResult() != null);
        return shadowOf(etkinlik).getNextStartedActivityForResult();
    }

    /** Answers a started activity as the system would. */
    void yanitla(ShadowActivity.IntentForResult acilan, int kod, Intent veri) {
        shadowOf(etkinlik).receiveResult(acilan.intent, kod, veri);
    }

    /** Runs the main looper until a message that the app sent to the page matches, for 10 s at most. */
    JSONObject bekle(Predicate<JSONObject> kosul) {
        JSONObject[] bulunan = {null};
        // The first match in capture order wins, including messages sent before this call, so
        // callers clear BETIKLER when only newer ones should count.
        bekle(() -> {
            for (JSONObject m : mesajlar()) {
                if (kosul.test(m)) {
                    bulunan[0] = m;
                    return true;
                }
            }
            return false;
        });
        return bulunan[0];
    }

    /** Runs the main looper until kosul holds, for 10 s at most. */
    void bekle(BooleanSupplier kosul) {
        // 1000 rounds of at least 10 ms each, roughly 10 s; on failure the message lists every
        // captured message.
        if (!dene(kosul, 1000)) throw new AssertionError("beklenen olmadi: " + mesajlar());
    }

    /** Runs the main looper until kosul holds, for tur rounds of 10 ms; false if it never did. */
    boolean dene(BooleanSupplier kosul, int tur) {
        for (int i = 0; i < tur; i++) {
            // Idling runs everything due on the main looper; the sleep then gives other threads
            // time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** A request of the page for url, as the WebView hands it to its client. */
    static WebResourceRequest istek(String url, boolean anaCerceve) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return anaCerceve; }
            public boolean isRedirect() { return false; }
            // Reported as a user tap for every request.
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Every reply and event that the app has sent to the page so far. */
    static List<JSONObject> mesajlar() {
        List<JSONObject> r = new ArrayList<>();
        for (String b : SayfaWebView.BETIKLER) {
            int i = b.indexOf(CAGRI);
            if (i < 0) continue;
            try {
                // The text after the prefix is parsed; scripts without the prefix or with
                // unreadable JSON are skipped.
                r.add((JSONObject) new JSONTokener(b.substring(i + CAGRI.length())).nextValue());
            } catch (JSONException ignored) {
            }
        }
        return r;
    }
}
