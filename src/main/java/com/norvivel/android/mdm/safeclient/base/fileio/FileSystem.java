package com.norvivel.android.mdm.safeclient.base.fileio;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.WriteNotAllowedException;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The file operations of the file commands (create/delete folder, delete by wildcard) and of the
 * uploads, on plain device paths (drive names are already remapped by the callers).
 */
public class FileSystem {

    private static final String TAG = Constants.TAG_PREFFIX + "FSYS";

    /**
     * An existing folder throws TargetAlreadyExistException. With createParents the missing
     * parent folders are created too.
     */
    public static void createFolder(String path, boolean createParents)
            throws TargetAlreadyExistException, WriteNotAllowedException {
        File folder = new File(path);
        if (folder.exists()) {
            throw new TargetAlreadyExistException(path);
        }
        boolean created = createParents ? folder.mkdirs() : folder.mkdir();
        if (!created) {
            throw new WriteNotAllowedException(path);
        }
    }

    /**
     * A missing file throws FileNotFoundException unless ignoreMissing is set.
     */
    public static void deleteFile(Context context, String path, boolean ignoreMissing)
            throws FileNotFoundException, WriteNotAllowedException {
        File file = new File(path);
        if (!file.exists()) {
            if (ignoreMissing) {
                return;
            }
            throw new FileNotFoundException(path);
        }
        if (!file.delete()) {
            throw new WriteNotAllowedException(path);
        }
    }

    /**
     * Deletes the folder; with recursive its content goes first. A missing folder throws
     * FileNotFoundException.
     */
    public static void deleteFolder(Context context, String path, boolean recursive)
            throws FileNotFoundException, WriteNotAllowedException {
        File folder = new File(path);
        if (!folder.exists()) {
            throw new FileNotFoundException(path);
        }
        delete(folder, recursive);
    }

    private static void delete(File file, boolean recursive) throws WriteNotAllowedException {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        if (!file.delete()) {
            throw new WriteNotAllowedException(file.getAbsolutePath());
        }
    }

    /**
     * The mask is a folder path followed by a wildcard name ("/a/b/*.txt"); the matching entries
     * of that folder, of the given WildcardFileFilter type, are deleted. A mask without folder
     * part is taken in the root folder. Nothing matching is not an error.
     */
    public static void deleteWithWildcard(Context context, String mask, int type)
            throws WriteNotAllowedException {
        int last = mask.lastIndexOf('/');
        String folder = last > 0 ? mask.substring(0, last) : "/";
        String wildcard = mask.substring(last + 1);
        File[] files = getFiles(folder, new WildcardFileFilter(wildcard, type));
        if (files == null) {
            AppLog.w(TAG, "nothing to delete in " + folder);
            return;
        }
        for (File file : files) {
            AppLog.i(TAG, "deleting " + file.getAbsolutePath());
            delete(file, true);
        }
    }

    /**
     * Null when the path is not a readable folder.
     */
    public static File[] getFiles(String folder, WildcardFileFilter filter) {
        return new File(folder).listFiles(filter);
    }

    /**
     * The first maxBytes bytes of the file (fewer if it is shorter), or null when it can't be
     * read.
     */
    public static byte[] getFileContents(String path, int maxBytes) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[maxBytes];
            int total = 0;
            int read;
            while (total < maxBytes && (read = in.read(buffer, total, maxBytes - total)) != -1) {
                total += read;
            }
            if (total == maxBytes) {
                return buffer;
            }
            byte[] shorter = new byte[total];
            System.arraycopy(buffer, 0, shorter, 0, total);
            return shorter;
        } catch (IOException e) {
            AppLog.w(TAG, e.getMessage());
            return null;
        }
    }
}
