package tr.norrotro.pdf;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dosya uzantısından ve beyan edilen türden MIME türü çözme.
 *
 * Belge köprüsü önce kendi sabit eşlemesine bakar, yalnız orada bulunmayan
 * uzantılar için işletim sisteminin MimeTypeMap'ine başvurur.
 */
final class Mime {

    private Mime() {}

    /** PDF türü. */
    static final String PDF = "application/pdf";

    /** UDF türü. */
    static final String UDF = "application/x-udf";

    /** Bilinmeyen ikili veri türü. */
    static final String IKILI = "application/octet-stream";

    // ── Belge köprüsü (uzantı → MIME) ─────────────────────────────────
    private static final Map<String, String> BELGE = new HashMap<>();

    // ── Web varlıkları ────────────────────────────────────────────────
    private static final Map<String, String> WEB = new HashMap<>();

    static {
        // Belge türleri.
        BELGE.put("pdf", PDF);
        // Keys are lower-case without a dot, matching what uzanti returns; a key written otherwise
        // would never be found.
        BELGE.put("jpg", "image/jpeg");
        BELGE.put("jpeg", "image/jpeg");
        BELGE.put("jpe", "image/jpeg");
        BELGE.put("png", "image/png");
        BELGE.put("gif", "image/gif");
        BELGE.put("webp", "image/webp");
        BELGE.put("bmp", "image/bmp");
        BELGE.put("tif", "image/tiff");
        BELGE.put("tiff", "image/tiff");
        BELGE.put("heic", "image/heic");
        BELGE.put("heif", "image/heif");
        BELGE.put("doc", "application/msword");
        BELGE.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        BELGE.put("xls", "application/vnd.ms-excel");
        BELGE.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        BELGE.put("odt", "application/vnd.oasis.opendocument.text");
        BELGE.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        BELGE.put("rtf", "application/rtf");
        BELGE.put("txt", "text/plain");
        BELGE.put("udf", UDF);
        BELGE.put("zip", "application/zip");
        BELGE.put("p7s", "application/pkcs7-signature");
        BELGE.put("xml", "application/xml");
        BELGE.put("html", "text/html");

        // Web varlıkları için türler.
        WEB.put("html", "text/html");
        // Kept apart from BELGE; for example "js" resolves only through web(), and "heic" only
        // through belge().
        WEB.put("htm", "text/html");
        WEB.put("js", "text/javascript");
        WEB.put("mjs", "text/javascript");
        WEB.put("cjs", "text/javascript");
        WEB.put("css", "text/css");
        WEB.put("json", "application/json");
        WEB.put("map", "application/json");
        WEB.put("webmanifest", "application/manifest+json");
        WEB.put("wasm", "application/wasm");
        WEB.put("svg", "image/svg+xml");
        WEB.put("png", "image/png");
        WEB.put("jpg", "image/jpeg");
        WEB.put("jpeg", "image/jpeg");
        WEB.put("gif", "image/gif");
        WEB.put("webp", "image/webp");
        WEB.put("ico", "image/x-icon");
        WEB.put("woff", "font/woff");
        WEB.put("woff2", "font/woff2");
        WEB.put("ttf", "font/ttf");
        WEB.put("otf", "font/otf");
        WEB.put("txt", "text/plain");
        WEB.put("xml", "application/xml");
        WEB.put("pdf", PDF);
        WEB.put("gz", "application/gzip");
        WEB.put("zip", "application/zip");
        WEB.put("mp3", "audio/mpeg");
        WEB.put("wav", "audio/wav");
        WEB.put("mp4", "video/mp4");
    }

    /** Dosya/yolun küçük harfli uzantısı (yoksa boş). */
    static String uzanti(String yol) {
        if (yol == null) {
            return "";
        }
        // The dot must come after the last separator of either kind and must not be the last
        // character. So "a/B.PDF" gives "pdf", while "v1.2/dosya" and "ad." give "". ".gz" gives
        // "gz", and "x.tar.gz" gives only "gz".
        int nokta = yol.lastIndexOf('.');
        int ayrac = Math.max(yol.lastIndexOf('/'), yol.lastIndexOf('\\'));
        if (nokta < 0 || nokta < ayrac || nokta == yol.length() - 1) {
            return "";
        }
        // Locale.ROOT keeps lower-casing independent of the device language; under a Turkish
        // locale "TIF" would become "tıf" and miss the map.
        return yol.substring(nokta + 1).toLowerCase(Locale.ROOT);
    }

    /** Web varlığı türü (bilinmeyen → octet). */
    static String web(String ad) {
        // A missing or unknown extension gives octet-stream, never null.
        String t = WEB.get(uzanti(ad));
        return t != null ? t : IKILI;
    }

    /** Tür text/*, json, manifest, xml veya SVG ise true (utf-8 ile sunulur). */
    static boolean metinMi(String tur) {
        // tur must not be null. The result decides whether utf-8 is attached as the charset.
        return tur.startsWith("text/")
                || tur.equals("application/json")
                || tur.equals("application/xml")
                || tur.equals("application/manifest+json")
                || tur.equals("image/svg+xml");
    }

    /** Beyan edilen tür; beyan boş ya da genel (octet-stream vb.) ise
     * dosya adının uzantısından çözülen tür. UDF uzantısı her zaman UDF'dir. */
    static String belge(String beyan, String dosyaAdi) {
        String uz = uzanti(dosyaAdi);
        // Checked before the declared type, so "x.udf" declared as application/pdf still yields
        // UDF.
        if ("udf".equals(uz)) {
            return UDF;
        }
        // ";charset=..." gibi parametreler türden ayrılır.
        String t = beyan == null ? "" : beyan.trim().toLowerCase(Locale.ROOT);
        // Example: " Application/PDF ; charset=x" becomes "application/pdf".
        int noktaliVirgul = t.indexOf(';');
        if (noktaliVirgul >= 0) {
            t = t.substring(0, noktaliVirgul).trim();
        }
        // Only these generic values defer to the extension. Any other declared type is returned
        // even when the extension disagrees; "text/plain" with "a.pdf" stays text/plain.
        if (t.isEmpty()
                || t.equals(IKILI) || t.equals("*/*") || t.equals("application/*")
                || t.equals("binary/octet-stream") || t.equals("application/download")) {
            // The fixed map comes first; the system map is asked only for extensions missing from
            // it, and never for an empty one.
            String guvenli = BELGE.get(uz);
            if (guvenli == null && !uz.isEmpty()) {
                guvenli = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uz);
            }
            // No usable extension gives octet-stream, never null.
            return guvenli != null ? guvenli : IKILI;
        }
        return t;
    }

    /**
     * Türü sisteme verilecek hale getirir: image/*, text/*, PDF ve sistemin
     * uzantısını bildiği türler olduğu gibi kalır; boş ya da bilinmeyen
     * türler için octet-stream döndürülür.
     */
    static String sistem(String tur) {
        if (tur == null || tur.isEmpty()) {
            return IKILI;
        }
        // The comparison is case-sensitive because tur is not lower-cased here. image/ and text/
        // types and PDF pass without asking the system map; other types need an extension the
        // system knows.
        if (tur.startsWith("image/") || tur.startsWith("text/")
                || tur.equals(PDF)
                || MimeTypeMap.getSingleton().getExtensionFromMimeType(tur) != null) {
            return tur;
        }
        return IKILI;
    }

    /** MIME türü için uzantı (nokta içermez; bilinmiyorsa boş). */
    static String uzantisi(String tur) {
        if (tur == null) {
            return "";
        }
        // The skipped keys share a type with "jpg" and "tiff", leaving one key per type. The
        // answer therefore does not depend on HashMap iteration order: image/jpeg gives "jpg" and
        // image/tiff gives "tiff".
        for (Map.Entry<String, String> girdi : BELGE.entrySet()) {
            if (girdi.getValue().equals(tur)
                    && !girdi.getKey().equals("jpe")
                    && !girdi.getKey().equals("jpeg")
                    && !girdi.getKey().equals("tif")) {
                return girdi.getKey();
            }
        }
        // Belge eşlemesinde olmayan türler için sistem eşlemesi.
        String s = MimeTypeMap.getSingleton().getExtensionFromMimeType(tur);
        return s != null ? s : "";
    }

    /**
     * Kabul listesini (uzantılar ve/veya MIME türleri) sıralı, tekrarsız MIME
     * türleri dizisine çevirir. Liste boşsa, "*" / "*&#47;*" ya da UDF içeriyorsa
     * veya bir uzantı çözülemiyorsa {@code null} döndürür.
     */
    static String[] kabulListesi(List<String> liste) {
        // null means no filtering at all.
        if (liste == null || liste.isEmpty()) {
            return null;
        }
        // Keeps first-seen order and drops repeats: ["jpg", ".JPEG", "image/jpeg"] gives just
        // ["image/jpeg"].
        Set<String> turler = new LinkedHashSet<>();
        for (String oge : liste) {
            if (oge == null) {
                continue;
            }
            String deger = oge.trim().toLowerCase(Locale.ROOT);
            // Blank entries add nothing and the loop moves on.
            if (deger.isEmpty()) {
            } else if (deger.equals("*") || deger.equals("*/*")) {
                return null; // her tür kabul → süzgeç yok
            } else if (deger.contains("/")) {
                // Taken as a MIME type after lower-casing, without checking it against either map.
                turler.add(deger);
            } else {
                if (deger.startsWith(".")) {
                    deger = deger.substring(1);
                }
                // A single UDF entry makes the whole result null, whatever else is listed.
                if (deger.equals("udf")) {
                    return null;
                }
                // "image" and "resim" are keywords for all image types, not extensions.
                if (deger.equals("image") || deger.equals("resim")) {
                    turler.add("image/*");
                    continue;
                }
                String t = BELGE.get(deger);
                if (t == null) {
                    t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(deger);
                }
                // One unresolvable extension discards everything collected so far; a partial list
                // is never returned.
                if (t == null) {
                    return null;
                }
                turler.add(t);
                // Bazı kaynaklar RTF'yi text/rtf olarak bildirir.
                if (deger.equals("rtf")) {
                    turler.add("text/rtf");
                }
            }
        }
        // A list holding only nulls and blanks also gives null.
        return turler.isEmpty() ? null : turler.toArray(new String[0]);
    }
}
