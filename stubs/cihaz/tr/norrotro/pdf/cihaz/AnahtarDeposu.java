// Stand-in for the device's hardware keystore ("AndroidKeyStore"), which Robolectric does not have:
// a JCA provider that keeps its AES keys in memory. The start and the tests install it with kur().
package tr.norrotro.pdf.cihaz;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AnahtarDeposu extends Provider {

    static final Map<String, SecretKey> ANAHTARLAR = new ConcurrentHashMap<>();

    public AnahtarDeposu() {
        super("AndroidKeyStore", "1.0", "Bellekte anahtar deposu (cihaz yerine)");
        put("KeyStore.AndroidKeyStore", Depo.class.getName());
        put("KeyGenerator.AES", Uretici.class.getName());
    }

    /** Installs the provider, replacing one that another Robolectric sandbox's class loader installed. */
    public static synchronized void kur() {
        Provider p = Security.getProvider("AndroidKeyStore");
        if (p != null && p.getClass() == AnahtarDeposu.class) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AnahtarDeposu());
    }

    public static final class Uretici extends KeyGeneratorSpi {
        private KeyGenParameterSpec ozellik;

        @Override
        protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec gerekli");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec gerekli");
            ozellik = (KeyGenParameterSpec) p;
        }

        @Override
        protected void engineInit(int boyut, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec gerekli");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] b = new byte[(ozellik.getKeySize() > 0 ? ozellik.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(b);
            // Unlike Android Keystore, whose secret keys give null from getEncoded, this key holds
            // its raw bytes, and only the key size and alias of the spec are used; purposes, block
            // modes and user-authentication settings are never enforced.
            SecretKey k = new SecretKeySpec(b, "AES");
            ANAHTARLAR.put(ozellik.getKeystoreAlias(), k);
            return k;
        }
    }

    public static final class Depo extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String ad, char[] sifre) {
            return ANAHTARLAR.get(ad);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String ad) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String ad) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String ad) {
            return ANAHTARLAR.containsKey(ad) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String ad, Key k, char[] sifre, Certificate[] zincir) {
            ANAHTARLAR.put(ad, (SecretKey) k);
        }

        @Override
        public void engineSetKeyEntry(String ad, byte[] k, Certificate[] zincir) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String ad, Certificate c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String ad) {
            ANAHTARLAR.remove(ad);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ANAHTARLAR.keySet());
        }

        @Override
        public boolean engineContainsAlias(String ad) {
            return ANAHTARLAR.containsKey(ad);
        }

        @Override
        public int engineSize() {
            return ANAHTARLAR.size();
        }

        @Override
        public boolean engineIsKeyEntry(String ad) {
            return ANAHTARLAR.containsKey(ad);
        }

        @Override
        public boolean engineIsCertificateEntry(String ad) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate c) {
            return null;
        }

        /**
         * Both methods are empty here, whereas Android Keystore rejects a non-null stream on load
         * and throws UnsupportedOperationException on store.
         */
        @Override
        public void engineStore(OutputStream o, char[] sifre) {
        }

        @Override
        public void engineLoad(InputStream i, char[] sifre) {
        }
    }
}
