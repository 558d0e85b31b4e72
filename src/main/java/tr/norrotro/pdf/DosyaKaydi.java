package tr.norrotro.pdf;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sayfaya verilen tek bir dosyanın kaydı: DosyaDeposu onu /dosya/ altında
 * token ile sunar.
 */
final class DosyaKaydi {

    final String token;
    final String ad;
    final String mime;
    final Uri uri;
    /** Bilinmiyorsa -1; yerinde kaydetmeden sonra yeniden yazılır. */
    volatile long boyut;
    /** Kullanıcıya gösterilen konum (ör. "İndirilenler/a.pdf"); yoksa null. */
    volatile String gorunenYol;
    /** Dosyanın üzerine yerinde yazılabilir mi. */
    final boolean kaydedilebilir;

    DosyaKaydi(String token, String ad, String mime, Uri uri, long boyut, boolean kaydedilebilir) {
        this.token = token;
        this.ad = ad;
        this.mime = mime;
        this.uri = uri;
        this.boyut = boyut;
        this.kaydedilebilir = kaydedilebilir;
    }

    /** Sayfanın dosyayı okuyacağı adres; ad yalnız okunaklılık içindir. */
    String url() {
        return "https://" + MainActivity.ALAN + "/dosya/" + token + "/" + Uri.encode(ad);
    }

    JSONObject json() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("token", token);
        j.put("name", ad);
        j.put("mime", mime);
        j.put("size", boyut);
        j.put("url", url());
        // reopen parses this back into the URI.
        j.put("persistentKey", uri.toString());
        j.put("canSave", kaydedilebilir);
        if (gorunenYol != null) j.put("path", gorunenYol);
        return j;
    }
}
