// Stand-in for the system's MediaStore provider ("media"), which Robolectric does not have: it keeps
// each inserted row's values in memory (renaming a name already taken) and its bytes in a file, so a
// Downloads entry can be written, updated (IS_PENDING), read back and deleted.
// The start and the tests register it with Robolectric.
package tr.norrotro.pdf.cihaz;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IndirilenlerSaglayici extends ContentProvider {

    public static final Map<Uri, ContentValues> SATIRLAR = new ConcurrentHashMap<>();
    private final AtomicLong sayac = new AtomicLong();

    @Override
    public boolean onCreate() {
        SATIRLAR.clear();
        return true;
    }

    /** The file that holds an entry's bytes. */
    public File dosya(Uri u) {
        return new File(getContext().getCacheDir(), "medya-" + ContentUris.parseId(u));
    }

    @Override
    public Uri insert(Uri tablo, ContentValues degerler) {
        Uri u = ContentUris.withAppendedId(tablo, sayac.incrementAndGet());
        ContentValues satir = new ContentValues(degerler);
        // As MediaStore does, a name already taken gets " (1)", " (2)", … before its extension.
        String ad = satir.getAsString(MediaStore.Downloads.DISPLAY_NAME), aday = ad;
        int nokta = ad.lastIndexOf('.') < 0 ? ad.length() : ad.lastIndexOf('.');
        for (int i = 1; alinmis(aday); i++) aday = ad.substring(0, nokta) + " (" + i + ")" + ad.substring(nokta);
        satir.put(MediaStore.Downloads.DISPLAY_NAME, aday);
        SATIRLAR.put(u, satir);
        return u;
    }

    private static boolean alinmis(String ad) {
        for (ContentValues v : SATIRLAR.values()) if (ad.equals(v.getAsString(MediaStore.Downloads.DISPLAY_NAME))) return true;
        return false;
    }

    @Override
    public int update(Uri u, ContentValues degerler, String secim, String[] secimArgumanlari) {
        ContentValues satir = SATIRLAR.get(u);
        if (satir == null) return 0;
        satir.putAll(degerler);
        return 1;
    }

    @Override
    public int delete(Uri u, String secim, String[] secimArgumanlari) {
        dosya(u).delete();
        return SATIRLAR.remove(u) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri u, String[] sutunlar, String secim, String[] secimArgumanlari, String sira) {
        ContentValues satir = SATIRLAR.get(u);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (satir != null) c.addRow(new Object[]{satir.getAsString(MediaStore.Downloads.DISPLAY_NAME), dosya(u).length()});
        return c;
    }

    @Override
    public String getType(Uri u) {
        ContentValues satir = SATIRLAR.get(u);
        return satir == null ? null : satir.getAsString(MediaStore.Downloads.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String kip) throws FileNotFoundException {
        if (!SATIRLAR.containsKey(u)) throw new FileNotFoundException(u.toString());
        return ParcelFileDescriptor.open(dosya(u), ParcelFileDescriptor.parseMode(kip));
    }
}
