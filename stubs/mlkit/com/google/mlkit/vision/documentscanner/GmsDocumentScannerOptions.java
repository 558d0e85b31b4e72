// Stand-in for ML Kit's document scanner options (not served here): the settings that
// GmsDocumentScanning hands to the scanner screen.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {

    final int scannerMode;
    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;

    private GmsDocumentScannerOptions(Builder b) {
        scannerMode = b.scannerMode;
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
        resultFormats = b.resultFormats;
    }

    public static final class Builder {
        private int scannerMode;
        private boolean galleryImportAllowed;
        private int pageLimit;
        private int[] resultFormats = new int[0];

        public Builder setScannerMode(int mode) {
            scannerMode = mode;
            return this;
        }

        public Builder setGalleryImportAllowed(boolean allowed) {
            galleryImportAllowed = allowed;
            return this;
        }

        public Builder setPageLimit(int limit) {
            pageLimit = limit;
            return this;
        }

        public Builder setResultFormats(int... formats) {
            resultFormats = formats.clone();
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
