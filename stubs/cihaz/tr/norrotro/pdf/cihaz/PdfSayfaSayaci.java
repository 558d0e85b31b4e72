// Stand-in for the PDF renderer (pdfium), whose native library Robolectric does not have: a
// Robolectric shadow of PdfRenderer that only counts a PDF's pages, by its page objects.
package tr.norrotro.pdf.cihaz;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class PdfSayfaSayaci {

    private static final Pattern SAYFA = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private int sayfa;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor pfd) throws IOException {
        // The descriptor stays open: its owner closes it.
        String metin = new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!metin.startsWith("%PDF-")) throw new IOException("PDF değil");
        Matcher m = SAYFA.matcher(metin);
        while (m.find()) sayfa++;
    }

    @Implementation
    protected int getPageCount() {
        return sayfa;
    }

    /**
     * Does nothing, unlike PdfRenderer's close, which also closes the descriptor the renderer took
     * ownership of.
     */
    @Implementation
    protected void close() {
    }
}
