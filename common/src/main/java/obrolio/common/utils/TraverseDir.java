package obrolio.common.utils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.apache.commons.io.FileUtils;

/**
 * Visits everything below a folder (files and sub-folders, not the folder itself), one entry per
 * oneStep, depth first in name order.
 */
public class TraverseDir {

    public interface CallBack {

        void visitFile(File file);
    }

    private final Deque<File> pending = new ArrayDeque<>();
    private final CallBack callback;

    public TraverseDir(File folder, CallBack callback) {
        this.callback = callback;
        pushChildren(folder);
    }

    /**
     * Visits the next entry; returns whether any entry is left.
     */
    public boolean oneStep() {
        File file = pending.poll();
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            pushChildren(file);
        }
        callback.visitFile(file);
        return !pending.isEmpty();
    }

    private void pushChildren(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (int i = children.length - 1; i >= 0; i--) {
            pending.push(children[i]);
        }
    }

    /**
     * Number of files below the folder, at any depth; folders are not counted.
     */
    public static long getFileExcludingDirNumberInFolder(File folder) {
        return FileUtils.listFiles(folder, null, true).size();
    }
}
