// Stand-in for Firebase Storage, backed by a local folder (the real SDK is not served here).
// Only the snapshot type of a file download is modelled.
package com.google.firebase.storage;

/**
 * A download of an object into a local file.
 */
public class FileDownloadTask {

    private FileDownloadTask() {
    }

    /**
     * The result of a finished download.
     */
    public static class TaskSnapshot {
    }
}
