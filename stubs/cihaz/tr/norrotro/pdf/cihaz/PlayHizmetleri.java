// Stand-in for the Google Play services app, which Robolectric does not have: Robolectric shadows of
// GoogleApiAvailability (is the app there?) and ModuleInstall (is the optional scanner module there,
// and what does installing it report?). Play services count as present only when a test or the
// start sets var; installing reports pending, downloading with byte counts, then sonDurum.
package tr.norrotro.pdf.cihaz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayHizmetleri {

    /** Whether the Play services app is installed and usable. */
    public static volatile boolean var;
    /** Whether the scanner module is already on the device. */
    public static volatile boolean modulVar;
    /** The install's last state: completed, failed or canceled; STATE_UNKNOWN makes the install request itself fail. */
    public static volatile int sonDurum = InstallState.STATE_COMPLETED;
    /** Bytes the module download reports. */
    public static final long TOPLAM = 12_000_000L;

    private PlayHizmetleri() {}

    public static void sifirla() {
        var = false;
        modulVar = false;
        sonDurum = InstallState.STATE_COMPLETED;
    }

    @Implements(GoogleApiAvailability.class)
    public static class Uygunluk {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context ctx) {
            return var ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_INVALID;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context ctx, int surum) {
            // Ignores surum, unlike GoogleApiAvailability, which also reports an installed app
            // older than that version as not usable.
            return isGooglePlayServicesAvailable(ctx);
        }
    }

    @Implements(ModuleInstall.class)
    public static class Kurulum {
        @Implementation
        protected static ModuleInstallClient getClient(Context ctx) {
            return new Istemci();
        }
    }

    static final class Istemci implements ModuleInstallClient {
        private final Handler ana = new Handler(Looper.getMainLooper());

        @Override
        public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... api) {
            // Answers from modulVar alone, whatever modules are asked about, while ModuleInstall
            // checks each requested module.
            return Tasks.forResult(new ModuleAvailabilityResponse(modulVar, modulVar ? 2 : 0));
        }

        @Override
        public Task<ModuleInstallResponse> installModules(ModuleInstallRequest istek) {
            if (sonDurum == InstallState.STATE_UNKNOWN) return Tasks.forException(new ApiException(new Status(17, "Play Store yok")));
            if (modulVar) return Tasks.forResult(new ModuleInstallResponse(0, true));
            InstallStatusListener dinleyici = istek.getListener();
            int son = sonDurum;
            // All three updates run in one main-looper task, so a test sees them only after idling
            // the main looper; the real install spreads them over the download.
            ana.post(() -> {
                dinleyici.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, InstallState.STATE_PENDING, 0L, TOPLAM, 0));
                dinleyici.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, InstallState.STATE_DOWNLOADING, TOPLAM / 4, TOPLAM, 0));
                if (son == InstallState.STATE_COMPLETED) modulVar = true;
                dinleyici.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, son,
                        son == InstallState.STATE_COMPLETED ? TOPLAM : TOPLAM / 4, TOPLAM, 0));
            });
            return Tasks.forResult(new ModuleInstallResponse(1, false));
        }

        @Override
        public Task<Boolean> unregisterListener(InstallStatusListener dinleyici) {
            return Tasks.forResult(true);
        }

        @Override
        public Task<Void> deferredInstall(OptionalModuleApi... api) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<ModuleInstallIntentResponse> getInstallModulesIntent(OptionalModuleApi... api) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> releaseModules(OptionalModuleApi... api) {
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            // Null here, unlike the real client, which has an API key.
            return null;
        }
    }
}
