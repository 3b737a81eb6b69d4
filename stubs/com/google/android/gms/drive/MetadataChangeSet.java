/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Title and MIME type of a file or folder to create.
 */
public class MetadataChangeSet {

    private final String title;
    private final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    String getTitle() {
        return title;
    }

    String getMimeType() {
        return mimeType;
    }

    /**
     * Builds a {@link MetadataChangeSet}.
     */
    public static class Builder {

        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Sets the MIME type of the file; ignored for folders. */
        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
