package tr.norrotro.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link WebViewAssetLoader} için uygulama varlıklarındaki bir klasörden
 * web dosyalarını sunar. Uzantısız yollar kök "index.html"e düşer, ".gz"
 * istekleri bulunmazsa düz dosyaya düşer, bulunamayanlar 404 alır.
 */
final class VarlikIsleyici implements WebViewAssetLoader.PathHandler {

    private final AssetManager varliklar;
    private final String klasor;

    VarlikIsleyici(Context baglam, String klasor) {
        this.varliklar = baglam.getApplicationContext().getAssets();
        this.klasor = klasor;
    }

    @Override
    public WebResourceResponse handle(String yol) {
        // Güvenlik: sorguyu at, üst dizine geçişi reddet.
        int sorgu = yol.indexOf('?');
        if (sorgu >= 0) {
            yol = yol.substring(0, sorgu);
        }
        // Leading slashes are removed so the asset path has exactly one separator after klasor.
        while (yol.startsWith("/")) {
            yol = yol.substring(1);
        }
        // "" becomes "index.html" and "docs/" becomes "docs/index.html".
        if (yol.isEmpty() || yol.endsWith("/")) {
            yol += "index.html";
        }
        // This runs after index.html is appended. Any "..", even inside a name like "a..b", is
        // refused.
        if (yol.contains("..") || yol.contains("\\")) {
            return DosyaDeposu.hata(404, "Not Found");
        }

        WebResourceResponse r = ac(yol);
        if (r != null) {
            return r;
        }

        // ".gz" dosyası yoksa aynı adın düz halini dene.
        if (yol.endsWith(".gz")) {
            // "app.js.gz" falls back to "app.js" and gets the plain name's type, because ac
            // derives the type from the path it opens.
            r = ac(yol.substring(0, yol.length() - 3));
            if (r != null) {
                return r;
            }
        }

        // Son bileşende uzantı olmayan yollar kök sayfayı alır.
        String son = yol.substring(yol.lastIndexOf('/') + 1);
        // "ayarlar/profil" gets the root index.html, while a missing "x/y.css" gets 404.
        if (!son.contains(".")) {
            r = ac("index.html");
            if (r != null) {
                return r;
            }
        }
        return DosyaDeposu.hata(404, "Not Found");
    }

    /** klasor altındaki yol varsa cevap olarak, yoksa null döndürür. */
    private WebResourceResponse ac(String yol) {
        try {
            // The open stream passes to the response and is not closed here.
            InputStream akis = varliklar.open(klasor + "/" + yol, AssetManager.ACCESS_STREAMING);
            String tur = Mime.web(yol);
            Map<String, String> basliklar = new HashMap<>();
            basliklar.put("Cache-Control", "no-cache");
            basliklar.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(
                    tur, Mime.metinMi(tur) ? "utf-8" : null, 200, "OK", basliklar, akis);
        } catch (IOException yok) {
            return null;
        }
    }
}
