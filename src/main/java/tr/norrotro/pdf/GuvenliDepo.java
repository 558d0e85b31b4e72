/*
 * Keeps string values in an encrypted preferences file whose master key lives in the Android
 * Keystore. The file is opened on first use and then cached. If opening fails, both the file and
 * the master key are deleted and built again, so earlier values are lost but the store can be used
 * again. Reads return null for an absent key, and writing null removes the key.
 */
package tr.norrotro.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.security.KeyStore;

/**
 * Android Keystore anahtariyla sifrelenen yerel anahtar-deger deposu
 * (AndroidX Security EncryptedSharedPreferences + MasterKey).
 */
final class GuvenliDepo {

    private static final String TAG = "NorrotroGuvenli";
    private static final String DOSYA = "norrotro_guvenli";

    private final Context ctx;
    private SharedPreferences sp;

    GuvenliDepo(Context ctx) {
        // Holding the application context keeps the store from pinning an activity.
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build the store only once. If the rebuild after
     * the reset also fails, that exception reaches the caller.
     */
    private synchronized SharedPreferences depo() throws Exception {
        if (sp != null) {
            return sp;
        }
        try {
            sp = olustur();
        } catch (Exception e) {
            // Depo acilamadi; dosyayi ve ana anahtari sifirlayip yeniden dene.
            Log.w(TAG, "guvenli depo bozuk, sifirlaniyor: " + e);
            ctx.deleteSharedPreferences(DOSYA);
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS);
            } catch (Exception ignored) { /* yoksa sorun degil */ }
            sp = olustur();
        }
        return sp;
    }

    private SharedPreferences olustur() throws Exception {
        MasterKey anahtar = new MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        return EncryptedSharedPreferences.create(
            ctx,
            DOSYA,
            anahtar,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    String al(String k) throws Exception {
        return depo().getString(k, null);
    }

    void yaz(String k, String deger) throws Exception {
        SharedPreferences.Editor ed = depo().edit();
        if (deger == null) {
            ed.remove(k);
        } else {
            ed.putString(k, deger);
        }
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception here.
        if (!ed.commit()) {
            throw new Exception("Güvenli depoya yazılamadı");
        }
    }
}
