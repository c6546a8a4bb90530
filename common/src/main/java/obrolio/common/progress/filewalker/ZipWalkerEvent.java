package obrolio.common.progress.filewalker;

import java.nio.file.Path;

/**
 * What ZipWalkerLogic did with one zip entry: zipPath inside the archive, zippedPath where it was
 * extracted to.
 */
public class ZipWalkerEvent {

    public enum TYPE {

        preVisitDirectory, visitFile, postVisitDirectory
    }

    public TYPE type;
    public Path zipPath;
    public Path zippedPath;
}
