// Stand-in for ML Kit's scanning result (not served here): it reads back the page image URIs that
// the scanner screen puts into its result intent.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.IntentCompat;

import java.util.ArrayList;
import java.util.List;

public final class GmsDocumentScanningResult {

    /** The result intent's extra: the page images, in order, as a list of URIs. */
    public static final String EXTRA_PAGES = "pages";

    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    /** The result carried by the scanner screen's intent, or null when it carries none. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        // Reads only the page list; unlike the real result, there is no getPdf, and pages carry no
        // other data.
        ArrayList<Uri> uris = IntentCompat.getParcelableArrayListExtra(intent, EXTRA_PAGES, Uri.class);
        if (uris == null) return null;
        List<Page> pages = new ArrayList<>();
        for (Uri u : uris) pages.add(new Page(u));
        return new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return pages;
    }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
