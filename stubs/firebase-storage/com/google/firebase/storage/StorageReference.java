// Stand-in for Firebase Storage, backed by a local folder (the real SDK is not served here).
// A reference is a "/"-separated path to an object file inside the bucket folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A path in the bucket. Metadata and downloads run on a background thread, so their Tasks can
 * be awaited with Tasks.await from any thread other than the main one.
 */
public class StorageReference {
    private static final Executor sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-storage-stub");
        thread.setDaemon(true);
        return thread;
    });

    private final File mBucketFolder;
    private final String mPath;

    StorageReference(File bucketFolder, String path) {
        mBucketFolder = bucketFolder;
        mPath = path;
    }

    /**
     * Returns the reference at this path plus pathString, joined with "/".
     */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        if (child.isEmpty()) {
            return this;
        }
        return new StorageReference(mBucketFolder, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /**
     * Reads the object's times. A missing object fails the Task with a FileNotFoundException.
     */
    @SuppressWarnings("deprecation")
    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(sExecutor, () -> {
            File object = existingObject();
            BasicFileAttributes attributes = Files.readAttributes(object.toPath(),
                    BasicFileAttributes.class);
            return new StorageMetadata(object.lastModified(), attributes.creationTime().toMillis());
        });
    }

    /**
     * Copies the object into destinationFile, replacing it. A missing object fails the Task with
     * a FileNotFoundException.
     */
    @SuppressWarnings("deprecation")
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        return Tasks.call(sExecutor, () -> {
            File object = existingObject();
            Files.copy(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    private File existingObject() throws FileNotFoundException {
        File object = new File(mBucketFolder, mPath);
        if (mPath.isEmpty() || !object.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: /" + mPath
                    + " (bucket " + mBucketFolder + ")");
        }
        return object;
    }
}
