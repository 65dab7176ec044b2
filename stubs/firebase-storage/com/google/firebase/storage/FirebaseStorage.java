// Stand-in for Firebase Storage, backed by a local folder (the real SDK is not served here).
// The bucket is the folder named by the system property "gwall.storage.bucket", by default
// "stubs/storage-bucket" relative to the working directory.
package com.google.firebase.storage;

import java.io.File;

/**
 * Entry point of the stand-in storage. Each instance is bound to one bucket folder.
 */
public class FirebaseStorage {
    static final String BUCKET_PROPERTY = "gwall.storage.bucket";
    static final String DEFAULT_BUCKET = "stubs/storage-bucket";

    private final File mBucketFolder;

    private FirebaseStorage(File bucketFolder) {
        mBucketFolder = bucketFolder;
    }

    /**
     * Returns storage for the bucket folder currently named by "gwall.storage.bucket". The
     * property is read on every call.
     */
    public static FirebaseStorage getInstance() {
        String bucket = System.getProperty(BUCKET_PROPERTY, DEFAULT_BUCKET);
        return new FirebaseStorage(new File(bucket).getAbsoluteFile());
    }

    /**
     * Returns a reference to the root of the bucket.
     */
    public StorageReference getReference() {
        return new StorageReference(mBucketFolder, "");
    }
}
