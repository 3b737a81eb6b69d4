/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * A metadata field that filters can test.
 *
 * @param <T> the type of the field's value
 */
public final class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<>();
    public static final SearchableField<String> MIME_TYPE = new SearchableField<>();
    public static final SearchableField<Boolean> TRASHED = new SearchableField<>();

    private SearchableField() {
    }

    Object valueOf(Metadata metadata) {
        if (this == TITLE) {
            return metadata.getTitle();
        } else if (this == MIME_TYPE) {
            return metadata.getMimeType();
        }
        return metadata.isTrashed();
    }
}
