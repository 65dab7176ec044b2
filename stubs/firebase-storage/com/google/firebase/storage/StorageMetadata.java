// Stand-in for Firebase Storage, backed by a local folder (the real SDK is not served here).
// Metadata comes from the object file's timestamps.
package com.google.firebase.storage;

/**
 * Times of one stored object, in milliseconds since the epoch.
 */
public class StorageMetadata {
    private final long mUpdatedTimeMillis;
    private final long mCreationTimeMillis;

    StorageMetadata(long updatedTimeMillis, long creationTimeMillis) {
        mUpdatedTimeMillis = updatedTimeMillis;
        mCreationTimeMillis = creationTimeMillis;
    }

    /**
     * The object file's last-modified time.
     */
    public long getUpdatedTimeMillis() {
        return mUpdatedTimeMillis;
    }

    /**
     * The object file's creation time, as the file system reports it.
     */
    public long getCreationTimeMillis() {
        return mCreationTimeMillis;
    }
}
