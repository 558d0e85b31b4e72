/*
 * Robolectric shadow for WebView that records every script passed to evaluateJavascript in
 * BETIKLER, where Sayfa.mesajlar reads it, and answers any callback at once, on the calling
 * thread, with the text in cevap.
 */
package tr.norrotro.pdf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every script the app asks the WebView to run; the page answers each callback with cevap. */
@Implements(WebView.class)
public class SayfaWebView extends ShadowWebView {

    static final List<String> BETIKLER = new CopyOnWriteArrayList<>();
    static volatile String cevap = "false";

    @Implementation
    protected void evaluateJavascript(String betik, ValueCallback<String> geri) {
        BETIKLER.add(betik);
        if (geri != null) geri.onReceiveValue(cevap);
    }
}
