package tr.norrotro.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaslangicTest {

    @Test
    public void uygulamaAcilirSayfaYuklenirKopruSelamVerir() throws Exception {
        Sayfa s = new Sayfa(null);
        assertEquals(MainActivity.BASLANGIC, shadowOf(s.web).getLastLoadedUrl());
        assertEquals("NORROTRO PDF", s.etkinlik.getString(R.string.app_name));
        assertEquals(MainActivity.LACIVERT, s.etkinlik.getColor(R.color.lacivert));
        WebResourceResponse r = istek(s, MainActivity.BASLANGIC);
        assertEquals("text/html", r.getMimeType());
        assertEquals(true, oku(r.getData()).contains("NORROTRO PDF"));
        JSONObject h = s.sonuc("hello", "{}");
        assertEquals("android", h.getString("platform"));
        assertEquals("1.1.2", h.getString("version"));
        assertEquals("javascriptInterface", h.getString("bridge"));
        assertEquals(false, h.getJSONObject("features").getBoolean("cameraScan"));
    }

    @Test
    public void varliklarKurallaraGoreSunulur() throws Exception {
        VarlikIsleyici v = new VarlikIsleyici(RuntimeEnvironment.getApplication(), "www");
        for (String yol : new String[]{"", "/index.html?v=2", "index.html.gz", "ayarlar/profil"}) {
            WebResourceResponse r = v.handle(yol);
            assertEquals(yol, 200, r.getStatusCode());
            assertEquals(yol, "text/html", r.getMimeType());
            assertEquals(yol, "utf-8", r.getEncoding());
        }
        for (String yol : new String[]{"x/y.css", "belgeler/", "../www/index.html", "a\\b", "a..b"}) {
            assertEquals(yol, 404, v.handle(yol).getStatusCode());
        }
    }

    @Test
    public void mimeKurallari() {
        assertEquals(Mime.UDF, Mime.belge("application/pdf", "x.UDF"));
        assertEquals(Mime.PDF, Mime.belge(" Application/PDF ; charset=x", "a.txt"));
        assertEquals("text/plain", Mime.belge("text/plain", "a.pdf"));
        assertEquals("image/tiff", Mime.belge("application/octet-stream", "b.TIF"));
        assertEquals("audio/mpeg", Mime.belge(null, "c.mp3"));
        assertEquals(Mime.IKILI, Mime.belge("*/*", "adsiz"));

        assertEquals("image/x-foo", Mime.sistem("image/x-foo"));
        assertEquals(Mime.PDF, Mime.sistem(Mime.PDF));
        assertEquals(Mime.IKILI, Mime.sistem(Mime.UDF));
        assertEquals(Mime.IKILI, Mime.sistem(null));

        assertEquals("jpg", Mime.uzantisi("image/jpeg"));
        assertEquals("tiff", Mime.uzantisi("image/tiff"));
        assertEquals("mp3", Mime.uzantisi("audio/mpeg"));
        assertEquals("", Mime.uzantisi("x/y"));

        assertArrayEquals(new String[]{"image/jpeg", Mime.PDF, "application/rtf", "text/rtf", "image/*"},
                Mime.kabulListesi(Arrays.asList("jpg", ".JPEG", " image/jpeg", "", null, "application/pdf", "rtf", "resim")));
        assertNull(Mime.kabulListesi(Arrays.asList("pdf", "*/*")));
        assertNull(Mime.kabulListesi(Arrays.asList("pdf", ".udf")));
        assertNull(Mime.kabulListesi(Arrays.asList("pdf", "bilinmeyenuzanti")));
        assertNull(Mime.kabulListesi(Arrays.asList(" ", null)));
        assertNull(Mime.kabulListesi(null));
    }

    static WebResourceResponse istek(Sayfa s, String url) {
        return shadowOf(s.web).getWebViewClient().shouldInterceptRequest(s.web, Sayfa.istek(url, true));
    }

    static String oku(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
