/* Stand-in for Google Drive Android API: keeps files in a local folder. */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Part of the stand-in for the Google Drive Android API here.
 * Stores folders as directories and files as files under one local root folder. File MIME
 * types are kept in a hidden properties file in each folder, which listings skip. Every task
 * is already complete when returned; an IOException becomes a failed task.
 */
public class DriveResourceClient {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final String MIME_TYPES_FILE = ".drive-mime-types";
    private static final Object LOCK = new Object();

    private final File root;

    DriveResourceClient(File root) {
        this.root = root;
    }

    /** Returns the account's root folder, creating it when missing. */
    public Task<DriveFolder> getRootFolder() {
        if (!root.isDirectory() && !root.mkdirs()) {
            return Tasks.forException(new IOException("Cannot create " + root));
        }
        return Tasks.forResult(new DriveFolder(new DriveId(root)));
    }

    /** Returns new empty contents to write a file's bytes into. */
    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents());
    }

    /** Writes the contents to a file named by the change set's title, replacing any such file. */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet,
                                      DriveContents contents) {
        try {
            File file = child(parent, changeSet);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(contents.getBytes());
            }
            synchronized (LOCK) {
                File dir = file.getParentFile();
                Properties types = loadMimeTypes(dir);
                String mimeType = changeSet.getMimeType();
                types.setProperty(file.getName(), mimeType == null ? DEFAULT_MIME_TYPE : mimeType);
                try (OutputStream out = new FileOutputStream(new File(dir, MIME_TYPES_FILE))) {
                    types.store(out, null);
                }
            }
            return Tasks.forResult(new DriveFile(new DriveId(file)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Creates a folder named by the change set's title; a same-named folder is reused. */
    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            File dir = child(parent, changeSet);
            if (!dir.isDirectory() && !dir.mkdir()) {
                throw new IOException("Cannot create folder " + dir);
            }
            return Tasks.forResult(new DriveFolder(new DriveId(dir)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Lists the folder's children, by name, and keeps those that match the query. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        File dir = folder.getDriveId().getFile();
        File[] children = dir.listFiles();
        if (children == null) {
            return Tasks.forException(new IOException("Not a folder: " + dir));
        }
        Arrays.sort(children);
        List<Metadata> matches = new ArrayList<>();
        try {
            Properties types;
            synchronized (LOCK) {
                types = loadMimeTypes(dir);
            }
            for (File child : children) {
                if (child.getName().equals(MIME_TYPES_FILE)) {
                    continue;
                }
                String mimeType = child.isDirectory() ? FOLDER_MIME_TYPE
                        : types.getProperty(child.getName(), DEFAULT_MIME_TYPE);
                Metadata metadata = new Metadata(new DriveId(child), child.getName(), mimeType);
                if (query.matches(metadata)) {
                    matches.add(metadata);
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new MetadataBuffer(matches));
    }

    private static File child(DriveFolder parent, MetadataChangeSet changeSet) throws IOException {
        String title = changeSet.getTitle();
        File dir = parent.getDriveId().getFile();
        if (title == null || title.isEmpty() || title.contains("/") || title.equals(".")
                || title.equals("..") || title.equals(MIME_TYPES_FILE)) {
            throw new IOException("Invalid title: " + title);
        }
        if (!dir.isDirectory()) {
            throw new IOException("Not a folder: " + dir);
        }
        return new File(dir, title);
    }

    private static Properties loadMimeTypes(File dir) throws IOException {
        Properties types = new Properties();
        File file = new File(dir, MIME_TYPES_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                types.load(in);
            }
        }
        return types;
    }
}
