// Stand-in for the system print spooler, which Robolectric does not have: a Robolectric shadow of
// PrintManager that drives the app's PrintDocumentAdapter as the spooler does (onStart, onLayout,
// onWrite into a file, onFinish) and keeps what it was given.
package tr.norrotro.pdf.cihaz;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(PrintManager.class)
public class YaziciKuyrugu {

    /** The last job: its name, the layout's page count, the bytes written; bitti once onFinish ran. */
    public static volatile String isAdi;
    public static volatile int sayfaSayisi;
    public static volatile byte[] yazilan;
    public static volatile boolean bitti;

    @Implementation
    protected PrintJob print(String ad, PrintDocumentAdapter adaptor, PrintAttributes ozellik) {
        isAdi = ad;
        bitti = false;
        adaptor.onStart();
        // Drives write and finish from inside the layout callback, so the whole job runs whenever
        // the adapter reports back; a failed layout or write leaves bitti false, since the failure
        // callbacks are not overridden.
        adaptor.onLayout(null, ozellik, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo bilgi, boolean degisti) {
                sayfaSayisi = bilgi.getPageCount();
                yaz(adaptor);
            }
        }, new Bundle());
        // Returns null where PrintManager returns the PrintJob.
        return null;
    }

    private static void yaz(PrintDocumentAdapter adaptor) {
        try {
            File hedef = File.createTempFile("yazdir", ".pdf");
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(hedef,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            adaptor.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] sayfalar) {
                            try {
                                pfd.close();
                                yazilan = Files.readAllBytes(hedef.toPath());
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                            hedef.delete();
                            adaptor.onFinish();
                            bitti = true;
                        }
                    });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
