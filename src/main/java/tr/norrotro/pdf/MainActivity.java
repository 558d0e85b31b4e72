/*
 * Hosts a web app bundled in assets inside a WebView and serves it over https on the asset-loader
 * domain. Requests under /www/ are answered from assets and requests under /dosya/ by the bridge's
 * file handler. Other main-frame links are handed to outside apps. The activity also brokers
 * activity-result, intent-sender and permission requests for the bridge; each kind is held in one
 * pending callback that is cleared before it runs. On back, the page is asked first, and unsaved
 * changes are confirmed before exit.
 */
package tr.norrotro.pdf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * NORROTRO PDF — Android istemci ana etkinligi.
 *
 * Assets icindeki yerel web uygulamasini AndroidX WebKit WebViewAssetLoader ile
 * https://appassets.androidplatform.net/ adresinden calistirir.
 */
public class MainActivity extends FragmentActivity {

    /**
     * This is both the host the asset loader answers for and the only host allowed to navigate
     * inside the WebView or to request camera access.
     */
    static final String ALAN = "appassets.androidplatform.net";
    static final String BASLANGIC = "https://" + ALAN + "/www/index.html";

    /**
     * Opaque colour (alpha FF) shared by the system bars, the root layout and the WebView
     * background.
     */
    static final int LACIVERT = 0xFF14213D;
    static final String KIRLI_SORUSU = "Kaydedilmemiş değişiklikler var. Çıkılsın mı?";
    private static final String TAG = "NorrotroPdf";
    private static final String MESGUL = "Başka bir pencere açık; önce onu kapatın";
    private static final String TEST_JS = "norrotro_test_js";
    private static final String TEST_JSI = "norrotro_test_jsi";

    private WebView web;
    private Kopru kopru;
    private FrameLayout kok;
    private WebViewAssetLoader yukleyici;
    private boolean sayfaHazir;
    private final List<String> bekleyenTestJs = new ArrayList<>();
    /**
     * Volatile so a value set from another thread is seen when the back key is handled.
     */
    private volatile boolean kirli;
    /**
     * Pending callback of the page's file input. Each callback is answered exactly once, with null
     * when it is cancelled or replaced.
     */
    private ValueCallback<Uri[]> dosyaSeciciGeriCagri;
    private ActivityResultLauncher<Intent> sonucBaslatici;
    private ActivityResultLauncher<IntentSenderRequest> gondericiBaslatici;
    private ActivityResultLauncher<String> izinBaslatici;
    /**
     * Only one of bekleyenSonuc and bekleyenGonderici can be set at a time; a launch while either
     * is pending returns MESGUL.
     */
    private Consumer<ActivityResult> bekleyenSonuc;
    private Consumer<ActivityResult> bekleyenGonderici;
    private Consumer<Boolean> bekleyenIzin;

    @Override
    protected void onCreate(Bundle kayitliDurum) {
        // The dark style with the navy colour gives both bars light icons over navy.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(LACIVERT),
                SystemBarStyle.dark(LACIVERT));
        super.onCreate(kayitliDurum);
        // The launchers are registered before the WebView is created, so they exist even on the
        // error path below. The Activity Result API also requires registration before the activity
        // starts.
        sonucBaslatici = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                sonuc -> {
                    // The callback is taken and cleared before it is called, so it can start a new
                    // request without being rejected as busy.
                    Consumer<ActivityResult> p = bekleyenSonuc;
                    bekleyenSonuc = null;
                    if (p != null) p.accept(sonuc);
                });
        gondericiBaslatici = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                sonuc -> {
                    Consumer<ActivityResult> p = bekleyenGonderici;
                    bekleyenGonderici = null;
                    if (p != null) p.accept(sonuc);
                });
        izinBaslatici = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                izin -> {
                    Consumer<Boolean> p = bekleyenIzin;
                    bekleyenIzin = null;
                    if (p != null) p.accept(izin);
                });

        kok = new FrameLayout(this);
        kok.setBackgroundColor(LACIVERT);
        try {
            // WebView creation can throw when the system WebView is missing or being updated. In
            // that case a full-screen message is shown and onCreate returns, leaving web, kopru
            // and yukleyici null; the null checks in the other methods rely on this.
            web = new WebView(this);
        } catch (Throwable t) {
            Log.e(TAG, "WebView olusturulamadi", t);
            TextView hata = new TextView(this);
            hata.setText("Android System WebView bulunamadı veya güncelleniyor.\nLütfen Play Store'dan \"Android System WebView\" uygulamasını güncelleyip SOLMERIA PDF'i yeniden açın.");
            hata.setTextColor(Color.WHITE);
            hata.setTextSize(17f);
            hata.setGravity(Gravity.CENTER);
            hata.setPadding(48, 48, 48, 48);
            kok.addView(hata, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(kok);
            return;
        }
        kok.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(kok);
        // Sistem cubuklari, ekran kesigi ve klavye icin kenar boslugu uygula.
        ViewCompat.setOnApplyWindowInsetsListener(kok, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            Insets klavye = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, klavye.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content URLs are refused because all pages and files arrive through the asset
        // loader on ALAN.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // The token is appended to the default user agent, so page scripts can detect this host
        // while keeping the engine's own string.
        s.setUserAgentString(s.getUserAgentString() + " NorrotroPdfAndroid/1.1.2");
        web.setBackgroundColor(LACIVERT);
        Intent ilkNiyet = getIntent();
        // Son uygulamalar listesinden acildiysa eski niyet yeniden islenmez.
        boolean gecmistenAcildi = ilkNiyet != null
                && (ilkNiyet.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        kopru = new Kopru(this, web, gecmistenAcildi ? null : ilkNiyet);

        // Only these two path prefixes on ALAN are served. The loader returns null for anything
        // else, and the WebView then handles that request itself.
        yukleyici = new WebViewAssetLoader.Builder()
                .setDomain(ALAN)
                .addPathHandler("/www/", new VarlikIsleyici(this, "www"))
                .addPathHandler("/dosya/", kopru.dosyalar)
                .build();

        // The clients are set before loadUrl, so the first request already goes through the asset
        // loader.
        web.setWebViewClient(new IstemciYonetici());
        web.setWebChromeClient(new KromYonetici());
        kopru.bagla(false);

        // This callback is always enabled, so back never closes the activity directly; every press
        // goes through geriTusu.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                geriTusu();
            }
        });

        web.loadUrl(BASLANGIC);
    }

    @Override
    protected void onNewIntent(Intent niyet) {
        super.onNewIntent(niyet);
        // setIntent makes later getIntent() calls return the newest intent. Only view and send
        // actions are forwarded to the bridge.
        setIntent(niyet);
        String eylem = niyet.getAction();
        if (kopru != null && (Intent.ACTION_VIEW.equals(eylem)
                || Intent.ACTION_SEND.equals(eylem)
                || Intent.ACTION_SEND_MULTIPLE.equals(eylem))) {
            kopru.yeniNiyet(niyet);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (kopru != null) {
            // Lifecycle changes are sent to the bridge as the events "pause" and "resume".
            kopru.olay("pause", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (kopru != null) {
            kopru.olay("resume", null);
        }
    }

    void sonUygulamalarGizle(boolean gizle) {
        // setRecentsScreenshotEnabled exists only from API 33, so the request has no effect on
        // older versions.
        if (Build.VERSION.SDK_INT >= 33) {
            setRecentsScreenshotEnabled(!gizle);
        }
    }

    @Override
    protected void onDestroy() {
        // The bridge is closed first, and the WebView is detached from the layout before
        // destroy().
        if (kopru != null) kopru.kapat();
        if (web != null) {
            kok.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private void testJsCalistir(String js) {
        if (web == null) return;
        // Until onPageFinished runs, scripts are queued. onPageStarted clears the flag, so a
        // reload queues them again.
        if (sayfaHazir) {
            web.evaluateJavascript(js, null);
        } else {
            bekleyenTestJs.add(js);
        }
    }

    void kirliAyarla(boolean deger) {
        kirli = deger;
    }

    private void geriTusu() {
        if (web == null) {
            finish();
            return;
        }
        // The script returns true only when the page defines window.__norrotroHost and calls it
        // with a back event without throwing. The result arrives as JSON text, so anything other
        // than "true" (including false or null) leads to cikisIste.
        web.evaluateJavascript("(function(){try{if(typeof window.__norrotroHost==='function'){window.__norrotroHost({event:'back'});return true;}}catch(e){}return false;})()",
                sonuc -> {
                    if (!"true".equals(sonuc)) cikisIste(null);
                });
    }

    void cikisIste(Consumer<Boolean> sonuc) {
        // Returns early while the activity is already finishing, so repeated presses open no
        // second dialog; sonuc is then never called.
        if (isFinishing()) return;
        // With no unsaved changes, true is reported and the activity finishes at once. Otherwise
        // the user chooses; both "Vazgeç" and cancelling the dialog report false.
        if (!kirli) {
            if (sonuc != null) sonuc.accept(true);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(KIRLI_SORUSU)
                .setPositiveButton("Çık", (d, w) -> {
                    if (sonuc != null) sonuc.accept(true);
                    finish();
                })
                .setNegativeButton("Vazgeç", (d, w) -> {
                    if (sonuc != null) sonuc.accept(false);
                })
                .setOnCancelListener(d -> {
                    if (sonuc != null) sonuc.accept(false);
                })
                .show();
    }

    @Nullable
    String sonucIcinBaslat(Intent niyet, Consumer<ActivityResult> geri) {
        // The busy check covers both launchers, so a document picker and an intent-sender flow
        // never overlap. The returned string is a user-facing error, and null means the launch
        // succeeded.
        if (bekleyenSonuc != null || bekleyenGonderici != null) return MESGUL;
        bekleyenSonuc = geri;
        try {
            sonucBaslatici.launch(niyet);
            return null;
        } catch (ActivityNotFoundException e) {
            bekleyenSonuc = null;
            return "Bu işlem için cihazda uygun bir uygulama yok";
        } catch (Exception e) {
            bekleyenSonuc = null;
            return "Pencere açılamadı";
        }
    }

    @Nullable
    String gondericiIcinBaslat(IntentSenderRequest istek, Consumer<ActivityResult> geri) {
        // Same rule as sonucIcinBaslat; any launch failure clears the pending callback and returns
        // an error text.
        if (bekleyenSonuc != null || bekleyenGonderici != null) return MESGUL;
        bekleyenGonderici = geri;
        try {
            gondericiBaslatici.launch(istek);
            return null;
        } catch (Exception e) {
            bekleyenGonderici = null;
            return "Tarayıcı açılamadı";
        }
    }

    void izinIste(String izin, Consumer<Boolean> geri) {
        // A permission already granted is answered true synchronously, without showing any UI. A
        // second request while one is pending is answered false at once instead of being queued.
        if (ContextCompat.checkSelfPermission(this, izin) == PackageManager.PERMISSION_GRANTED) {
            geri.accept(true);
            return;
        }
        if (bekleyenIzin != null) {
            geri.accept(false);
            return;
        }
        bekleyenIzin = geri;
        try {
            izinBaslatici.launch(izin);
        } catch (Exception e) {
            bekleyenIzin = null;
            geri.accept(false);
        }
    }

    private final class IstemciYonetici extends WebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView g,
                                                          WebResourceRequest istek) {
            // Every request passes through the loader, which returns null for URLs it does not
            // serve.
            return yukleyici.shouldInterceptRequest(istek.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView g,
                                                WebResourceRequest istek) {
            Uri u = istek.getUrl();
            // https on the app's own domain stays in the WebView. Main-frame http, https, mailto
            // and tel links open in an outside app, and a missing app is ignored. Every other
            // navigation, including subframe ones, is blocked by returning true.
            if ("https".equals(u.getScheme()) && ALAN.equals(u.getHost())) {
                return false;
            }
            // A null scheme becomes an empty string, so the comparisons below cannot throw.
            String sema = u.getScheme() == null ? "" : u.getScheme();
            if (istek.isForMainFrame() && (sema.equals("https") || sema.equals("http")
                    || sema.equals("mailto") || sema.equals("tel"))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView g, String url,
                                  @Nullable Bitmap icon) {
            // Clearing the flag makes testJsCalistir queue scripts while the new page loads.
            sayfaHazir = false;
            kopru.sayfaBasladi(url);
        }

        @Override
        public void onPageFinished(WebView g, String url) {
            sayfaHazir = true;
            // Scripts that testJsCalistir queued while the page loaded run now, in order.
            for (String js : bekleyenTestJs) g.evaluateJavascript(js, null);
            bekleyenTestJs.clear();
        }

        @Override
        public boolean onRenderProcessGone(WebView g,
                                           RenderProcessGoneDetail ayrinti) {
            Log.e(TAG, "WebView renderer gitti, cokme="
                    + ayrinti.didCrash());
            // The crashed WebView cannot be reused, so it is detached and destroyed and the bridge
            // is closed before recreate() builds a new one. The null check covers a WebView
            // already destroyed.
            if (web != null) {
                kok.removeView(web);
                web.destroy();
                web = null;
            }
            if (kopru != null) kopru.kapat();
            recreate();
            return true; // uygulamayi oldurme; etkinligi yeniden olustur
        }
    }

    private final class KromYonetici extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest istek) {
            // Handled on the UI thread, where the permission launcher and its pending callback are
            // used.
            runOnUiThread(() -> {
                Uri kaynak = istek.getOrigin();
                // Only the app's own origin may ask, and only video capture is granted, and only
                // after the CAMERA runtime permission. For example, a request for audio and video
                // is reduced to video alone, and a request for audio alone is denied.
                if (kaynak == null || !ALAN.equals(kaynak.getHost())) {
                    istek.deny();
                    return;
                }
                List<String> video = new ArrayList<>();
                for (String istenen : istek.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(istenen)) {
                        video.add(istenen);
                    }
                }
                if (video.isEmpty()) {
                    istek.deny();
                    return;
                }
                String[] izinler = video.toArray(new String[0]);
                izinIste(Manifest.permission.CAMERA, basarili -> {
                    if (basarili) istek.grant(izinler);
                    else istek.deny();
                });
            });
        }

        @Override
        public boolean onShowFileChooser(WebView g,
                                         ValueCallback<Uri[]> geriCagri,
                                         FileChooserParams parametreler) {
            // A previous callback still waiting is answered null first, because each callback must
            // be answered once.
            if (dosyaSeciciGeriCagri != null) {
                dosyaSeciciGeriCagri.onReceiveValue(null);
            }
            dosyaSeciciGeriCagri = geriCagri;
            Intent niyet = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            niyet.addCategory(Intent.CATEGORY_OPENABLE);
            String[] kabul = parametreler.getAcceptTypes();
            List<String> adaylar = new ArrayList<>();
            if (kabul != null) {
                for (String deger : kabul) {
                    if (deger == null || deger.trim().isEmpty()) continue;
                    for (String parca : deger.split(",")) adaylar.add(parca.trim());
                }
            }
            String[] mimeler = Mime.kabulListesi(adaylar);
            niyet.setType("*/*");
            if (mimeler != null) niyet.putExtra(Intent.EXTRA_MIME_TYPES, mimeler);
            niyet.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    parametreler.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            String hata = sonucIcinBaslat(niyet, sonuc -> {
                // A multi-selection arrives as ClipData and a single pick as getData(). A cancel,
                // or a result with no data, sends null.
                ValueCallback<Uri[]> geri = dosyaSeciciGeriCagri;
                dosyaSeciciGeriCagri = null;
                if (geri == null) return;
                Intent veri = sonuc.getData();
                Uri[] secim = null;
                if (sonuc.getResultCode() == RESULT_OK && veri != null) {
                    ClipData klip = veri.getClipData();
                    if (klip != null) {
                        int n = klip.getItemCount();
                        secim = new Uri[n];
                        for (int i = 0; i < n; i++) {
                            secim[i] = klip.getItemAt(i).getUri();
                        }
                    } else if (veri.getData() != null) {
                        secim = new Uri[]{veri.getData()};
                    }
                }
                geri.onReceiveValue(secim);
            });
            // If the launch failed (busy or no suitable app), the page's callback gets null at
            // once. Returning true tells the WebView the chooser request has been handled.
            if (hata != null) {
                dosyaSeciciGeriCagri = null;
                geriCagri.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage konsol) {
            String ileti = konsol.message();
            // Only console lines starting with "KOPRU-TEST" are logged. Returning true also
            // suppresses the WebView's default console logging for every other message.
            if (ileti != null && ileti.startsWith("KOPRU-TEST")) {
                Log.i("NorrotroKonsol", ileti);
            }
            return true;
        }
    }
}
