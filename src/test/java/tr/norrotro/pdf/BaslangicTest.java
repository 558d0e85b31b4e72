package tr.norrotro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaslangicTest {

    @Test
    public void uygulamaAcilirSayfaYuklenirKopruSelamVerir() throws Exception {
        Sayfa s = new Sayfa(null);
        assertEquals(MainActivity.BASLANGIC, shadowOf(s.web).getLastLoadedUrl());
        WebResourceResponse r = istek(s, MainActivity.BASLANGIC);
        assertEquals("text/html", r.getMimeType());
        assertEquals(true, oku(r.getData()).contains("NORROTRO PDF"));
        JSONObject h = s.sonuc("hello", "{}");
        assertEquals("android", h.getString("platform"));
        assertEquals("1.1.2", h.getString("version"));
        assertEquals("javascriptInterface", h.getString("bridge"));
        assertEquals(false, h.getJSONObject("features").getBoolean("cameraScan"));
    }

    static WebResourceResponse istek(Sayfa s, String url) {
        return shadowOf(s.web).getWebViewClient().shouldInterceptRequest(s.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static String oku(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
