/*
 * Robolectric tests for the scanCamera command, with Play services and scanner-module state set
 * through the PlayHizmetleri fields. The app has to start the scanner through an IntentSender:
 * tarayici waits for that request and reads its page limit, and yanitla delivers a result to the
 * activity as the scanner screen would. Together they check the error when Play services are
 * missing, page copying with sizes and dimensions, page limits per mode, cancellation, and
 * module-install progress events.
 */
package tr.norrotro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import tr.norrotro.pdf.cihaz.PlayHizmetleri;

@RunWith(RobolectricTestRunner.class)
public class TaramaTest {

    @Rule
    public TemporaryFolder klasor = new TemporaryFolder();

    /** Waits for the scanner screen and returns the page limit it was opened with. */
    private static int tarayici(Sayfa s, ShadowActivity.IntentSenderRequest onceki) {
        s.bekle(() -> shadowOf(s.etkinlik).getLastIntentSenderRequest() != onceki);
        // The scanner intent is read from the PendingIntent inside the RoboIntentSender that the
        // activity launched.
        Intent niyet = shadowOf(((RoboIntentSender) shadowOf(s.etkinlik).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(GmsDocumentScanning.ACTION_SCAN, niyet.getAction());
        return niyet.getIntExtra(GmsDocumentScanning.EXTRA_PAGE_LIMIT, -1);
    }

    /** The scanner screen's answer. */
    private static void yanitla(Sayfa s, int kod, Intent veri) {
        // Uses the request code of the latest request so that the result reaches the scan the app
        // is waiting on.
        ShadowActivity.IntentSenderRequest r = shadowOf(s.etkinlik).getLastIntentSenderRequest();
        shadowOf(s.etkinlik).callOnActivityResult(r.requestCode, kod, veri);
    }

    @Test
    public void playHizmetleriYoksaTaranamaz() throws Exception {
        Sayfa s = new Sayfa(null);
        // Right after construction Play services count as missing, so the scan fails; once var is
        // true, hello reports the cameraScan feature.
        assertEquals("Kamerayla tarama için Google Play Hizmetleri gerekli", s.hata("scanCamera", "{}"));
        PlayHizmetleri.var = true;
        assertTrue(s.sonuc("hello", "{}").getJSONObject("features").getBoolean("cameraScan"));
    }

    @Test
    public void sayfalarKopyalanirVeKaydedilir() throws Exception {
        Sayfa s = new Sayfa(null);
        PlayHizmetleri.var = true;
        PlayHizmetleri.modulVar = true;
        int id = s.gonder("scanCamera", "{\"mode\":\"idcard\"}");
        // idcard mode must open the scanner with a limit of 2.
        assertEquals(2, tarayici(s, null));
        ArrayList<Uri> sayfalar = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            File jpg = klasor.newFile(i + ".jpg");
            // The pages are 30 and 60 pixels wide and 20 high, so the second page must report 60
            // by 20.
            ImageIO.write(new BufferedImage(30 * i, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            sayfalar.add(Uri.fromFile(jpg));
        }
        // The pages reach the app as file Uris in EXTRA_PAGES.
        yanitla(s, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, sayfalar));
        JSONObject r = s.sonuc(id);
        assertEquals("idcard", r.getString("mode"));
        JSONArray p = r.getJSONArray("pages");
        assertEquals(2, p.length());
        JSONObject ikinci = p.getJSONObject(1);
        // Page names count from 1 in order, so the second page is Tarama 2.jpg.
        assertEquals("Tarama 2.jpg", ikinci.getString("name"));
        assertEquals(60, ikinci.getInt("width"));
        assertEquals(20, ikinci.getInt("height"));
        assertEquals("image/jpeg", ikinci.getString("mime"));
        // The scanner's own file must be gone once the app has copied it into its cache.
        assertFalse(new File(sayfalar.get(1).getPath()).exists());
        File kopya = new File(s.etkinlik.getCacheDir(), "tarama").listFiles()[0];
        // listFiles gives no set order, so the copy is matched to its page by the -1.jpg suffix
        // before the sizes are compared.
        assertEquals(kopya.length(), p.getJSONObject(kopya.getName().endsWith("-1.jpg") ? 0 : 1).getLong("size"));
        // The page url must be served with status 200 through BaslangicTest.istek.
        assertEquals(200, BaslangicTest.istek(s, ikinci.getString("url")).getStatusCode());
    }

    @Test
    public void sayfaSinirlariVeIptal() throws Exception {
        Sayfa s = new Sayfa(null);
        PlayHizmetleri.var = true;
        PlayHizmetleri.modulVar = true;
        String[] istekler = {"{\"mode\":\"book\",\"pageLimit\":3}", "{\"pageLimit\":250}", "{\"mode\":\"x\",\"pageLimit\":5}", "{}"};
        // Limits the scanner must open with for each request: book with pageLimit 3 gives 100,
        // pageLimit 250 gives 100, the unknown mode x with 5 keeps 5, and no args gives 100.
        int[] sinirlar = {100, 100, 5, 100};
        for (int i = 0; i < istekler.length; i++) {
            ShadowActivity.IntentSenderRequest onceki = shadowOf(s.etkinlik).getLastIntentSenderRequest();
            int id = s.gonder("scanCamera", istekler[i]);
            assertEquals(istekler[i], sinirlar[i], tarayici(s, onceki));
            // Even turns cancel and odd turns return OK with no pages, and both must end as
            // cancelled.
            yanitla(s, i % 2 == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
            assertTrue(s.sonuc(id).getBoolean("cancelled"));
        }
    }

    @Test
    public void modulKurulumu() throws Exception {
        Sayfa s = new Sayfa(null);
        PlayHizmetleri.var = true;
        // modulVar stays false here, so the scan first installs the module and reports
        // scanProgress events before the scanner opens.
        int id = s.gonder("scanCamera", "{}");
        tarayici(s, null);
        List<String> durumlar = new ArrayList<>();
        for (JSONObject m : Sayfa.mesajlar()) {
            if ("scanProgress".equals(m.optString("event"))) {
                JSONObject d = m.getJSONObject("data");
                durumlar.add(d.getString("state") + " " + d.getInt("percent"));
            }
        }
        // The progress sequence, state then percent, that the app must forward for this
        // PlayHizmetleri setup.
        assertEquals("[pending 0, pending 0, downloading 25, completed 100]", durumlar.toString());
        yanitla(s, Activity.RESULT_CANCELED, null);
        assertTrue(s.sonuc(id).getBoolean("cancelled"));

        PlayHizmetleri.modulVar = false;
        // An install that ends in STATE_FAILED gives the generic retry message.
        PlayHizmetleri.sonDurum = ModuleInstallStatusUpdate.InstallState.STATE_FAILED;
        assertEquals("Tarayıcı bileşeni indirilemedi. İnternet bağlantısını kontrol edip tekrar deneyin.", s.hata("scanCamera", "{}"));
        PlayHizmetleri.sonDurum = ModuleInstallStatusUpdate.InstallState.STATE_UNKNOWN;
        // Any other end state gives a message that carries the code and text from PlayHizmetleri.
        assertEquals("Tarayıcı bileşeni indirilemedi: 17: Play Store yok", s.hata("scanCamera", "{}"));
    }
}
