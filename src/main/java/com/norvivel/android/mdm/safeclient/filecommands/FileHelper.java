package com.norvivel.android.mdm.safeclient.filecommands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileHelper {

    /**
     * Throws when the file is absent or cannot be deleted; callers that don't care catch it.
     */
    public static void delete(File file) {
        if (!file.delete()) {
            throw new UncheckedIOException(new IOException("can't delete " + file.getAbsolutePath()));
        }
    }

    /**
     * FileInputStream.skip may skip fewer bytes than asked, so this repeats until all are
     * skipped, or fails at the end of the file.
     */
    public static void skip(FileInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("end of file, " + count + " bytes not skipped");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Creates the file (and its folders) if missing and tells whether it can be written there.
     */
    public static boolean touch(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.setLastModified(System.currentTimeMillis());
            }
            return file.isFile() && file.canWrite();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
