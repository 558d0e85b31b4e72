package tr.norrotro.pdf;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * AndroidX Biometric ile cihazın biyometrik durumu ve sistem doğrulama penceresi.
 */
final class Biyometri {

    private static final int TURLER = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    private Biyometri() {}

    /** Doğrulamanın sonucu: başarı, kullanıcının iptali ya da hata metni (yoksa null). */
    interface Sonuc {
        void bitti(boolean ok, boolean iptal, String hata);
    }

    /** 0 (BIOMETRIC_SUCCESS): şimdi doğrulanabilir; diğerleri nedenidir. */
    static int durum(MainActivity etkinlik) {
        return BiometricManager.from(etkinlik).canAuthenticate(TURLER);
    }

    static String durumAdi(int d) {
        switch (d) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return "available";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "noneEnrolled";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "noHardware";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "hardwareUnavailable";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "securityUpdateRequired";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                return "unsupported";
            default:
                return "unknown";
        }
    }

    /** Sistem biyometrik penceresini gösterir; sonuç bir kez bildirilir. */
    static void sor(MainActivity etkinlik, String baslik, String altBaslik, Sonuc geri) {
        BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(baslik.isEmpty() ? etkinlik.getString(R.string.app_name) : baslik)
                .setAllowedAuthenticators(TURLER)
                .setNegativeButtonText("Vazgeç");
        if (!altBaslik.isEmpty()) b.setSubtitle(altBaslik);
        new BiometricPrompt(etkinlik, ContextCompat.getMainExecutor(etkinlik),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) {
                        geri.bitti(true, false, null);
                    }

                    @Override
                    public void onAuthenticationError(int kod, @NonNull CharSequence ileti) {
                        // The user's own cancel is not an error.
                        if (kod == BiometricPrompt.ERROR_USER_CANCELED
                                || kod == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            geri.bitti(false, true, null);
                        } else {
                            geri.bitti(false, false, ileti.toString());
                        }
                    }
                }).authenticate(b.build());
    }
}
