/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive.query;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Makes query filters.
 */
public final class Filters {

    private Filters() {
    }

    public static Filter and(Filter first, Filter... others) {
        return metadata -> {
            boolean all = first.matches(metadata);
            for (int i = 0; all && i < others.length; i++) {
                all = others[i].matches(metadata);
            }
            return all;
        };
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return metadata -> {
            Object actual = field.valueOf(metadata);
            return value == null ? actual == null : value.equals(actual);
        };
    }
}
