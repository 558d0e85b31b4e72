// Stand-in for ML Kit's GmsDocumentScanning (not served here). Its client asks the scanner screen
// of Google Play services, through an activity intent that carries the options as extras; the
// screen answers with GmsDocumentScanningResult's intent.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GmsDocumentScanning {

    /** The scanner screen's action and the extras that carry the options to it. */
    public static final String ACTION_SCAN = "com.google.android.gms.mlkit.ACTION_SCAN_DOCUMENT";
    public static final String EXTRA_SCANNER_MODE = "scannerMode";
    public static final String EXTRA_GALLERY_IMPORT = "galleryImportAllowed";
    public static final String EXTRA_PAGE_LIMIT = "pageLimit";
    public static final String EXTRA_RESULT_FORMATS = "resultFormats";

    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner() {
            @Override
            public Task<IntentSender> getStartScanIntent(Activity activity) {
                // Builds a plain activity intent for ACTION_SCAN with the options as extras, while
                // the real client gets its IntentSender from Play services.
                Intent niyet = new Intent(ACTION_SCAN)
                        .setPackage("com.google.android.gms")
                        .putExtra(EXTRA_SCANNER_MODE, options.scannerMode)
                        .putExtra(EXTRA_GALLERY_IMPORT, options.galleryImportAllowed)
                        .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
                        .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats);
                return Tasks.forResult(PendingIntent.getActivity(activity, 0, niyet,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[]{new Feature("mlkit_docscan_ui", 1L)};
            }
        };
    }
}
