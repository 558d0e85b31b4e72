/*
 * Robolectric tests that drive the app's JavaScript bridge through Sayfa, which posts JSON
 * commands to the registered interface and reads replies from the scripts that the SayfaWebView
 * shadow captures. Each test builds a fresh Sayfa, so the activity, key store, media provider and
 * captured scripts start empty. Commands go out with gonder, sonuc or hata, and bekle runs the
 * main looper until a reply or a UI effect shows up. Besides bridge commands, the tests call the
 * WebViewClient and WebChromeClient callbacks directly to check link taps, file choosers, camera
 * permissions, lifecycle events and loss of the renderer.
 */
package tr.norrotro.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KopruTest {

    @Test
    public void biyometri() throws Exception {
        // A null intent starts MainActivity as a plain launch; the first status must report
        // available without any setup of the biometric shadow.
        Sayfa s = new Sayfa(null);
        assertTrue(s.sonuc("biometricStatus", "{}").getBoolean("available"));
        ((ShadowBiometricManager) Shadow.extract(s.etkinlik.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // After the shadow refuses authentication, the reply must turn available to false and
        // carry a state other than the string available.
        JSONObject d = s.sonuc("biometricStatus", "{}");
        assertFalse(d.getBoolean("available"));
        assertFalse("available".equals(d.getString("state")));

        // gonder returns at once because the prompt opens asynchronously, so the test waits for
        // the prompt, drives it, and only then reads the reply by id.
        int id = s.gonder("biometricAuth", "{\"title\":\"Giriş\",\"subtitle\":\"Parmak izi\"}");
        s.bekle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("Giriş", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        assertEquals("Parmak izi", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(s.sonuc(id).getBoolean("ok"));

        // Empty args must still open a prompt, so title and subtitle are optional.
        id = s.gonder("biometricAuth", "{}");
        s.bekle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A user cancel comes back as a successful reply with cancelled true, not as an error.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "iptal");
        assertTrue(s.sonuc(id).getBoolean("cancelled"));

        id = s.gonder("biometricAuth", "{}");
        s.bekle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A lockout comes back as a failed reply whose error is the system's message; yanit is
        // used because sonuc would throw on ok false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Çok fazla deneme");
        assertEquals("Çok fazla deneme", s.yanit(id).getString("error"));
    }

    @Test
    public void guvenliDepo() throws Exception {
        Sayfa s = new Sayfa(null);
        // Uses the in-memory key store that the Sayfa constructor installs.
        s.sonuc("secureSet", "{\"key\":\"pin\",\"value\":\"1234\"}");
        assertEquals("1234", s.sonuc("secureGet", "{\"key\":\"pin\"}").getString("value"));
        // Storing a null value clears the key, so the next read gives JSON null rather than an
        // error.
        s.sonuc("secureSet", "{\"key\":\"pin\",\"value\":null}");
        assertTrue(s.sonuc("secureGet", "{\"key\":\"pin\"}").isNull("value"));
        // A key that was never stored also reads as null.
        assertTrue(s.sonuc("secureGet", "{\"key\":\"yok\"}").isNull("value"));
        // A missing key and an empty key both fail with the same message.
        assertEquals("Anahtar eksik", s.hata("secureSet", "{\"value\":\"x\"}"));
        assertEquals("Anahtar eksik", s.hata("secureGet", "{\"key\":\"\"}"));
    }

    @Test
    public void cikisKirliyseSorulur() throws Exception {
        Sayfa s = new Sayfa(null);
        // Marks the document dirty so that exitApp has to ask before leaving.
        s.sonuc("setDirty", "{\"dirty\":true}");
        int id = s.gonder("exitApp", "{}");
        s.bekle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NORROTRO PDF", shadowOf(d).getTitle());
        assertEquals(MainActivity.KIRLI_SORUSU, shadowOf(d).getMessage());
        // The negative button ends the request as cancelled and leaves the activity running.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(s.sonuc(id).getBoolean("cancelled"));

        id = s.gonder("exitApp", "{}");
        // The latest dialog is still the old one until the app shows the new one, so the wait
        // compares identity with d.
        s.bekle(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        // Dismissing the dialog by cancel counts as cancelled as well.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(s.sonuc(id).getBoolean("cancelled"));
        assertFalse(s.etkinlik.isFinishing());

        // Back: the page keeps the app only by answering true.
        SayfaWebView.cevap = "true";
        // The back press runs a script whose callback receives cevap from SayfaWebView.
        s.etkinlik.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(s.etkinlik.isFinishing());
        // With false the app handles back itself; the document is still dirty, so it shows a
        // dialog, and its positive button finishes the activity.
        SayfaWebView.cevap = "false";
        s.etkinlik.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog son = ShadowAlertDialog.getLatestAlertDialog();
        son.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // s is reassigned below and so cannot be captured by the lambda; the activity is copied
        // into an effectively final local.
        MainActivity e = s.etkinlik;
        s.bekle(() -> e.isFinishing());

        // A fresh page is not dirty, so exitApp replies with an empty result and finishes without
        // a dialog.
        s = new Sayfa(null);
        assertEquals(0, s.sonuc("exitApp", "{}").length());
        assertTrue(s.etkinlik.isFinishing());
    }

    @Test
    public void baslikVeSonUygulamalar() throws Exception {
        Sayfa s = new Sayfa(null);
        // setTitle succeeds with an empty result object.
        assertEquals(0, s.sonuc("setTitle", "{\"title\":\"a.pdf\"}").length());
        // hide true must reach ActivityClient as screenshots disabled, and hide false as enabled
        // again; SonUygulamalar records the last flag.
        assertEquals(0, s.sonuc("setSecureRecents", "{\"hide\":true}").length());
        assertEquals(false, SonUygulamalar.goruntuAcik);
        assertEquals(0, s.sonuc("setSecureRecents", "{\"hide\":false}").length());
        assertEquals(true, SonUygulamalar.goruntuAcik);
    }

    @Test
    public void disBaglantilar() throws Exception {
        Sayfa s = new Sayfa(null);
        // The scheme is matched without regard to case (HTTPS is accepted), and the URL reaches
        // the intent unchanged as its data.
        for (String url : new String[]{"HTTPS://ornek.com", "http://ornek.com", "mailto:a@b.c", "tel:123"}) {
            s.sonuc("openExternal", "{\"url\":\"" + url + "\"}");
            Intent i = shadowOf(s.etkinlik).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
            // http and https links carry CATEGORY_BROWSABLE, while mailto and tel links do not.
            assertEquals(url.startsWith("mailto") || url.startsWith("tel"), !i.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // A javascript: URL is refused before any activity is started.
        assertEquals("Bu bağlantı açılamaz", s.hata("openExternal", "{\"url\":\"javascript:alert(1)\"}"));
        // With checkActivities(true), starting an activity that nothing resolves fails, which
        // gives the no-app error; it is switched off again so later starts are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Bağlantıyı açacak uygulama yok", s.hata("openExternal", "{\"url\":\"https://ornek.com\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Link taps in the page.
        assertFalse(dokun(s, MainActivity.BASLANGIC, true));
        assertNull(shadowOf(s.etkinlik).getNextStartedActivity());
        // External http and mailto taps in the main frame are taken over and opened as
        // ACTION_VIEW.
        for (String url : new String[]{"https://ornek.com", "mailto:a@b.c"}) {
            assertTrue(dokun(s, url, true));
            assertEquals(url, shadowOf(s.etkinlik).getNextStartedActivity().getDataString());
        }
        assertTrue(dokun(s, "https://ornek.com", false));
        assertTrue(dokun(s, "intent://x", true));
        assertNull(shadowOf(s.etkinlik).getNextStartedActivity());
    }

    /**
     * Calls the WebViewClient that the app installed, as the WebView would on navigation; true
     * means the app handled the URL and the WebView must not load it.
     */
    private static boolean dokun(Sayfa s, String url, boolean anaCerceve) {
        return shadowOf(s.web).getWebViewClient().shouldOverrideUrlLoading(s.web, Sayfa.istek(url, anaCerceve));
    }

    @Test
    public void dosyaGirdisi() throws Exception {
        Sayfa s = new Sayfa(null);
        // Accept types come as one comma-joined string plus a blank entry, so the app must split
        // and trim them, map .pdf to Mime.PDF and drop the blanks, giving [Mime.PDF, image/png].
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{".pdf, image/png", ""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        List<Uri[]> alinan = new ArrayList<>();
        ValueCallback<Uri[]> geri = alinan::add;
        WebChromeClient k = shadowOf(s.web).getWebChromeClient();
        // true means the app kept the callback and will answer it later.
        assertTrue(k.onShowFileChooser(s.web, geri, p));
        ShadowActivity.IntentForResult acilan = s.secici();
        assertEquals(Arrays.asList(Mime.PDF, "image/png"), Arrays.asList(acilan.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(acilan.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A single picked item in the intent's data reaches the page as an array of one Uri.
        s.yanitla(acilan, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a/1")));
        assertEquals("content://a/1", alinan.get(0)[0].toString());
        k.onShowFileChooser(s.web, geri, p);
        // A cancelled picker answers the page with null.
        s.yanitla(s.secici(), Activity.RESULT_CANCELED, null);
        assertNull(alinan.get(1));
        // The picker is busy: the page's chooser gets null at once.
        s.gonder("pickFiles", "{}");
        // secici only removes the started intent; it never answers it, so the pickFiles request
        // stays open.
        s.secici();
        k.onShowFileChooser(s.web, geri, p);
        assertEquals(3, alinan.size());
        assertNull(alinan.get(2));
    }

    @Test
    public void kameraIzniYalnizKendiKokeneVeGoruntuye() throws Exception {
        Sayfa s = new Sayfa(null);
        // With CAMERA granted, a request from the app's own origin for video and audio is granted
        // video only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("[video]", izin(s, "https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Any other origin is denied even with CAMERA granted.
        assertEquals("red", izin(s, "https://ornek.com/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // A request for audio alone is denied.
        assertEquals("red", izin(s, "https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // With CAMERA denied, the app asks the system for it instead of answering the page at
        // once; the test checks only that the request was made.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String[] sonuc = {null};
        shadowOf(s.web).getWebChromeClient().onPermissionRequest(istek(sonuc, "https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        s.bekle(() -> shadowOf(s.etkinlik).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(s.etkinlik).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Waits until the page's request is granted or denied and returns what istek recorded, such as
     * [video] or red.
     */
    private static String izin(Sayfa s, String kaynak, String... turler) {
        String[] sonuc = {null};
        shadowOf(s.web).getWebChromeClient().onPermissionRequest(istek(sonuc, kaynak, turler));
        s.bekle(() -> sonuc[0] != null);
        return sonuc[0];
    }

    /**
     * grant shortens each resource name, e.g. android.webkit.resource.VIDEO_CAPTURE gives [video];
     * deny records red.
     */
    private static PermissionRequest istek(String[] sonuc, String kaynak, String... turler) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(kaynak); }
            public String[] getResources() { return turler; }
            public void grant(String[] r) { sonuc[0] = Arrays.toString(r).replace("android.webkit.resource.", "").replace("_CAPTURE", "").toLowerCase(); }
            public void deny() { sonuc[0] = "red"; }
        };
    }

    @Test
    public void yasamDongusuVeCizici() throws Exception {
        Sayfa s = new Sayfa(null);
        // Pausing the activity must send a pause event to the page.
        s.denetci.pause();
        s.bekle(m -> "pause".equals(m.optString("event")));
        // Clearing the captured scripts means the resume wait can match only messages sent after
        // this point.
        SayfaWebView.BETIKLER.clear();
        s.denetci.resume();
        s.bekle(m -> "resume".equals(m.optString("event")));
        MainActivity eski = s.etkinlik;
        // onRenderProcessGone must return true, so the WebView treats the crash as handled, and
        // the activity must then be destroyed.
        assertTrue(shadowOf(s.web).getWebViewClient().onRenderProcessGone(s.web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        s.bekle(() -> eski.isDestroyed());
    }

    @Test
    public void protokol() throws Exception {
        Sayfa s = new Sayfa(null);
        // A malformed message must not break the bridge; the next command below still gets its
        // reply.
        s.ilet("{bozuk");
        assertEquals("Desteklenmeyen komut", s.hata("yok", "{}"));
        // A page from another origin may not use the interface.
        shadowOf(s.web).getWebViewClient().onPageStarted(s.web, "https://ornek.com/", null);
        int id = s.gonder("hello", "{}");
        // Returning to the start address lets the interface answer again.
        shadowOf(s.web).getWebViewClient().onPageStarted(s.web, MainActivity.BASLANGIC, null);
        s.sonuc("hello", "{}");
        int yanit = 0;
        for (JSONObject m : Sayfa.mesajlar()) {
            if (m.has("id")) yanit++;
            assertFalse(m.toString(), m.optInt("id") == id);
        }
        // Exactly two replies carry an id, the unsupported-command error and the second hello; the
        // malformed message and the foreign-origin hello got none.
        assertEquals(2, yanit);
    }
}
