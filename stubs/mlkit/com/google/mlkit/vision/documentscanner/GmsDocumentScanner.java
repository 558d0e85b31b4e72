// Stand-in for ML Kit's document scanner client (com.google.mlkit:play-services-mlkit-document-scanner),
// which no registry here serves. It hands out the IntentSender that opens the scanner screen of Google
// Play services; that screen is a host app and is not part of this project.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;

public interface GmsDocumentScanner extends OptionalModuleApi {

    Task<IntentSender> getStartScanIntent(Activity activity);
}
