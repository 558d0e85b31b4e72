package tr.norrotro.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.IntentCompat;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import tr.norrotro.pdf.cihaz.IndirilenlerSaglayici;
import tr.norrotro.pdf.cihaz.YaziciKuyrugu;

@RunWith(RobolectricTestRunner.class)
public class KayitTest {

    @Rule
    public TemporaryFolder klasor = new TemporaryFolder();

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** saveBegin with args, one saveChunk per part, then saveEnd; returns saveEnd's id. */
    private static int kaydet(Sayfa s, String args, String... parcalar) throws Exception {
        String id = s.sonuc("saveBegin", args).getString("saveId");
        for (String p : parcalar) s.sonuc("saveChunk", "{\"saveId\":\"" + id + "\",\"b64\":\"" + p + "\"}");
        return s.gonder("saveEnd", "{\"saveId\":\"" + id + "\"}");
    }

    private static String oku(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void yerindeKaydetYedekAlirUzerineYazar() throws Exception {
        File f = klasor.newFile("a.pdf");
        Files.write(f.toPath(), "eski icerik".getBytes(StandardCharsets.UTF_8));
        Sayfa s = new Sayfa(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        String token = s.sonuc("launchFiles", "{}").getJSONArray("files").getJSONObject(0).getString("token");
        JSONObject r = s.sonuc(kaydet(s, "{\"name\":\"a.pdf\",\"mode\":\"save\",\"size\":4,\"token\":\"" + token + "\"}", b64("yeni")));
        assertEquals(token, r.getString("token"));
        assertEquals(4, r.getLong("size"));
        assertEquals("yeni", oku(f));
        // A second save within the same second keeps the first backup too.
        s.sonuc(kaydet(s, "{\"name\":\"a.pdf\",\"mode\":\"save\",\"token\":\"" + token + "\"}", b64("son")));
        assertEquals("son", oku(f));
        File[] yedek = new File(s.etkinlik.getFilesDir(), "yedek").listFiles();
        String[] icerik = {oku(yedek[0]), oku(yedek[1])};
        Arrays.sort(icerik);
        assertArrayEquals(new String[]{"eski icerik", "yeni"}, icerik);
        // Another type can't replace the source: it goes to saveAs.
        kaydet(s, "{\"name\":\"a.docx\",\"mime\":\"text/html\",\"mode\":\"save\",\"token\":\"" + token + "\"}", b64("x"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, s.secici().intent.getAction());
    }

    @Test
    public void farkliKaydetSecilenBelgeyeYazar() throws Exception {
        Sayfa s = new Sayfa(null);
        int id = kaydet(s, "{\"name\":\"tablo.udf\",\"mode\":\"saveAs\"}", b64("bir "), "data:application/x-udf;base64," + b64("iki"));
        ShadowActivity.IntentForResult acilan = s.secici();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, acilan.intent.getAction());
        assertEquals(Mime.IKILI, acilan.intent.getType());
        assertEquals("tablo.udf", acilan.intent.getStringExtra(Intent.EXTRA_TITLE));
        File hedef = klasor.newFile("secilen.udf");
        s.yanitla(acilan, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(hedef)));
        JSONObject r = s.sonuc(id);
        // The name is the chosen document's, not the one the page suggested.
        assertEquals("secilen.udf", r.getString("name"));
        assertTrue(r.getBoolean("canSave"));
        assertEquals("bir iki", oku(hedef));

        id = kaydet(s, "{\"name\":\"tablo.udf\",\"mode\":\"saveAs\"}", b64("x"));
        s.yanitla(s.secici(), Activity.RESULT_CANCELED, null);
        r = s.sonuc(id);
        assertEquals("tablo.udf", r.getString("name"));
        assertTrue(r.getBoolean("cancelled"));
    }

    @Test
    public void paylasVeBirlikteAcSeciciyleSunulur() throws Exception {
        Sayfa s = new Sayfa(null);
        for (String mod : new String[]{"share", "openWith"}) {
            assertEquals("not.txt", s.sonuc(kaydet(s, "{\"name\":\"not.txt\",\"mode\":\"" + mod + "\"}", b64("metin"))).getString("name"));
            Intent secici = shadowOf(s.etkinlik).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, secici.getAction());
            Object[] haric = IntentCompat.getParcelableArrayExtra(secici, Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName.class);
            assertEquals(MainActivity.class.getName(), ((ComponentName) haric[0]).getClassName());
            Intent ic = IntentCompat.getParcelableExtra(secici, Intent.EXTRA_INTENT, Intent.class);
            Uri u = mod.equals("share") ? IntentCompat.getParcelableExtra(ic, Intent.EXTRA_STREAM, Uri.class) : ic.getData();
            assertEquals("tr.norrotro.pdf.dosyalar", u.getAuthority());
            assertTrue(u.getPath(), u.getPath().startsWith(mod.equals("share") ? "/paylas/" : "/birlikte/"));
            assertEquals("metin", BaslangicTest.oku(s.etkinlik.getContentResolver().openInputStream(u)));
        }
    }

    @Test
    public void yazdirYalnizPdf() throws Exception {
        Sayfa s = new Sayfa(null);
        assertEquals("Yalnız PDF yazdırılabilir", s.yanit(kaydet(s, "{\"name\":\"a.png\",\"mode\":\"print\"}", b64("x"))).getString("error"));
        String pdf = BaslangicTest.oku(getClass().getResourceAsStream("/iki-sayfa.pdf"));
        assertEquals("Dilekce.PDF", s.sonuc(kaydet(s, "{\"name\":\"Dilekce.PDF\",\"mode\":\"print\"}", b64(pdf))).getString("name"));
        s.bekle(() -> YaziciKuyrugu.bitti);
        assertEquals("Dilekce", YaziciKuyrugu.isAdi);
        assertEquals(2, YaziciKuyrugu.sayfaSayisi);
        assertEquals(pdf, new String(YaziciKuyrugu.yazilan, StandardCharsets.UTF_8));
        assertArrayEquals(new String[0], new File(s.etkinlik.getCacheDir(), "yazdir").list());
    }

    @Test
    public void indirIndirilenlereYazar() throws Exception {
        Sayfa s = new Sayfa(null);
        JSONObject r = s.sonuc(kaydet(s, "{\"name\":\"rapor\",\"mime\":\"application/pdf\",\"mode\":\"download\"}", b64("%PDF")));
        assertEquals("rapor.pdf", r.getString("name"));
        assertEquals("İndirilenler/rapor.pdf", r.getString("path"));
        Uri u = Uri.parse(r.getString("persistentKey"));
        ContentValues satir = IndirilenlerSaglayici.SATIRLAR.get(u);
        assertEquals(0, (int) satir.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("%PDF", oku(s.medya.dosya(u)));
        // The same name again: MediaStore renames the entry, and the reply says so.
        r = s.sonuc(kaydet(s, "{\"name\":\"rapor.pdf\",\"mode\":\"download\"}", b64("%PDF")));
        assertEquals("rapor (1).pdf", r.getString("name"));
        assertEquals("İndirilenler/rapor (1).pdf", r.getString("path"));
    }

    @Test
    public void kayitOturumuKurallari() throws Exception {
        Sayfa s = new Sayfa(null);
        assertEquals("Geçersiz kaydetme türü: yok", s.hata("saveBegin", "{\"mode\":\"yok\"}"));
        assertEquals("Kayıt oturumu bulunamadı", s.hata("saveChunk", "{\"saveId\":\"k0\"}"));
        assertEquals("Kayıt oturumu bulunamadı", s.hata("saveEnd", "{\"saveId\":\"k0\"}"));
        assertEquals("Eksik veri: 3 / 5 bayt",
                s.yanit(kaydet(s, "{\"name\":\"a.pdf\",\"mode\":\"share\",\"size\":5}", b64("abc"))).getString("error"));
        String id = s.sonuc("saveBegin", "{\"name\":\"a.pdf\",\"mode\":\"share\"}").getString("saveId");
        assertEquals("Geçersiz veri (base64)", s.hata("saveChunk", "{\"saveId\":\"" + id + "\",\"b64\":\"Q\"}"));
        assertEquals("Kayıt iptal edildi", s.hata("saveChunk", "{\"saveId\":\"" + id + "\",\"b64\":\"" + b64("a") + "\"}"));
        assertEquals("Kayıt iptal edildi", s.hata("saveEnd", "{\"saveId\":\"" + id + "\"}"));
        assertFalse(new File(s.etkinlik.getCacheDir(), "kayit/" + id + ".tmp").exists());
    }
}
