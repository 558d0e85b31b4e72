/*
 * Passes a ready-made PDF file to the Android print framework byte for byte, then deletes it.
 * onStart counts the pages with PdfRenderer, and onLayout reports that count. onWrite copies the
 * file to the print target on a separate thread and posts each result callback back to the main
 * looper. onFinish removes the file. The page count is the only state shared between calls:
 * onStart sets it and onLayout reads it.
 */
package tr.norrotro.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hazır bir PDF dosyasını yazdırma hizmetine olduğu gibi aktaran adaptör.
 * Dosya yazdırma bitince silinir.
 */
final class PdfYazdirmaAdaptoru extends PrintDocumentAdapter {

    private final File dosya;
    private final String ad;
    /**
     * Main-looper handler so callbacks raised on the copy thread reach the framework on the main
     * thread.
     */
    private final Handler ana = new Handler(Looper.getMainLooper());

    /** Dosyadan okunan sayfa sayısı; okunamazsa -1 (bilinmiyor). */
    private int sayfaSayisi = -1;

    /**
     * The name becomes the PrintDocumentInfo name shown for the print job.
     */
    PdfYazdirmaAdaptoru(File dosya, String ad) {
        this.dosya = dosya;
        this.ad = ad;
    }

    @Override
    public void onStart() {
        // Sayfa sayısını oku; bozuk dosyada -1 kalır.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dosya, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pr = new PdfRenderer(pfd)) {
            sayfaSayisi = pr.getPageCount();
        } catch (Exception | Error ignored) {
            sayfaSayisi = -1;
        }
    }

    @Override
    public void onLayout(PrintAttributes eski, PrintAttributes yeni, CancellationSignal signal,
            LayoutResultCallback callback, Bundle extras) {
        if (signal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // A count of -1 is PrintDocumentInfo's unknown-page-count value, so an unreadable file can
        // still be laid out.
        PrintDocumentInfo bilgi = new PrintDocumentInfo.Builder(ad)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(sayfaSayisi)
                .build();
        // Önizlemeyi yalnız düzen değiştiğinde yeniden çizmek iste.
        callback.onLayoutFinished(bilgi, eski == null || !eski.equals(yeni));
    }

    @Override
    public void onWrite(PageRange[] araliklar, ParcelFileDescriptor hedef, CancellationSignal signal,
            WriteResultCallback callback) {
        // Kopyalama ana iş parçacığını tutmasın.
        new Thread(() -> {
            try (InputStream giris = new FileInputStream(dosya);
                    OutputStream cikis = new FileOutputStream(hedef.getFileDescriptor())) {
                // Copies in 256 KiB chunks, checking for cancellation after each read and before
                // its write.
                byte[] tampon = new byte[262144];
                int n;
                while ((n = giris.read(tampon)) > 0) {
                    if (signal.isCanceled()) {
                        ana.post(callback::onWriteCancelled);
                        return;
                    }
                    cikis.write(tampon, 0, n);
                }
                cikis.flush();
                // Reports ALL_PAGES because the whole file is copied, whatever ranges were
                // requested.
                ana.post(() -> callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}));
            } catch (Exception e) {
                ana.post(() -> callback.onWriteFailed("Yazdırma verisi hazırlanamadı: " + e.getMessage()));
            }
        }, "norrotro-yazdir").start();
    }

    /**
     * The adaptor owns the file, so it cannot be printed again after this call.
     */
    @Override
    public void onFinish() {
        // Yazdırılan PDF artık tutulmaz.
        dosya.delete();
    }
}
