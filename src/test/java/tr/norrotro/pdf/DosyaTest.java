package tr.norrotro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DosyaTest {

    @Rule
    public TemporaryFolder klasor = new TemporaryFolder();

    private Uri dosya(String ad, String icerik) throws Exception {
        File f = klasor.newFile(ad);
        Files.write(f.toPath(), icerik.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    private static JSONArray dosyalar(Sayfa s) throws Exception {
        return s.sonuc("launchFiles", "{}").getJSONArray("files");
    }

    private static String adlar(JSONArray f) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.length(); i++) b.append(i > 0 ? "," : "").append(f.getJSONObject(i).getString("name"));
        return b.toString();
    }

    @Test
    public void acilisDosyasiListelenirVeAdresindenSunulur() throws Exception {
        Sayfa s = new Sayfa(new Intent(Intent.ACTION_VIEW, dosya("Dilekçe.pdf", "%PDF-1.4 deneme")));
        JSONObject k = dosyalar(s).getJSONObject(0);
        assertEquals("Dilekçe.pdf", k.getString("name"));
        assertEquals(Mime.PDF, k.getString("mime"));
        assertEquals(15, k.getLong("size"));
        WebResourceResponse r = BaslangicTest.istek(s, k.getString("url"));
        assertEquals(Mime.PDF, r.getMimeType());
        assertEquals("%PDF-1.4 deneme", BaslangicTest.oku(r.getData()));
        assertEquals(404, BaslangicTest.istek(s, "https://appassets.androidplatform.net/dosya/yok/a.pdf").getStatusCode());
    }

    @Test
    public void paylasilanMetinTxtOlur() throws Exception {
        Intent niyet = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "merhaba");
        JSONObject k = dosyalar(new Sayfa(niyet)).getJSONObject(0);
        assertEquals("Paylaşılan metin.txt", k.getString("name"));
        assertEquals("text/plain", k.getString("mime"));
        niyet.putExtra(Intent.EXTRA_SUBJECT, " Not ");
        Sayfa s = new Sayfa(niyet);
        k = dosyalar(s).getJSONObject(0);
        assertEquals("Not.txt", k.getString("name"));
        assertEquals("merhaba", BaslangicTest.oku(BaslangicTest.istek(s, k.getString("url")).getData()));
    }

    @Test
    public void cokluPaylasimVeSonradanGelenNiyet() throws Exception {
        Intent coklu = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(dosya("a.pdf", "a"), dosya("b.png", "b"))));
        Sayfa s = new Sayfa(coklu);
        assertEquals("a.pdf,b.png", adlar(dosyalar(s)));
        // The page takes the files: an openFiles event.
        SayfaWebView.cevap = "true";
        s.denetci.newIntent(new Intent(Intent.ACTION_VIEW, dosya("c.udf", "c")));
        JSONObject olay = s.bekle(m -> "openFiles".equals(m.optString("event")));
        assertEquals("c.udf", adlar(olay.getJSONObject("data").getJSONArray("files")));
        assertEquals(Mime.UDF, olay.getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("mime"));
        // The page can't take them: they wait for the next launchFiles.
        SayfaWebView.cevap = "false";
        s.denetci.newIntent(new Intent(Intent.ACTION_VIEW, dosya("d.txt", "d")));
        for (int i = 0; i < 500 && !adlar(dosyalar(s)).endsWith("d.txt"); i++) Thread.sleep(10);
        assertEquals("a.pdf,b.png,d.txt", adlar(dosyalar(s)));
    }

    @Test
    public void dosyaSecici() throws Exception {
        Sayfa s = new Sayfa(null);
        int id = s.gonder("pickFiles", "{\"accept\":[\".pdf\",\"udf\"],\"multiple\":true}");
        ShadowActivity.IntentForResult acilan = s.secici();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, acilan.intent.getAction());
        assertEquals("*/*", acilan.intent.getType());
        assertFalse(acilan.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(acilan.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent veri = new Intent();
        ClipData klip = ClipData.newRawUri("", dosya("a.pdf", "a"));
        klip.addItem(new ClipData.Item(dosya("b.jpg", "b")));
        veri.setClipData(klip);
        s.yanitla(acilan, Activity.RESULT_OK, veri);
        assertEquals("a.pdf,b.jpg", adlar(s.sonuc(id).getJSONArray("files")));

        id = s.gonder("pickFiles", "{\"accept\":[\"pdf\",\"png\"]}");
        acilan = s.secici();
        assertEquals(Arrays.asList(Mime.PDF, "image/png"), Arrays.asList(acilan.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        s.yanitla(acilan, Activity.RESULT_CANCELED, null);
        assertTrue(s.sonuc(id).getBoolean("cancelled"));

        id = s.gonder("pickFiles", "{\"photos\":true}");
        acilan = s.secici();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, acilan.intent.getAction());
        s.yanitla(acilan, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(klasor.getRoot(), "yok.jpg"))));
        assertEquals("Seçilen dosya açılamadı", s.yanit(id).getString("error"));
    }

    @Test
    public void yenidenAcmaVeReddedilenAdresler() throws Exception {
        Uri u = dosya("rapor.pdf", "r");
        // Both files exist and can be read: only the address rules refuse them.
        Context ctx = RuntimeEnvironment.getApplication();
        File paylasilan = new File(ctx.getCacheDir(), "paylas/x/a.pdf");
        paylasilan.getParentFile().mkdirs();
        Files.write(paylasilan.toPath(), new byte[]{1});
        Uri kendi = FileProvider.getUriForFile(ctx, "tr.norrotro.pdf.dosyalar", paylasilan);
        File ic = new File(ctx.getFilesDir(), "gizli.pdf");
        Files.write(ic.toPath(), new byte[]{1});
        Sayfa s = new Sayfa(new Intent(Intent.ACTION_VIEW, kendi));
        assertEquals(0, dosyalar(s).length());
        s = new Sayfa(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + ctx.getFilesDir() + "/../files/gizli.pdf")));
        assertEquals(0, dosyalar(s).length());

        JSONObject k = s.sonuc("reopen", "{\"persistentKey\":\"" + u + "\"}").getJSONObject("file");
        assertEquals("rapor.pdf", k.getString("name"));
        assertEquals(u.toString(), k.getString("persistentKey"));
        assertEquals("Dosya anahtarı eksik", s.hata("reopen", "{}"));
        assertEquals("Dosya bulunamadı (taşınmış veya silinmiş olabilir).",
                s.hata("reopen", "{\"persistentKey\":\"" + u + "x\"}"));
        assertEquals("Geçersiz dosya adresi",
                s.hata("reopen", "{\"persistentKey\":\"" + kendi + "\"}"));
    }
}
