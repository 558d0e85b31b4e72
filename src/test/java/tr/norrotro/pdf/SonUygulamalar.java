/*
 * Robolectric shadow of the hidden ActivityClient class that stores the last flag passed to
 * setRecentsScreenshotEnabled in goruntuAcik; the field stays null until the first call.
 */
package tr.norrotro.pdf;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps what the activity last told the system about its screenshot in the recents screen. */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class SonUygulamalar {

    static volatile Boolean goruntuAcik;

    @Implementation
    protected void setRecentsScreenshotEnabled(IBinder token, boolean acik) {
        goruntuAcik = acik;
    }
}
