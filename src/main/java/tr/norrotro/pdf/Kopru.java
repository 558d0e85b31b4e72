/*
 * Receives JSON command messages from the page loaded in a WebView, routes each by its cmd field,
 * and answers through window.__norrotroHost with an envelope holding the request id and either ok
 * plus result or an error. Incoming messages pass through gelenSira before isle parses them; each
 * command then finishes on the main thread, on the pool, or on its save session's own sequential
 * queue, so replies may arrive in any order. Opened files become DosyaKaydi records in
 * DosyaDeposu, and saving is a three-step exchange (saveBegin, saveChunk, saveEnd) that streams
 * base64 chunks into a cache file and finally hands it to print, share, open-with, in-place save,
 * save-as or download. Other commands cover ML Kit camera scanning, biometric prompts, a secure
 * key-value store, files from launch and share intents, and opening external links. kapat ends the
 * bridge: it sets kapali so later replies are dropped, deletes open save sessions and shuts the
 * pool down.
 */
package tr.norrotro.pdf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.IntentCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web uygulamasina "NorrotroAndroid" adiyla dosya secme, tarama, kaydetme,
 * paylasma, yazdirma, guvenli depo ve biyometri komutlarini sunan kopru.
 */
final class Kopru {

    private static final String TAG = "NorrotroKopru";
    /** Gecerli kaydetme turleri. */
    private static final Set<String> MODLAR =
            new HashSet<>(Arrays.asList("save", "saveAs", "share", "print", "openWith", "download"));
    /** Tutulacak en fazla kalici URI izni; fazlasi en eskiden baslayarak birakilir. */
    private static final int KALICI_IZIN_SINIRI = 100;
    /**
     * Most backups kept in the yedek folder; after each new backup, yedekle deletes every file
     * from the 31st newest onward.
     */
    private static final int YEDEK_SAYISI = 30;
    /**
     * Byte budget for backups, 500 × 1024 × 1024 = 524,288,000 bytes; yedekle deletes older
     * backups once the running total counted from the newest passes it, but never the newest one.
     */
    private static final long YEDEK_TOPLAM_SINIR = 500L * 1024 * 1024;
    /** Paylasim ve gelen dosya klasorlerindeki gecici dosyalarin yas siniri. */
    private static final long GUN_MS = 24 * 60 * 60 * 1000L;
    /** Yarim kalan kayit oturumlarinin suresiz bellek/dosya tutmasini engeller. */
    private static final long KAYIT_ZAMAN_ASIMI = 10 * 60 * 1000L;

    /**
     * Package-visible registry of opened files; records handed to the page are looked up again by
     * token in yerindeKaydet and farkliKaydet.
     */
    final DosyaDeposu dosyalar;

    /**
     * The activity is used for UI work such as pickers, choosers, permission and exit prompts,
     * biometric prompts and recents hiding; most of these calls are posted to the main thread
     * through ana.
     */
    private final MainActivity etkinlik;
    /**
     * Application context, used for cache and files directories, permission checks, the package
     * name and the provider authority, including from pool threads.
     */
    private final Context ctx;
    private final ContentResolver cr;
    private final WebView web;
    /**
     * Main-thread handler; WebView calls must happen on the main thread, so gonder and yeniNiyet
     * post their evaluateJavascript calls here, as do activity launches started from background
     * code.
     */
    private final Handler ana = new Handler(Looper.getMainLooper());
    /**
     * Unbounded pool of daemon threads that runs arka tasks and backs gelenSira and every save
     * session's queue. After kapat shuts it down, execute throws RejectedExecutionException, which
     * al and arkaCalistir swallow, leaving such requests unanswered.
     */
    private final ExecutorService havuz = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "norrotro-kopru");
        t.setDaemon(true);
        return t;
    });
    /**
     * Wraps the pool so incoming messages are handed to isle one after another; per the class's
     * own doc for al, in the order the page sent them.
     */
    private final SiraliYurutucu gelenSira = new SiraliYurutucu(havuz);
    /**
     * Intent the activity was started with; parsed at most once, lazily, by baslangicDosyalari.
     */
    private final Intent baslangicNiyeti;
    /**
     * Open save sessions by saveId. Concurrent because entries are added and removed from
     * gelenSira, from session queues when saveBegin fails, and by kapat on whatever thread calls
     * it.
     */
    private final Map<String, KayitOturumu> kayitlar = new ConcurrentHashMap<>();
    /**
     * Numeric part of save ids; the third session gets an id starting with k3- followed by eight
     * token characters.
     */
    private final AtomicInteger sayac = new AtomicInteger();
    private final GuvenliDepo guvenli;
    /**
     * Starts true and is set on every page start by sayfaBasladi; only the addJavascriptInterface
     * path reads it. Volatile because it is written on the main thread and read on the JavaScript
     * interface thread.
     */
    private volatile boolean guvenilirSayfa = true;
    /**
     * Set once by kapat and never cleared; checked before queuing a message, before posting a
     * reply and again on the main thread just before evaluateJavascript.
     */
    private volatile boolean kapali;
    /**
     * Reported to the page as bridge in the hello reply; stays "?" until bagla runs.
     */
    private String kopruTuru = "?";

    /** Başlangıç niyeti yalniz ilk seferde islenir; sonuc burada tutulur, her istekte yeniden üretilmez. */
    private final Object baslangicKilidi = new Object();
    /**
     * Null until the first call to baslangicDosyalari; afterwards the same list is returned to
     * every launchFiles request and to yeniNiyet.
     */
    private List<DosyaKaydi> baslangicListesi;
    /** Sonradan gelip sayfaya iletilemeyen dosyalar (ui is parçacigi tarafından doldurulur). */
    private final Object kilit = new Object();
    /**
     * Files from later intents that the page could not take; acilisDosyalari appends them to the
     * launch list, and nothing in this class removes entries, so each later launchFiles reply
     * includes them again.
     */
    private final List<DosyaKaydi> ekAcilislar = new ArrayList<>();

    /**
     * Creates the file registry and secure store, then starts one background sweep of leftover
     * cache folders.
     */
    Kopru(MainActivity etkinlik, WebView web, Intent baslangicNiyeti) {
        this.etkinlik = etkinlik;
        this.ctx = etkinlik.getApplicationContext();
        this.cr = ctx.getContentResolver();
        this.web = web;
        this.baslangicNiyeti = baslangicNiyeti;
        this.dosyalar = new DosyaDeposu(ctx);
        this.guvenli = new GuvenliDepo(ctx);
        // The sweep runs on the pool, so the constructor returns without waiting for disk work.
        havuz.execute(this::eskiGecicileriTemizle);
    }

    /**
     * Köprüyü WebView'a bağlar. Zorlanmadıkça ve destekleniyorsa yalnız güvenli
     * kökene açık webMessageListener kullanılır; aksi halde addJavascriptInterface.
     */
    void bagla(boolean javascriptZorla) {
        // With the message listener, WebView injects the object only into frames whose origin
        // matches the allowed set, so no URL check is needed on this path; the fallback path
        // relies on guvenilirSayfa in JsArayuzu instead.
        if (!javascriptZorla && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    web, "NorrotroAndroid", Collections.singleton("https://appassets.androidplatform.net"),
                    (view, message, origin, isMainFrame, replyProxy) -> {
                        // Messages without string data are dropped without a reply.
                        String data = message.getData();
                        if (data != null) al(data);
                    });
            kopruTuru = "webMessageListener";
        } else {
            // An object added this way is reachable from every frame and origin, which is why
            // JsArayuzu checks guvenilirSayfa before queuing.
            web.addJavascriptInterface(new JsArayuzu(), "NorrotroAndroid");
            kopruTuru = "javascriptInterface";
        }
    }

    /** İstekleri arka planda, sayfanın gönderdiği sırayla işler. */
    private void al(String ileti) {
        // Only queuing happens on the calling thread (main thread or the JavaScript interface
        // thread); parsing and routing run later in isle.
        if (!kapali) try {
            gelenSira.execute(() -> isle(ileti));
        } catch (RejectedExecutionException ignored) {
            // Kapanış sırasında yürütücü reddedebilir; istek yanıtsız kalır.
        }
    }

    /** Yüklenen sayfanın köprüyü kullanmaya güvenilir olup olmadığını belirler. */
    void sayfaBasladi(String url) {
        // The prefix includes the trailing slash, so a longer host name that merely begins with
        // the same text does not match; a null URL counts as untrusted.
        guvenilirSayfa = url != null && url.startsWith("https://appassets.androidplatform.net/");
    }

    /**
     * Drops sessions whose sonEtkinlik is older than KAYIT_ZAMAN_ASIMI (10 minutes). Called at the
     * start of every saveBegin, so stale sessions are reclaimed only when a new save starts.
     */
    private void bayatKayitlariTemizle() {
        long simdi = System.currentTimeMillis();
        for (KayitOturumu k : kayitlar.values()) {
            // remove returning non-null means only one caller cancels a given session, even if two
            // cleanups overlap.
            if (simdi - k.sonEtkinlik > KAYIT_ZAMAN_ASIMI && kayitlar.remove(k.id) != null) {
                // The flag is set before deletion is queued so chunks already waiting on the
                // session queue see iptal and answer with an error instead of writing.
                k.iptal = true;
                // Deletion goes through the session's own queue, so it runs after any chunk write
                // already queued there rather than in the middle of one.
                k.sira.execute(k::sil);
            }
        }
    }

    /**
     * Sessions are deleted directly on the calling thread, not through their queues. Tasks already
     * accepted by the pool still run, but their replies are dropped by gonder because kapali is
     * set first.
     */
    void kapat() {
        kapali = true;
        for (KayitOturumu k : kayitlar.values()) k.sil();
        kayitlar.clear();
        havuz.shutdown();
    }

    /** Sonucu veya olayi sayfaya iletir (ui is parçacigi; JS cagrisi). */
    private void gonder(JSONObject zarf) {
        // The envelope is turned into a fixed script string before posting; when kapali is already
        // set, nothing is posted.
        if (kapali) return;
        // If the page has not installed __norrotroHost, the call does nothing and the reply is lost.
        String cagri = "window.__norrotroHost && window.__norrotroHost(" + zarf.toString() + ")";
        // kapali is checked again on the main thread because kapat may run between posting and
        // execution.
        ana.post(() -> {
            if (!kapali) web.evaluateJavascript(cagri, null);
        });
    }

    /** Yerel bir olayi sayfaya iletir. */
    void olay(String ad, JSONObject veri) {
        // Event envelopes carry event and optional data but no id, unlike the replies built by
        // Istek.
        JSONObject zarf = new JSONObject();
        try {
            zarf.put("event", ad);
            if (veri != null) zarf.put("data", veri);
        } catch (JSONException ignored) {
        }
        gonder(zarf);
    }

    // ------------------------------------------------------------------
    // Komut yonlendirme
    // ------------------------------------------------------------------

    /** Isi havuzda calistirir; sonucu veya hatayi istege yanit olarak verir. */
    private void arka(Istek istek, Is is) {
        // Runs is.calis on the pool and turns any exception into an error reply through hataMetni;
        // if the pool is already shut down the request gets no reply at all.
        arkaCalistir(() -> {
            try {
                istek.tamam(is.calis());
            } catch (Exception e) {
                istek.hata(hataMetni(e));
            }
        });
    }

    /** Havuz kapandiysa gorev sessizce birakilir. */
    private void arkaCalistir(Runnable gorev) {
        try {
            havuz.execute(gorev);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Kopru hatalarinin mesaji oldugu gibi, diger istisnalar ise turune gore
     * genel bir metinle kullaniciya iletilir.
     */
    private static String hataMetni(Exception e) {
        // KopruHatasi messages are returned unchanged and not logged; every other exception is
        // logged with its stack trace before being mapped to a generic text.
        if (e instanceof KopruHatasi) {
            return e.getMessage();
        }
        Log.w(TAG, "komut hatasi", e);
        if (e instanceof SecurityException) {
            return "Dosyaya eri\u015fim izni yok";
        }
        // Checked before IOException because FileNotFoundException is a subclass of it; in the
        // reverse order the not-found text would never be chosen.
        if (e instanceof FileNotFoundException) {
            return "Dosya bulunamad\u0131";
        }
        // An IOException whose message contains ENOSPC, such as a full disk during a chunk write,
        // maps to the no-space text; other IOExceptions get the generic prefix followed by their
        // own message when there is one.
        if (e instanceof IOException) {
            String ileti = e.getMessage();
            if (ileti != null && ileti.contains("ENOSPC")) return "Cihazda yeterli bo\u015f alan yok";
            return "Dosya i\u015flemi ba\u015far\u0131s\u0131z" + (ileti != null ? ": " + ileti : "");
        }
        return "Beklenmeyen hata" + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    /**
     * Malformed JSON is logged and dropped without a reply, since no id can be read from it. A
     * missing id becomes JSON null in the reply, and missing or non-object args become an empty
     * object, so handlers can call opt methods without null checks.
     */
    private void isle(String ileti) {
        JSONObject m;
        try {
            m = new JSONObject(ileti);
        } catch (JSONException e) {
            Log.w(TAG, "gecersiz JSON mesaji");
            return;
        }
        Object id = m.opt("id");
        String cmd = m.optString("cmd", "");
        JSONObject argObj = m.optJSONObject("args");
        JSONObject args = argObj == null ? new JSONObject() : argObj;
        Istek istek = new Istek(id, cmd, args);
        // Catches exceptions thrown by a handler before it hands work off elsewhere and answers
        // the request with an error.
        try {
            yonlendir(istek);
        } catch (Exception e) {
            istek.hata(hataMetni(e));
        }
    }

    /**
     * Handlers either answer directly on the incoming queue (setDirty, setTitle), hand work to the
     * pool through arka, post UI work to ana, or queue work on a save session; an unknown cmd gets
     * DESTEKLENMEYEN.
     */
    private void yonlendir(Istek t) {
        switch (t.cmd) {
            case "hello":
                arka(t, this::merhaba);
                break;
            case "launchFiles":
                arka(t, this::acilisDosyalari);
                break;
            case "reopen":
                arka(t, () -> yenidenAc(t.args.optString("persistentKey", "")));
                break;
            case "pickFiles":
                dosyaSec(t);
                break;
            case "saveBegin":
                kayitBasla(t);
                break;
            case "saveChunk":
                kayitParca(t);
                break;
            case "saveEnd":
                kayitBitir(t);
                break;
            case "exitApp":
                // The reply waits for the user's choice: a declined exit answers with cancelled
                // true, an accepted one with an empty result.
                ana.post(() -> etkinlik.cikisIste(onaylandi -> {
                    JSONObject r = new JSONObject();
                    try {
                        if (!onaylandi) r.put("cancelled", true);
                    } catch (JSONException ignored) {
                    }
                    t.tamam(r);
                }));
                break;
            case "setDirty":
                // Called on the incoming queue thread, not posted to the main thread; a missing
                // dirty value counts as false.
                etkinlik.kirliAyarla(t.args.optBoolean("dirty", false));
                t.tamam(new JSONObject());
                break;
            case "setTitle":
                // Android tarafında başlık kullanılmaz; istek yalnız onaylanır.
                t.tamam(new JSONObject());
                break;
            case "setSecureRecents":
                // The hide flag defaults to false when absent; the reply is sent only after the
                // activity call returns on the main thread.
                ana.post(() -> {
                    etkinlik.sonUygulamalarGizle(t.args.optBoolean("hide", false));
                    t.tamam(new JSONObject());
                });
                break;
            case "secureGet":
                arka(t, () -> guvenliAl(t.args));
                break;
            case "secureSet":
                arka(t, () -> guvenliYaz(t.args));
                break;
            case "biometricStatus":
                ana.post(() -> {
                    try {
                        // Status is read on the main thread; the reply holds the boolean and the
                        // name from Biyometri.durumAdi for the raw status code.
                        int d = Biyometri.durum(etkinlik);
                        JSONObject r = new JSONObject();
                        // Only BIOMETRIC_SUCCESS counts as available.
                        r.put("available", d == BiometricManager.BIOMETRIC_SUCCESS);
                        r.put("state", Biyometri.durumAdi(d));
                        t.tamam(r);
                    } catch (Exception e) {
                        t.hata(hataMetni(e));
                    }
                });
                break;
            case "biometricAuth":
                ana.post(() -> {
                    try {
                        // The callback answers once: an error string is sent as an error,
                        // otherwise the result holds either cancelled true or ok with the outcome;
                        // a missing title or subtitle is passed as an empty string.
                        Biyometri.sor(
                                etkinlik,
                                t.args.optString("title", ""),
                                t.args.optString("subtitle", ""),
                                (ok, iptal, hata) -> {
                                    if (hata != null) t.hata(hata);
                                    else {
                                        JSONObject r = new JSONObject();
                                        try {
                                            if (iptal) r.put("cancelled", true);
                                            else r.put("ok", ok);
                                        } catch (JSONException ignored) {
                                        }
                                        t.tamam(r);
                                    }
                                });
                    } catch (Exception e) {
                        t.hata(hataMetni(e));
                    }
                });
                break;
            case "scanCamera":
                // tara runs on the main thread, and the Play Services task listeners it registers
                // without an executor also run there.
                ana.post(() -> tara(t));
                break;
            case "openExternal":
                disaridaAc(t);
                break;
            default:
                t.hata(DESTEKLENMEYEN);
        }
    }

    /** Arka planda çalışıp komutun sonucunu üreten iş. */
    private interface Is {
        JSONObject calis() throws Exception;
    }

    static final String DESTEKLENMEYEN = "Desteklenmeyen komut";

    // ------------------------------------------------------------------
    // hello
    // ------------------------------------------------------------------

    private JSONObject merhaba() throws JSONException {
        // Feature flags for the page: cameraScan reflects Play Services availability at the moment
        // of the call, wiaScan and cardSign are false, and the rest are true.
        JSONObject f = new JSONObject();
        f.put("cameraScan", playServicesVar());
        f.put("wiaScan", false);
        f.put("cardSign", false);
        f.put("nativePrint", true);
        f.put("share", true);
        f.put("saveInPlace", true);
        f.put("openWith", true);
        f.put("biometric", true);

        JSONObject h = new JSONObject();
        h.put("platform", "android");
        h.put("version", "1.1.2");
        h.put("build", 4);
        h.put("osVersion", Build.VERSION.RELEASE);
        h.put("sdk", Build.VERSION.SDK_INT);
        h.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        h.put("bridge", kopruTuru);
        // Failure to read the WebView package only leaves out the webView field; it does not fail
        // the hello request.
        try {
            PackageInfo p = WebViewCompat.getCurrentWebViewPackage(ctx);
            if (p != null) h.put("webView", p.versionName);
        } catch (Exception ignored) {
        }
        h.put("features", f);
        return h;
    }

    private boolean playServicesVar() {
        // Catches Throwable, not just Exception, so an error raised while loading or querying Play
        // Services reports false instead of ending the command.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Acilis ve paylasimla gelen dosyalar
    // ------------------------------------------------------------------

    private List<DosyaKaydi> baslangicDosyalari() {
        // The lock makes the start intent be parsed once even when launchFiles and yeniNiyet run
        // at the same time on pool threads; that parse can take persistable grants and register
        // files, so repeating it would register them twice.
        synchronized (baslangicKilidi) {
            if (baslangicListesi == null) baslangicListesi = niyetiIsle(baslangicNiyeti);
            return baslangicListesi;
        }
    }

    /**
     * Copies the cached launch list before appending, so baslangicListesi itself is not changed;
     * ekAcilislar is read under kilit because the evaluateJavascript callback appends to it on the
     * main thread.
     */
    private JSONObject acilisDosyalari() throws JSONException {
        List<DosyaKaydi> f = new ArrayList<>(baslangicDosyalari());
        synchronized (kilit) {
            f.addAll(ekAcilislar);
        }
        return dosyaListesi(f);
    }

    /**
     * Çalışan etkinliğe gelen yeni niyetin dosyalarını "openFiles" olayıyla
     * sayfaya iletir; sayfa henüz hazır değilse dosyalar sonraki
     * "launchFiles" isteği için saklanır.
     */
    void yeniNiyet(Intent intent) {
        // Forces the start intent to be parsed first, so its files are registered before those of
        // the newer intent.
        arkaCalistir(() -> {
            baslangicDosyalari();
            List<DosyaKaydi> f = niyetiIsle(intent);
            if (f.isEmpty() || kapali) return;
            String json;
            try {
                JSONObject zarf = new JSONObject();
                zarf.put("event", "openFiles");
                zarf.put("data", dosyaListesi(f));
                json = zarf.toString();
            } catch (JSONException e) {
                return;
            }
            // Sayfa işleyicisi yoksa ya da çağrı hata verdiyse true dönmez ve
            // dosyalar kuyruğa eklenir.
            String script = "(function(){try{if(typeof window.__norrotroHost==='function'){"
                    + "window.__norrotroHost(" + json + ");return true;}}catch(e){}return false;})()";
            // evaluateJavascript reports the script's return value as JSON text, so delivery shows
            // up as the string true; anything else, including null, keeps the files for the next
            // launchFiles.
            ana.post(() -> {
                if (kapali) return;
                web.evaluateJavascript(script, sonuc -> {
                    if (!"true".equals(sonuc)) {
                        synchronized (kilit) {
                            ekAcilislar.addAll(f);
                        }
                    }
                });
            });
        });
    }

    /** Niyetteki dosyaları kayda çevirir; açılamayanları atlar. */
    private List<DosyaKaydi> niyetiIsle(Intent intent) {
        // Only VIEW, SEND and SEND_MULTIPLE are read; any other action or a null intent yields an
        // empty list. Each URI passes the address check, a possible storage permission wait, a
        // persistable grant attempt and registration, and a failure at any step skips just that
        // URI.
        List<DosyaKaydi> sonuc = new ArrayList<>();
        if (intent == null || intent.getAction() == null) return sonuc;
        String action = intent.getAction();
        List<Uri> uriler = new ArrayList<>();
        String izinliTur = null;
        String gelenMetin = null;

        if (Intent.ACTION_VIEW.equals(action)) {
            if (intent.getData() != null) uriler.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri akis = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (akis != null) {
                uriler.add(akis);
            } else {
                // Bazı kaynaklar dosyayi EXTRA_STREAM yerine klipte gonderir.
                klipUrileri(intent, uriler);
            }
            CharSequence metin = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // Shared text becomes a file only when no URI was found; if a stream is present,
            // EXTRA_TEXT is ignored.
            if (uriler.isEmpty() && metin != null && metin.length() > 0) {
                gelenMetin = metin.toString();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> akislar =
                    IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (akislar != null) for (Uri u : akislar) if (u != null) uriler.add(u);
            // Clip data is read only when EXTRA_STREAM gave no usable URI.
            if (uriler.isEmpty()) klipUrileri(intent, uriler);
        } else {
            return sonuc;
        }

        int bayraklar = intent.getFlags();
        // Writability comes from the intent's temporary write grant flag, not from whether a
        // persistable grant is taken below.
        boolean yazilabilir = (bayraklar & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
        // The intent type is passed as a MIME hint only when exactly one URI was found; with
        // several, each record gets null.
        if (uriler.size() == 1) izinliTur = intent.getType();
        for (Uri u : uriler) {
            try {
                guvenlikDenetimi(u);
                eskiDosyaIzni(u);
                kaliciIzinDene(u, bayraklar);
                sonuc.add(dosyalar.kaydet(u, null, izinliTur, yazilabilir, false));
            } catch (Exception e) {
                Log.w(TAG, "gelen dosya atlandi: " + e);
            }
        }
        if (gelenMetin != null) {
            // Paylaşılan metin geçici bir .txt dosyası olarak sunulur.
            try {
                File klasor = new File(ctx.getCacheDir(), "gelen");
                //noinspection ResultOfMethodCallIgnored
                klasor.mkdirs();
                // The cache file name carries a millisecond timestamp, while the display name
                // comes from EXTRA_SUBJECT: a subject of "  Notes " gives "Notes.txt". The file
                // sits in cache/gelen, which the startup sweep clears after 24 hours.
                File dosya = new File(klasor, "metin-" + System.currentTimeMillis() + ".txt");
                try (OutputStream os = new FileOutputStream(dosya)) {
                    os.write(gelenMetin.getBytes(StandardCharsets.UTF_8));
                }
                String konu = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                String ad = (konu == null || konu.trim().isEmpty())
                        ? "Payla\u015f\u0131lan metin.txt" : konu.trim() + ".txt";
                sonuc.add(dosyalar.geciciKaydet(dosya, ad, "text/plain"));
            } catch (IOException e) {
                Log.w(TAG, "paylasilan metin yazilamadi: " + e);
            }
        }
        return sonuc;
    }

    /**
     * Appends the non-null URIs of every clip item to the given list; items that carry only text
     * are skipped.
     */
    private static void klipUrileri(Intent intent, List<Uri> uriler) {
        ClipData klip = intent.getClipData();
        if (klip == null) return;
        for (int i = 0; i < klip.getItemCount(); i++) {
            Uri u = klip.getItemAt(i).getUri();
            if (u != null) uriler.add(u);
        }
    }

    /**
     * Wraps records as {files: [...]}, the shape shared by launchFiles, pickFiles and the
     * openFiles event.
     */
    private static JSONObject dosyaListesi(List<DosyaKaydi> f) throws JSONException {
        JSONArray arr = new JSONArray();
        for (DosyaKaydi k : f) arr.put(k.json());
        JSONObject r = new JSONObject();
        r.put("files", arr);
        return r;
    }

    /**
     * Authority of the app's own FileProvider: paylas builds share URIs with it, and
     * guvenlikDenetimi refuses URIs that carry it as input.
     */
    private String saglayiciYetkisi() {
        return ctx.getPackageName() + ".dosyalar";
    }

    /**
     * Yalnız content ve file adresleri kabul edilir; uygulamanın kendi
     * sağlayıcısı ve kendi veri klasörü altındaki dosyalar reddedilir.
     */
    private void guvenlikDenetimi(Uri u) throws KopruHatasi {
        // content URIs pass unless they use the app's own provider authority; file URIs are
        // reduced to canonical form, which resolves ".." and symbolic links, before being compared
        // with the app's data directories. Any IOException while doing so yields the same
        // invalid-address error.
        String semaDegeri = u.getScheme();
        try {
            if ("content".equals(semaDegeri)) {
                if (saglayiciYetkisi().equals(u.getAuthority())) {
                    throw new KopruHatasi("Ge\u00e7ersiz dosya adresi");
                }
                return;
            }
            if (!"file".equals(semaDegeri) || u.getPath() == null) {
                throw new KopruHatasi("Desteklenmeyen dosya adresi");
            }
            String yol = new File(u.getPath()).getCanonicalPath();
            String veriDizini = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
            // The files directory's parent is compared too, also in canonical form; if it has no
            // parent, dataDir is simply compared twice.
            File dosyalarDizini = ctx.getFilesDir().getParentFile();
            String dosyalarYolu = dosyalarDizini != null ? dosyalarDizini.getCanonicalPath() : veriDizini;
            if (yol.startsWith(veriDizini) || yol.startsWith(dosyalarYolu)) {
                throw new KopruHatasi("Ge\u00e7ersiz dosya adresi");
            }
        } catch (IOException e) {
            throw new KopruHatasi("Ge\u00e7ersiz dosya adresi");
        }
    }

    /**
     * Eski Android sürümlerinde okunamayan file:// adresleri için depolama
     * okuma izni istenir; sonuç beklenir ama dosya yine de denenir.
     */
    private void eskiDosyaIzni(Uri u) {
        // Blocks the calling pool thread through izinBekle until the user answers or 10 minutes
        // pass; the answer is not used, and the caller tries to open the file either way.
        if (!"file".equals(u.getScheme()) || u.getPath() == null) return;
        if (Build.VERSION.SDK_INT > 32) return;
        if (new File(u.getPath()).canRead()) return;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return;
        izinBekle(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** İzin isteğinin sonucunu arka thread'den bekler (ui thread bloklanmasin). */
    private boolean izinBekle(String izin) {
        // A one-element array carries the answer out of the callback; countDown happens before
        // await returns, so the write is visible here. On timeout or interrupt the default false
        // is returned, and an interrupt restores the thread's flag.
        if (ContextCompat.checkSelfPermission(ctx, izin) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        boolean[] sonuc = {false};
        CountDownLatch latch = new CountDownLatch(1);
        // The prompt itself is posted to the main thread, so calling izinBekle on that thread
        // would wait the full 10 minutes before the prompt could even start.
        ana.post(() -> etkinlik.izinIste(izin, verildi -> {
            sonuc[0] = verildi;
            latch.countDown();
        }));
        try {
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return sonuc[0];
    }

    /**
     * Niyetteki bayraklara göre kalıcı URI izni almayı dener; alınabilen izin
     * bayraklarını, hiç alınamadıysa 0 döndürür.
     */
    private int kaliciIzinDene(Uri u, int bayraklar) {
        // Returns 0 at once for non-content URIs and when the intent lacks the persistable flag.
        // With read, write and persistable flags it asks for read plus write; if that is refused
        // it retries read-only and returns only the read flag, so callers can see that write
        // access did not persist.
        if (!"content".equals(u.getScheme())) {
            return 0;
        }
        if ((bayraklar & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) return 0;
        // Only the read and write bits are kept from the flags; if neither is present there is
        // nothing to persist.
        int gerekli = bayraklar & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (gerekli == 0) return 0;
        try {
            cr.takePersistableUriPermission(u, gerekli);
            kaliciIzinleriSinirla();
            return gerekli;
        } catch (SecurityException e) {
            // Yazma izni kalıcı alınamadıysa yalnız okuma izni denenir.
            if ((bayraklar & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                try {
                    cr.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    kaliciIzinleriSinirla();
                    return Intent.FLAG_GRANT_READ_URI_PERMISSION;
                } catch (SecurityException ignored) {
                }
            }
            return 0;
        }
    }

    /**
     * Once more than KALICI_IZIN_SINIRI (100) grants are held, the oldest by persisted time are
     * released: with 103 grants the three oldest go, and the one just taken, being newest, stays.
     * Release flags are rebuilt from what each grant holds, and a failed release is ignored.
     */
    private void kaliciIzinleriSinirla() {
        List<UriPermission> liste = new ArrayList<>(cr.getPersistedUriPermissions());
        if (liste.size() <= KALICI_IZIN_SINIRI) return;
        Collections.sort(liste, (a, b) -> Long.compare(a.getPersistedTime(), b.getPersistedTime()));
        for (int i = 0; i < liste.size() - KALICI_IZIN_SINIRI; i++) {
            UriPermission p = liste.get(i);
            int bay = (p.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                    | (p.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
            try {
                cr.releasePersistableUriPermission(p.getUri(), bay);
            } catch (Exception ignored) {
            }
        }
    }

    // ------------------------------------------------------------------
    // pickFiles
    // ------------------------------------------------------------------

    private void dosyaSec(Istek t) {
        // The photo picker path ignores accept and asks for no persistable grant; the document
        // picker path filters by accept and requests read, write and persistable access. Either
        // way the result is handled on the pool, and a launch error returned by sonucIcinBaslat
        // answers the request at once.
        boolean coklu = t.args.optBoolean("multiple", false);
        boolean fotoGaleri = t.args.optBoolean("photos", false);

        if (fotoGaleri) {
            PickVisualMediaRequest istek = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
            Intent si;
            if (coklu) {
                si = new ActivityResultContracts.PickMultipleVisualMedia().createIntent(etkinlik, istek);
            } else {
                si = new ActivityResultContracts.PickVisualMedia().createIntent(etkinlik, istek);
            }
            ana.post(() -> {
                // false tells secimSonucu not to try persisting grants for photo picker results.
                String hata = etkinlik.sonucIcinBaslat(si, r -> arkaCalistir(() -> secimSonucu(t, r, false)));
                if (hata != null) t.hata(hata);
            });
            return;
        }

        // Kabul degerleri MIME listesine donusturulur; tek tur yoksa */* ile
        // birlikte EXTRA_MIME_TYPES verilir.
        List<String> kabul = new ArrayList<>();
        JSONArray accept = t.args.optJSONArray("accept");
        if (accept != null) for (int i = 0; i < accept.length(); i++) kabul.add(accept.optString(i));
        String[] mime = Mime.kabulListesi(kabul);
        Intent si = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        si.addCategory(Intent.CATEGORY_OPENABLE);
        if (mime != null && mime.length == 1) {
            si.setType(mime[0]);
        } else {
            si.setType("*/*");
            if (mime != null) si.putExtra(Intent.EXTRA_MIME_TYPES, mime);
        }
        si.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, coklu);
        // These flags ask the document picker to grant read, write and persistable access on the
        // chosen URIs, which secimSonucu then tries to persist.
        si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ana.post(() -> {
            String hata = etkinlik.sonucIcinBaslat(si, r -> arkaCalistir(() -> secimSonucu(t, r, true)));
            if (hata != null) t.hata(hata);
        });
    }

    /**
     * A non-OK result or missing data answers with an empty files list plus cancelled, not with an
     * error. Files that fail to open are skipped; only when every returned URI failed does the
     * request get an error, so three picked with one unreadable returns two files.
     */
    private void secimSonucu(Istek t, ActivityResult r, boolean kaliciIzinIste) {
        try {
            Intent data = r.getData();
            if (r.getResultCode() != Activity.RESULT_OK || data == null) {
                JSONObject iptal = new JSONObject();
                iptal.put("files", new JSONArray());
                iptal.put("cancelled", true);
                t.tamam(iptal);
                return;
            }
            List<Uri> uriler = new ArrayList<>();
            // Clip data is read first because multiple selection returns its URIs there;
            // data.getData() is used only when the clip held none.
            klipUrileri(data, uriler);
            if (uriler.isEmpty() && data.getData() != null) uriler.add(data.getData());
            int bayraklar = data.getFlags();
            List<DosyaKaydi> sonuc = new ArrayList<>();
            for (Uri u : uriler) {
                try {
                    int izin = kaliciIzinIste ? kaliciIzinDene(u, bayraklar) : 0;
                    // Writable if either a persistable write grant was taken or the result intent
                    // carries a temporary write grant.
                    boolean yazilabilir = (izin & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0
                            || (bayraklar & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
                    sonuc.add(dosyalar.kaydet(u, null, null, yazilabilir, false));
                } catch (Exception e) {
                    Log.w(TAG, "secilen dosya acilamadi: " + e);
                }
            }
            if (sonuc.isEmpty() && !uriler.isEmpty()) {
                t.hata("Se\u00e7ilen dosya a\u00e7\u0131lamad\u0131");
            } else {
                t.tamam(dosyaListesi(sonuc));
            }
        } catch (Exception e) {
            t.hata(hataMetni(e));
        }
    }

    // ------------------------------------------------------------------
    // reopen
    // ------------------------------------------------------------------

    private JSONObject yenidenAc(String anahtar) throws Exception {
        // persistentKey is parsed as a URI and passes the same address check as incoming files
        // before any access.
        if (anahtar == null || anahtar.isEmpty()) throw new KopruHatasi("Dosya anahtar\u0131 eksik");
        Uri u = Uri.parse(anahtar);
        guvenlikDenetimi(u);
        boolean yazilabilir = false;
        // Writability comes from a matching persisted grant; with no grant, or a read-only one,
        // the file is registered read-only.
        for (UriPermission p : cr.getPersistedUriPermissions()) {
            if (p.getUri().equals(u)) yazilabilir = p.isWritePermission();
        }
        // The stream is opened and closed only to probe access, so lost permission and a missing
        // or moved file produce their own messages before anything is registered.
        try (InputStream giris = cr.openInputStream(u)) {
            if (giris == null) throw new FileNotFoundException();
        } catch (SecurityException e) {
            throw new KopruHatasi("Bu dosyaya eri\u015fim izni kalmam\u0131\u015f. L\u00fctfen dosyay\u0131 yeniden se\u00e7in.");
        } catch (FileNotFoundException | IllegalArgumentException e) {
            throw new KopruHatasi("Dosya bulunamad\u0131 (ta\u015f\u0131nm\u0131\u015f veya silinmi\u015f olabilir).");
        }
        DosyaKaydi k = dosyalar.kaydet(u, null, null, yazilabilir, false);
        JSONObject r = new JSONObject();
        r.put("file", k.json());
        return r;
    }

    // ------------------------------------------------------------------
    // saveBegin / saveChunk / saveEnd
    // ------------------------------------------------------------------

    private void kayitBasla(Istek t) {
        // Every saveBegin first reclaims sessions left idle by earlier saves.
        bayatKayitlariTemizle();
        String ad = DosyaDeposu.guvenliAd(t.args.optString("name", "belge.pdf"));
        String mime = t.args.optString("mime", "");
        String mod = t.args.optString("mode", "saveAs");
        if (!MODLAR.contains(mod)) {
            t.hata("Ge\u00e7ersiz kaydetme t\u00fcr\u00fc: " + mod);
            return;
        }
        // An empty mime is inferred from the name; a name without an extension gets one from the
        // mime, so "rapor" saved as a type whose Mime.uzantisi is "pdf" becomes "rapor.pdf".
        if (mime.isEmpty()) mime = Mime.belge(null, ad);
        if (Mime.uzanti(ad).isEmpty()) {
            String u = Mime.uzantisi(mime);
            if (!u.isEmpty()) ad += "." + u;
        }
        // A present, non-null size becomes the expected byte count checked at saveEnd; -1, also
        // returned for a non-numeric value, means unknown and skips both the space check and the
        // length check.
        long boyut = t.args.has("size") && !t.args.isNull("size") ? t.args.optLong("size", -1) : -1;
        // Token of the source file's record, used by in-place save and as the starting folder for
        // save-as; absent or null means there is no source.
        String token = t.args.has("token") && !t.args.isNull("token") ? t.args.optString("token", null) : null;

        File klasor = new File(ctx.getCacheDir(), "kayit");
        // Beklenen boyut biliniyorsa boş alan başta denetlenir (16 MB pay ile).
        if (boyut > 0 && ctx.getCacheDir().getUsableSpace() < boyut + 16L * 1024 * 1024) {
            t.hata("Cihazda yeterli bo\u015f alan yok");
            return;
        }
        String id = "k" + sayac.incrementAndGet() + "-" + DosyaDeposu.yeniToken().substring(0, 8);
        KayitOturumu oturum = new KayitOturumu(
                id, ad, mime, boyut, mod, token,
                new File(klasor, id + ".tmp"), new SiraliYurutucu(havuz));
        // The session is registered before its file is opened on its queue, so any chunk arriving
        // early queues behind ac on the same sira.
        kayitlar.put(id, oturum);
        oturum.sira.execute(() -> {
            try {
                oturum.ac();
                JSONObject r = new JSONObject();
                r.put("saveId", id);
                t.tamam(r);
            } catch (Exception e) {
                // On failure the session is unregistered and its temporary file removed before the
                // error reply.
                kayitlar.remove(id);
                oturum.sil();
                t.hata(hataMetni(e));
            }
        });
    }

    private void kayitParca(Istek t) {
        // The session is only looked up here, not removed; writing runs on the session's queue, so
        // chunks are written in the order they arrived.
        KayitOturumu oturum = kayitlar.get(t.args.optString("saveId", ""));
        if (oturum == null) {
            t.hata("Kay\u0131t oturumu bulunamad\u0131");
            return;
        }
        oturum.sira.execute(() -> {
            if (oturum.iptal) {
                t.hata("Kay\u0131t iptal edildi");
                return;
            }
            try {
                String b64 = t.args.optString("b64", "");
                int vir = b64.indexOf(',');
                // A data URL prefix is cut off through the first comma, so
                // "data:application/pdf;base64,AAAA" leaves "AAAA".
                if (b64.startsWith("data:")) b64 = b64.substring(vir + 1);
                // Base64.decode throws IllegalArgumentException on bad input, which the first
                // catch below turns into the invalid-data reply.
                byte[] parca = Base64.decode(b64, Base64.DEFAULT);
                oturum.yaz(parca);
                t.tamam(new JSONObject());
            } catch (IllegalArgumentException e) {
                // Any failed chunk cancels the whole session and deletes its temporary file; later
                // chunks then get the cancelled error and saveEnd fails too.
                oturum.iptal = true;
                oturum.sil();
                t.hata("Ge\u00e7ersiz veri (base64)");
            } catch (Exception e) {
                oturum.iptal = true;
                oturum.sil();
                t.hata(hataMetni(e));
            }
        });
    }

    private void kayitBitir(Istek t) {
        // Removed at once, so a repeated saveEnd or a late chunk finds no session; the finishing
        // work still waits on the session queue behind chunks already queued.
        KayitOturumu oturum = kayitlar.remove(t.args.optString("saveId", ""));
        if (oturum == null) {
            t.hata("Kay\u0131t oturumu bulunamad\u0131");
            return;
        }
        oturum.sira.execute(() -> {
            try {
                if (oturum.iptal) throw new KopruHatasi("Kay\u0131t iptal edildi");
                oturum.kapat();
                // With an expected size of 1000 and 998 bytes written, saveEnd fails with both
                // counts in the message; an unknown size of -1 skips the check.
                if (oturum.beklenenBoyut >= 0 && oturum.yazilan != oturum.beklenenBoyut) {
                    throw new KopruHatasi("Eksik veri: " + oturum.yazilan + " / " + oturum.beklenenBoyut + " bayt");
                }
                // Each target takes over the temporary file and moves, copies or deletes it; every
                // target except download answers the request itself, sometimes later from the main
                // thread or a picker callback.
                switch (oturum.mod) {
                    case "print":
                        yazdir(oturum, t);
                        break;
                    case "share":
                        paylas(oturum, t, false);
                        break;
                    case "openWith":
                        paylas(oturum, t, true);
                        break;
                    case "save":
                        yerindeKaydet(oturum, t);
                        break;
                    case "saveAs":
                        farkliKaydet(oturum, t);
                        break;
                    case "download":
                        t.tamam(indir(oturum));
                        break;
                    default:
                        throw new KopruHatasi("Ge\u00e7ersiz kaydetme t\u00fcr\u00fc");
                }
            } catch (Exception e) {
                // Any exception here deletes the temporary file; errors that happen later in
                // posted main-thread work are answered where they occur.
                oturum.sil();
                t.hata(hataMetni(e));
            }
        });
    }

    // --------------------------- kaydetme hedefleri -----------------------

    private JSONObject kayitSonucu(DosyaKaydi k) throws JSONException {
        return k.json();
    }

    /**
     * Result for targets that hand the file to another app or service, where no record is created:
     * only the name.
     */
    private JSONObject adSonucu(String ad) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("name", ad);
        return r;
    }

    /** Kaynak dosyanın üzerine yazar; önce yedek alınır. */
    private void yerindeKaydet(KayitOturumu oturum, Istek t) {
        DosyaKaydi k = dosyalar.al(oturum.token);
        // Kaynak yazılabilir değilse ya da türü uyuşmuyorsa farklı kaydet
        // yoluna geçilir.
        if (k == null || !k.kaydedilebilir
                || !(Mime.uzanti(k.ad).equals(Mime.uzanti(oturum.ad)) || k.mime.equals(oturum.mime))) {
            farkliKaydet(oturum, t);
            return;
        }
        try {
            // The backup is taken first; its own failure is logged inside yedekle and does not
            // stop the save.
            yedekle(k);
            // false means yaz throws instead of retrying in plain "w" mode when the provider
            // rejects "wt", and the catch below then switches to save-as.
            yaz(oturum.gecici, k.uri, false);
            // The record's size is updated to the new length so the reply describes the file as
            // written.
            k.boyut = oturum.gecici.length();
            oturum.sil();
            t.tamam(kayitSonucu(k));
        } catch (Exception e) {
            // Yerinde yazma başarısızsa "Farkli kaydet" yoluna yonlendirilir.
            Log.w(TAG, "yerinde kaydetme olmadi, farkli kaydete geciliyor: " + e);
            // The temporary file is deleted only after a successful write, so it is still there
            // when save-as takes over.
            farkliKaydet(oturum, t);
        }
    }

    /** Üzerine yazmadan önce dosyanın eski halini yedek klasörüne kopyalar. */
    private void yedekle(DosyaKaydi k) {
        // If the folder cannot be created, no backup is taken and the save goes on.
        File klasor = new File(ctx.getFilesDir(), "yedek");
        if (!klasor.isDirectory() && !klasor.mkdirs()) return;
        // Locale.ROOT keeps the digits ASCII whatever the device language.
        String tarih = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        // Names have one-second resolution; a second backup of the same file in the same second
        // gets " (1)" and so on, so it never replaces the first.
        File yedek = benzersiz(klasor, tarih + "-" + k.ad);
        try (InputStream giris = cr.openInputStream(k.uri);
             OutputStream cikis = new FileOutputStream(yedek)) {
            if (giris == null) throw new IOException("okunamadi");
            kopyala(giris, cikis);
        } catch (Exception e) {
            // Yedek alinamasa da kaydetme engellenmez.
            Log.w(TAG, "yedek alinamadi: " + e);
            //noinspection ResultOfMethodCallIgnored
            yedek.delete();
            return;
        }
        // Temizlik: en fazla 30 yedek ve toplam 500 MB; en yenisi hep kalır.
        File[] liste = klasor.listFiles();
        if (liste == null) return;
        Arrays.sort(liste, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long toplam = 0;
        for (int i = 0; i < liste.length; i++) {
            toplam += liste[i].length();
            if (i >= YEDEK_SAYISI || (i > 0 && toplam > YEDEK_TOPLAM_SINIR)) {
                //noinspection ResultOfMethodCallIgnored
                liste[i].delete();
            }
        }
    }

    /**
     * "wt" asks the provider to truncate while writing. When varolanUzerine is true, as for a
     * document just created by save-as, a rejected "wt" falls back to "w"; otherwise the rejection
     * becomes an IOException that the caller uses to change paths.
     */
    private void yaz(File gecici, Uri hedef, boolean varolanUzerine) throws IOException {
        OutputStream out;
        try {
            out = cr.openOutputStream(hedef, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException | FileNotFoundException e) {
            if (!varolanUzerine) throw new IOException("Yerinde yazma desteklenmiyor", e);
            out = cr.openOutputStream(hedef, "w");
        }
        if (out == null) throw new IOException("Hedef a\u00e7\u0131lamad\u0131");
        // out is placed in the try-with-resources so it is closed even when copying fails.
        try (InputStream in = new FileInputStream(gecici); OutputStream os = out) {
            kopyala(in, os);
            os.flush();
        }
    }

    /**
     * read(byte[]) blocks until it has at least one byte or reaches the end, so the > 0 test stops
     * only at the end of the stream. The 256 KiB buffer is allocated per call, and neither stream
     * is closed here; callers own them.
     */
    private static void kopyala(InputStream in, OutputStream out) throws IOException {
        byte[] tampon = new byte[256 * 1024];
        int n;
        while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
    }

    /**
     * Moves by rename when possible, otherwise copies and then deletes the source; the target's
     * parent folder is created first.
     */
    private static void tasi(File kaynak, File hedef) throws IOException {
        File klasor = hedef.getParentFile();
        if (klasor != null && !klasor.isDirectory() && !klasor.mkdirs()) {
            throw new IOException("Klas\u00f6r olu\u015fturulamad\u0131");
        }
        if (kaynak.renameTo(hedef)) return;
        try (InputStream giris = new FileInputStream(kaynak); OutputStream cikis = new FileOutputStream(hedef)) {
            kopyala(giris, cikis);
        }
        //noinspection ResultOfMethodCallIgnored
        kaynak.delete();
    }

    /**
     * Opens the system create-document screen with the suggested name and a type from Mime.sistem;
     * when the source record exists and is a document URI on API 26 or later, the picker starts at
     * that document.
     */
    private void farkliKaydet(KayitOturumu oturum, Istek t) {
        Intent si = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        si.addCategory(Intent.CATEGORY_OPENABLE);
        si.setType(Mime.sistem(oturum.mime));
        si.putExtra(Intent.EXTRA_TITLE, oturum.ad);
        DosyaKaydi k = dosyalar.al(oturum.token);
        if (k != null && Build.VERSION.SDK_INT >= 26 && DocumentsContract.isDocumentUri(ctx, k.uri)) {
            si.putExtra(DocumentsContract.EXTRA_INITIAL_URI, k.uri);
        }
        // Sonuç oturumun sıralı yürütücüsünde işlenir.
        ana.post(() -> {
            String hata = etkinlik.sonucIcinBaslat(si, r -> oturum.sira.execute(() -> farkliKaydetSonuc(
                    oturum, t, r)));
            // If the picker cannot be launched, the temporary file is deleted and the request
            // fails with the launch error.
            if (hata != null) {
                oturum.sil();
                t.hata(hata);
            }
        });
    }

    /**
     * Runs on the session queue. A cancel removes the temporary file and answers with the name
     * plus cancelled, not with an error.
     */
    private void farkliKaydetSonuc(KayitOturumu oturum, Istek t, ActivityResult r) {
        Intent data = r.getData();
        if (r.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            oturum.sil();
            try {
                JSONObject iptal = adSonucu(oturum.ad);
                iptal.put("cancelled", true);
                t.tamam(iptal);
            } catch (JSONException e) {
                t.hata("Beklenmeyen hata");
            }
            return;
        }
        Uri hedef = data.getData();
        try {
            // Persistable access to the new document is attempted so it can be reopened later; the
            // save goes ahead whether or not a grant is taken.
            kaliciIzinDene(hedef, data.getFlags());
            yaz(oturum.gecici, hedef, true);
            oturum.sil();
            // The name is read back from the provider: the user may have changed it in the picker.
            t.tamam(kayitSonucu(dosyalar.kaydet(hedef, null, oturum.mime, true, true)));
        } catch (Exception e) {
            oturum.sil();
            try {
                // A failed write deletes the document the picker just created, so no empty or
                // partial file stays under the chosen name; a failed delete is ignored.
                DocumentsContract.deleteDocument(cr, hedef);
            } catch (Exception ignored) {
            }
            t.hata(hataMetni(e));
        }
    }

    /** Paylas ve "birlikte ac": dosya FileProvider ile okuma izni verilerek bir seciciyle sunulur. */
    private void paylas(KayitOturumu oturum, Istek t, boolean birlikteAc) throws Exception {
        // Each share gets its own subfolder named from the first 12 characters of a new token, so
        // the file keeps its exact name without clashing with earlier shares; the startup sweep
        // removes such files after 24 hours.
        File gorunum = new File(ctx.getCacheDir(), (birlikteAc ? "birlikte/" : "paylas/")
                + DosyaDeposu.yeniToken().substring(0, 12));
        File dosya = new File(gorunum, oturum.ad);
        tasi(oturum.gecici, dosya);
        Uri u = FileProvider.getUriForFile(ctx, saglayiciYetkisi(), dosya);
        String mime = Mime.sistem(oturum.mime);
        Intent si = birlikteAc ? new Intent(Intent.ACTION_VIEW) : new Intent(Intent.ACTION_SEND);
        if (birlikteAc) {
            si.setDataAndType(u, mime);
        } else {
            si.setType(mime);
            si.putExtra(Intent.EXTRA_STREAM, u);
            si.putExtra(Intent.EXTRA_SUBJECT, oturum.ad);
        }
        // Putting the URI in ClipData as well lets the read grant reach the receiving app after
        // the intent is wrapped in a chooser.
        si.setClipData(ClipData.newRawUri(oturum.ad, u));
        si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent sh = Intent.createChooser(si, birlikteAc ? "Birlikte a\u00e7" : "Payla\u015f");
        // Secicide uygulamanin kendisi gosterilmez.
        sh.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[]{new ComponentName(ctx, MainActivity.class)});
        sh.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ana.post(() -> {
            try {
                etkinlik.startActivity(sh);
                // Success is reported once the chooser starts; whether the user then shares or
                // opens anything is not known here.
                t.tamam(adSonucu(oturum.ad));
            } catch (ActivityNotFoundException e) {
                t.hata(birlikteAc ? "Bu dosyay\u0131 a\u00e7abilecek uygulama yok"
                        : "Payla\u015facak uygulama bulunamad\u0131");
            } catch (Exception e) {
                t.hata(hataMetni(e));
            }
        });
    }

    /** PDF'i sistem yazdirma hizmetine gonderir. */
    private void yazdir(KayitOturumu oturum, Istek t) throws Exception {
        // Accepted when the mime equals Mime.PDF or Mime.uzanti of the name is "pdf"; anything
        // else fails before the file is moved.
        if (!Mime.PDF.equals(oturum.mime) && !"pdf".equals(Mime.uzanti(oturum.ad))) {
            throw new KopruHatasi("Yaln\u0131z PDF yazd\u0131r\u0131labilir");
        }
        // The print copy is named by session id under cache/yazdir, which the startup sweep
        // empties on the next launch.
        File dosya = new File(ctx.getCacheDir(), "yazdir/" + oturum.id + ".pdf");
        tasi(oturum.gecici, dosya);
        // The job name drops a trailing .pdf in any letter case, so "Rapor.PDF" becomes "Rapor".
        String is = oturum.ad.toLowerCase(Locale.ROOT).endsWith(".pdf")
                ? oturum.ad.substring(0, oturum.ad.length() - 4) : oturum.ad;
        ana.post(() -> {
            try {
                PrintManager pm = (PrintManager) etkinlik.getSystemService(Context.PRINT_SERVICE);
                pm.print(is, new PdfYazdirmaAdaptoru(dosya, oturum.ad),
                        new PrintAttributes.Builder().build());
                t.tamam(adSonucu(oturum.ad));
            } catch (Exception e) {
                // If printing cannot start, the copy is deleted; otherwise it stays for the
                // adapter until the next startup sweep.
                dosya.delete();
                t.hata("Yazd\u0131rma ba\u015flat\u0131lamad\u0131");
            }
        });
    }

    private JSONObject indir(KayitOturumu oturum) throws Exception {
        // API 29 and later write through MediaStore; older versions need WRITE_EXTERNAL_STORAGE
        // and wait on this pool thread up to 10 minutes for the user's answer.
        if (Build.VERSION.SDK_INT >= 29) return indirMediaStore(oturum);
        if (!izinBekle(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            throw new KopruHatasi(
                    "Dosyay\u0131 \u0130ndirilenler klas\u00f6r\u00fcne kaydetmek i\u00e7in depolama izni gerekli");
        }
        return indirEski(oturum);
    }

    private JSONObject indirMediaStore(KayitOturumu oturum) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, oturum.ad);
        cv.put(MediaStore.Downloads.MIME_TYPE, Mime.sistem(oturum.mime));
        cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 hides the entry from other apps while it is written; it is set back to 0
        // only after a complete copy.
        cv.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri hedef = cr.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
        if (hedef == null) throw new KopruHatasi("\u0130ndirilenler klas\u00f6r\u00fcne yaz\u0131lamad\u0131");
        try {
            try (OutputStream cikis = cr.openOutputStream(hedef, "w");
                 InputStream giris = new FileInputStream(oturum.gecici)) {
                if (cikis == null) throw new IOException("Hedef a\u00e7\u0131lamad\u0131");
                kopyala(giris, cikis);
            }
            ContentValues bitti = new ContentValues();
            bitti.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(hedef, bitti, null, null);
        } catch (Exception e) {
            try {
                // On any failure the pending entry is deleted and the original exception rethrown
                // to kayitBitir, which deletes the temporary file.
                cr.delete(hedef, null, null);
            } catch (Exception ignored) {
            }
            throw e;
        }
        oturum.sil();
        // MediaStore renames a name already taken, so the display name is read back from it.
        DosyaKaydi k = dosyalar.kaydet(hedef, null, oturum.mime, true, true);
        // Display path shown to the page, built from the name MediaStore actually assigned.
        k.gorunenYol = "\u0130ndirilenler/" + k.ad;
        return kayitSonucu(k);
    }

    private JSONObject indirEski(KayitOturumu oturum) throws Exception {
        @SuppressWarnings("deprecation")
        File klasor = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!klasor.isDirectory() && !klasor.mkdirs()) {
            throw new KopruHatasi("\u0130ndirilenler klas\u00f6r\u00fc a\u00e7\u0131lamad\u0131");
        }
        // A taken name gets a number instead of being overwritten, since plain file output would
        // replace the existing file.
        File hedef = benzersiz(klasor, oturum.ad);
        try (InputStream giris = new FileInputStream(oturum.gecici);
             OutputStream cikis = new FileOutputStream(hedef)) {
            kopyala(giris, cikis);
        }
        oturum.sil();
        // The scan makes the file visible to media apps; its callback is null, so the reply does
        // not wait for it.
        MediaScannerConnection.scanFile(ctx, new String[]{hedef.getAbsolutePath()},
                new String[]{Mime.sistem(oturum.mime)}, null);
        // The record takes the file's own name, which benzersiz may have numbered.
        return kayitSonucu(dosyalar.kaydet(Uri.fromFile(hedef), null, oturum.mime, true, true));
    }

    /**
     * If "a.pdf" exists, tries "a (1).pdf", "a (2).pdf" and so on up to 9999, then falls back to a
     * millisecond timestamp suffix; names without an extension get " (n)" at the end.
     */
    private static File benzersiz(File klasor, String ad) {
        File f = new File(klasor, ad);
        if (!f.exists()) return f;
        String uzanti = Mime.uzanti(ad);
        String govde = uzanti.isEmpty() ? ad : ad.substring(0, ad.length() - uzanti.length() - 1);
        for (int i = 1; i < 10000; i++) {
            File aday = new File(klasor, govde + " (" + i + ")" + (uzanti.isEmpty() ? "" : "." + uzanti));
            if (!aday.exists()) return aday;
        }
        return new File(klasor, govde + "-" + System.currentTimeMillis()
                + (uzanti.isEmpty() ? "" : "." + uzanti));
    }

    // ------------------------------------------------------------------
    // scanCamera
    // ------------------------------------------------------------------

    private void tara(Istek t) {
        // Mode sets the page cap: idcard 2, book 100, and anything else is treated as document
        // with pageLimit clamped to 1..100, where 0 or less means 100, so 250 becomes 100. The
        // normalized mode is echoed in the result.
        String mod = t.args.optString("mode", "document");
        int istenenSayfa = t.args.optInt("pageLimit", 0);
        int sayfa;
        switch (mod) {
            case "idcard":
                sayfa = 2;
                break;
            case "book":
                sayfa = 100;
                break;
            default:
                mod = "document";
                sayfa = istenenSayfa > 0 ? Math.max(1, Math.min(100, istenenSayfa)) : 100;
        }
        if (!playServicesVar()) {
            t.hata("Kamerayla tarama i\u00e7in Google Play Hizmetleri gerekli");
            return;
        }
        GmsDocumentScanner tarayici = GmsDocumentScanning.getClient(
                new GmsDocumentScannerOptions.Builder()
                        .setScannerMode(1)
                        .setGalleryImportAllowed(true)
                        .setPageLimit(sayfa)
                        .setResultFormats(101)
                        .build());
        ModuleInstallClient istemci = ModuleInstall.getClient(ctx);
        String secilenMod = mod;
        // If availability cannot be checked, scanning is tried anyway and any failure is reported
        // by taramaBaslat.
        istemci.areModulesAvailable(tarayici).addOnSuccessListener(yanit -> {
            if (yanit.areModulesAvailable()) taramaBaslat(t, tarayici, secilenMod);
            else modulKur(t, istemci, tarayici, secilenMod);
        }).addOnFailureListener(e -> taramaBaslat(t, tarayici, secilenMod));
    }

    private void modulKur(Istek t, ModuleInstallClient istemci, GmsDocumentScanner tarayici, String mod) {
        // sonuclandi lets only one outcome happen: whichever of the status listener or the install
        // task decides first starts the scan or answers, and later signals are ignored.
        AtomicBoolean sonuclandi = new AtomicBoolean();
        // One-element holder lets the listener refer to itself when unregistering.
        final InstallStatusListener[] lref = new InstallStatusListener[1];
        InstallStatusListener listener = durum -> {
            int s = durum.getInstallState();
            ModuleInstallStatusUpdate.ProgressInfo pi = durum.getProgressInfo();
            // With 30 of 120 MB downloaded the percent is 25; long arithmetic avoids overflow, and
            // an unknown total gives -1.
            int yuzde = pi != null && pi.getTotalBytesToDownload() > 0
                    ? (int) (pi.getBytesDownloaded() * 100 / pi.getTotalBytesToDownload()) : -1;
            taramaIlerleme(durumAdi(s), yuzde);
            if (s == InstallState.STATE_COMPLETED) {
                if (sonuclandi.compareAndSet(false, true)) {
                    istemci.unregisterListener(lref[0]);
                    taramaBaslat(t, tarayici, mod);
                }
            } else if (s == InstallState.STATE_FAILED || s == InstallState.STATE_CANCELED) {
                if (sonuclandi.compareAndSet(false, true)) {
                    istemci.unregisterListener(lref[0]);
                    t.hata("Taray\u0131c\u0131 bile\u015feni indirilemedi. "
                            + "\u0130nternet ba\u011flant\u0131s\u0131n\u0131 kontrol edip tekrar deneyin.");
                }
            }
        };
        lref[0] = listener;
        // The page is told the download is pending before the install request goes out.
        taramaIlerleme("pending", 0);
        istemci.installModules(ModuleInstallRequest.newBuilder().addApi(tarayici).setListener(listener).build())
                .addOnSuccessListener(yanit -> {
                    // Task success alone does not mean the install is complete; only when the
                    // modules were already installed does it start the scan here, and otherwise
                    // the listener waits for STATE_COMPLETED.
                    if (yanit.areModulesAlreadyInstalled() && sonuclandi.compareAndSet(false, true)) {
                        istemci.unregisterListener(listener);
                        taramaBaslat(t, tarayici, mod);
                    }
                })
                .addOnFailureListener(e -> {
                    if (sonuclandi.compareAndSet(false, true)) {
                        istemci.unregisterListener(listener);
                        t.hata("Taray\u0131c\u0131 bile\u015feni indirilemedi: " + e.getMessage());
                    }
                });
    }

    /**
     * Maps install states to the names sent in scanProgress events; unrecognized states become
     * "unknown".
     */
    private static String durumAdi(int s) {
        switch (s) {
            case InstallState.STATE_PENDING:
                return "pending";
            case InstallState.STATE_DOWNLOADING:
                return "downloading";
            case InstallState.STATE_CANCELED:
                return "canceled";
            case InstallState.STATE_COMPLETED:
                return "completed";
            case InstallState.STATE_FAILED:
                return "failed";
            case InstallState.STATE_INSTALLING:
                return "installing";
            case InstallState.STATE_DOWNLOAD_PAUSED:
                return "paused";
            default:
                return "unknown";
        }
    }

    /**
     * Sends a scanProgress event with stage moduleDownload, the state name and a percent of -1
     * when unknown.
     */
    private void taramaIlerleme(String durum, int yuzde) {
        JSONObject d = new JSONObject();
        try {
            d.put("stage", "moduleDownload");
            d.put("state", durum);
            d.put("percent", yuzde);
        } catch (JSONException ignored) {
        }
        olay("scanProgress", d);
    }

    /**
     * The scanner result is handled on the pool; a launch error or a failure to get the scan
     * intent answers the request with an error.
     */
    private void taramaBaslat(Istek t, GmsDocumentScanner tarayici, String mod) {
        tarayici.getStartScanIntent(etkinlik).addOnSuccessListener(gonderici -> {
            String hata = etkinlik.gondericiIcinBaslat(
                    new IntentSenderRequest.Builder(gonderici).build(),
                    r -> arkaCalistir(() -> taramaSonucu(t, r, mod)));
            if (hata != null) t.hata(hata);
        }).addOnFailureListener(e -> t.hata("Taray\u0131c\u0131 ba\u015flat\u0131lamad\u0131: " + e.getMessage()));
    }

    /**
     * A cancelled or empty scan answers with cancelled true. Each page image is copied into
     * cache/tarama with a timestamp and page index, so the third page becomes tarama-<time>-3.jpg,
     * registered as a temporary record named "Tarama 3.jpg".
     */
    private void taramaSonucu(Istek t, ActivityResult r, String mod) {
        try {
            JSONObject sonuc = new JSONObject();
            GmsDocumentScanningResult s = r.getResultCode() == Activity.RESULT_OK && r.getData() != null
                    ? GmsDocumentScanningResult.fromActivityResultIntent(r.getData()) : null;
            if (s == null || s.getPages() == null || s.getPages().isEmpty()) {
                sonuc.put("cancelled", true);
                t.tamam(sonuc);
                return;
            }
            File klasor = new File(ctx.getCacheDir(), "tarama");
            if (!klasor.isDirectory() && !klasor.mkdirs()) {
                throw new IOException("Tarama klas\u00f6r\u00fc olu\u015fturulamad\u0131");
            }
            String tarih = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            JSONArray sayfalar = new JSONArray();
            int i = 0;
            for (GmsDocumentScanningResult.Page page : s.getPages()) {
                i++;
                Uri u = page.getImageUri();
                File jpg = new File(klasor, "tarama-" + tarih + "-" + i + ".jpg");
                try (InputStream in = cr.openInputStream(u); OutputStream os = new FileOutputStream(jpg)) {
                    if (in == null) throw new IOException("Taranan sayfa okunamad\u0131");
                    kopyala(in, os);
                }
                // Tarayıcının bıraktığı kaynak dosya silinebiliyorsa hemen silinir.
                if ("file".equals(u.getScheme()) && u.getPath() != null) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(u.getPath()).delete();
                }
                BitmapFactory.Options bo = new BitmapFactory.Options();
                // A bounds-only decode reads width and height without allocating pixels; if the
                // image cannot be decoded, both are reported as -1.
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(jpg.getPath(), bo);
                DosyaKaydi k = dosyalar.geciciKaydet(jpg, "Tarama " + i + ".jpg", "image/jpeg");
                JSONObject sp = new JSONObject();
                sp.put("url", k.url());
                sp.put("width", bo.outWidth);
                sp.put("height", bo.outHeight);
                sp.put("token", k.token);
                sp.put("name", k.ad);
                sp.put("size", jpg.length());
                sp.put("mime", "image/jpeg");
                sayfalar.put(sp);
            }
            sonuc.put("pages", sayfalar);
            sonuc.put("mode", mod);
            t.tamam(sonuc);
        } catch (Exception e) {
            t.hata(hataMetni(e));
        }
    }

    // ------------------------------------------------------------------
    // openExternal
    // ------------------------------------------------------------------

    private void disaridaAc(Istek t) {
        Uri u = Uri.parse(t.args.optString("url", ""));
        // The scheme is compared in lower case, so "HTTPS:" passes while "javascript:", "intent:"
        // and "file:" are refused.
        String sema = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (!(sema.equals("https") || sema.equals("http") || sema.equals("mailto") || sema.equals("tel"))) {
            t.hata("Bu ba\u011flant\u0131 a\u00e7\u0131lamaz");
            return;
        }
        Intent si = new Intent(Intent.ACTION_VIEW, u);
        // BROWSABLE limits http and https links to apps that accept links opened from a browser.
        if (sema.startsWith("http")) si.addCategory(Intent.CATEGORY_BROWSABLE);
        ana.post(() -> {
            try {
                etkinlik.startActivity(si);
                t.tamam(new JSONObject());
            } catch (ActivityNotFoundException e) {
                t.hata("Ba\u011flant\u0131y\u0131 a\u00e7acak uygulama yok");
            }
        });
    }

    // ------------------------------------------------------------------
    // secureGet / secureSet
    // ------------------------------------------------------------------

    private JSONObject guvenliAl(JSONObject args) throws Exception {
        // A missing value is returned as JSON null rather than left out, so the result always has
        // a value key.
        String anahtar = args.optString("key", "");
        if (anahtar.isEmpty()) throw new KopruHatasi("Anahtar eksik");
        Object deger = guvenli.al(anahtar);
        JSONObject r = new JSONObject();
        r.put("value", deger == null ? JSONObject.NULL : deger);
        return r;
    }

    private JSONObject guvenliYaz(JSONObject args) throws Exception {
        String anahtar = args.optString("key", "");
        if (anahtar.isEmpty()) throw new KopruHatasi("Anahtar eksik");
        // Any non-null JSON value is stored as its string form: the number 5 becomes "5" and an
        // object its JSON text; a null or absent value passes null to guvenli.yaz.
        Object deger = args.opt("value");
        boolean dizgi = deger != null && deger != JSONObject.NULL;
        guvenli.yaz(anahtar, dizgi ? String.valueOf(deger) : null);
        return new JSONObject();
    }

    // ------------------------------------------------------------------
    // Gecici dosya temizligi
    // ------------------------------------------------------------------

    private void eskiGecicileriTemizle() {
        // Runs once, on the pool, from the constructor.
        File cache = ctx.getCacheDir();
        // Bu klasörler hemen; paylaşım ve gelen dosya klasörleri 24 saatten eskiyse temizlenir.
        for (String ad : new String[]{"kayit", "yazdir", "tarama"}) {
            temizle(new File(cache, ad), 0);
        }
        for (String ad : new String[]{"paylas", "birlikte", "gelen"}) {
            temizle(new File(cache, ad), GUN_MS);
        }
    }

    /**
     * Recurses into subfolders and deletes each one left empty after its own cleaning; the folder
     * passed in is kept. yas 0 deletes every file, otherwise only files last modified more than
     * yas ago, so a share made yesterday morning goes and one from an hour ago stays.
     */
    private static void temizle(File klasor, long yas) {
        File[] liste = klasor.listFiles();
        if (liste == null) return;
        long simdi = System.currentTimeMillis();
        for (File f : liste) {
            if (f.isDirectory()) {
                temizle(f, yas);
                File[] alt = f.listFiles();
                if (alt == null || alt.length == 0) //noinspection ResultOfMethodCallIgnored
                    f.delete();
            } else if (yas == 0 || simdi - f.lastModified() > yas) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /** Komut isleyicilerinin gonderecegi ic hatalar kullaniciya oldugu gibi iletilir. */
    static final class KopruHatasi extends Exception {
        KopruHatasi(String mesaj) {
            super(mesaj);
        }
    }

    /** addJavascriptInterface yolunda mesajları yalnız güvenilir sayfadan kabul eder. */
    final class JsArayuzu {
        @JavascriptInterface
        public void postMessage(String ileti) {
            // WebView calls this on its own background thread, not the main thread; al only queues
            // the message, so the call returns quickly.
            if (guvenilirSayfa && ileti != null) al(ileti);
        }
    }

    /** Bir isteğe yalnız bir kez yanıt verilmesini sağlar. */
    private final class Istek {
        /**
         * Echoed back unchanged; a missing id becomes JSON null in the reply.
         */
        final Object id;
        final String cmd;
        final JSONObject args;
        /**
         * Set by whichever of tamam or hata runs first.
         */
        private final AtomicBoolean bitti = new AtomicBoolean();

        Istek(Object id, String cmd, JSONObject args) {
            this.id = id;
            this.cmd = cmd;
            this.args = args;
        }

        void tamam(JSONObject sonuc) {
            // The first of tamam or hata wins; later calls, such as a picker callback after an
            // error was already sent, are dropped.
            if (!bitti.compareAndSet(false, true)) return;
            JSONObject zarf = new JSONObject();
            try {
                zarf.put("id", id == null ? JSONObject.NULL : id);
                zarf.put("ok", true);
                // A null result becomes an empty object, so the result key is always present.
                zarf.put("result", sonuc == null ? new JSONObject() : sonuc);
            } catch (JSONException ignored) {
            }
            gonder(zarf);
        }

        /**
         * Error envelope: ok false with the message as error, under the same once-only rule as
         * tamam.
         */
        void hata(String mesaj) {
            if (!bitti.compareAndSet(false, true)) return;
            JSONObject z = new JSONObject();
            try {
                z.put("id", id == null ? JSONObject.NULL : id);
                z.put("ok", false);
                z.put("error", mesaj);
            } catch (JSONException ignored) {
            }
            gonder(z);
        }
    }
}
