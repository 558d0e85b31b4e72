/*
 * Holds one incoming upload: its metadata, fixed at creation, plus a temporary file and a running
 * byte count. ac() must run before yaz(). Each write appends to a 256 KiB buffered stream and
 * updates the count and the last-activity time. kapat() ends the session, and sil() also deletes
 * the temporary file.
 */
package tr.norrotro.pdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bir kayit oturumu: gelen veri once gecici dosyaya yazilir.
 */
final class KayitOturumu {

    final String id;
    final String ad;
    final String mime;
    final long beklenenBoyut;
    final String mod;
    final String token;
    final File gecici;
    final SiraliYurutucu sira;
    /**
     * Counts bytes handed to yaz(), including bytes still buffered and not yet on disk.
     */
    long yazilan;
    volatile boolean iptal;
    /**
     * Volatile so a thread other than the writer sees the latest write time.
     */
    volatile long sonEtkinlik = System.currentTimeMillis();
    private OutputStream cikis;

    KayitOturumu(String id, String ad, String mime, long beklenenBoyut, String mod, String token, File gecici, SiraliYurutucu sira) {
        this.id = id;
        this.ad = ad;
        this.mime = mime;
        this.beklenenBoyut = beklenenBoyut;
        this.mod = mod;
        this.token = token;
        this.gecici = gecici;
        this.sira = sira;
    }

    void ac() throws IOException {
        File parent = gecici.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Geçici klasör oluşturulamadı");
        }
        cikis = new BufferedOutputStream(new FileOutputStream(gecici), 256 * 1024);
    }

    void yaz(byte[] veri) throws IOException {
        if (cikis == null) {
            throw new IOException("Kayıt oturumu kapalı");
        }
        cikis.write(veri);
        yazilan += veri.length;
        sonEtkinlik = System.currentTimeMillis();
    }

    void kapat() throws IOException {
        if (cikis != null) {
            OutputStream o = cikis;
            // The field is cleared before close(), so even a failing close leaves the session
            // closed and a repeated call does nothing.
            cikis = null;
            o.close();
        }
    }

    void sil() {
        try {
            kapat();
        } catch (IOException ignored) { /* siliniyor */ }
        gecici.delete();
    }
}
