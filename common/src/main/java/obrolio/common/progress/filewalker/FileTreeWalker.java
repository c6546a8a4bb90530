/*
 * Keeps a stack with one node per open directory, each holding its directory stream and iterator.
 * visit reads an entry's attributes and pushes a node when the entry is a directory within the
 * depth limit. next takes the top node's next entry, or pops the node and reports END_DIRECTORY
 * once that node is exhausted, skipped or failing. I/O errors are carried in the events, not
 * thrown, and popping or closing releases each stream.
 */
package obrolio.common.progress.filewalker;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Set;

/**
 * Walks a file tree one event at a time, so a caller can stop between entries: walk gives the
 * first event, next the following ones, null once the walk is over. A directory gives
 * START_DIRECTORY, the events of its entries, then END_DIRECTORY. Works on any file system,
 * including a zip file system.
 */
public class FileTreeWalker implements Closeable {

    public enum EventType {

        START_DIRECTORY, END_DIRECTORY, ENTRY
    }

    /**
     * The attributes are null when they could not be read or the directory could not be opened;
     * ioeException then holds the cause.
     */
    public static class Event {

        private final EventType type;
        private final Path file;
        private final BasicFileAttributes attrs;
        private final IOException ioe;

        private Event(EventType type, Path file, BasicFileAttributes attrs, IOException ioe) {
            this.type = type;
            this.file = file;
            this.attrs = attrs;
            this.ioe = ioe;
        }

        public EventType type() {
            return type;
        }

        public Path file() {
            return file;
        }

        public BasicFileAttributes attributes() {
            return attrs;
        }

        public IOException ioeException() {
            return ioe;
        }
    }

    /**
     * An open directory on the stack; its stream is closed when the node is popped.
     */
    private static class DirectoryNode {

        private final Path dir;
        private final DirectoryStream<Path> stream;
        private final Iterator<Path> iterator;
        /**
         * Set by skipRemainingSiblings; next then ends the directory without reading the iterator.
         */
        private boolean skipped;

        DirectoryNode(Path dir, DirectoryStream<Path> stream) {
            this.dir = dir;
            this.stream = stream;
            this.iterator = stream.iterator();
        }
    }

    private final boolean followLinks;
    private final LinkOption[] linkOptions;
    private final int maxDepth;
    /**
     * The top is the deepest open directory; its size is the depth checked against maxDepth.
     */
    private final ArrayDeque<DirectoryNode> stack = new ArrayDeque<>();
    private boolean closed;

    public FileTreeWalker(Set<FileVisitOption> options, int maxDepth) {
        this.followLinks = options.contains(FileVisitOption.FOLLOW_LINKS);
        // An empty option array lets attribute reads follow links; otherwise links are read as
        // themselves.
        this.linkOptions = followLinks ? new LinkOption[0]
                : new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
        this.maxDepth = maxDepth;
    }

    /**
     * Only walk checks closed; after close the stack is empty, so next returns null.
     */
    public Event walk(Path file) {
        if (closed) {
            throw new IllegalStateException("Closed");
        }
        return visit(file);
    }

    public Event next() {
        DirectoryNode top = stack.peek();
        if (top == null) {
            return null;
        }
        Path entry = null;
        IOException ioe = null;
        if (!top.skipped) {
            try {
                if (top.iterator.hasNext()) {
                    entry = top.iterator.next();
                }
            } catch (DirectoryIteratorException ex) {
                // An iteration error ends this directory; the cause travels on its END_DIRECTORY
                // event.
                ioe = ex.getCause();
            }
        }
        // No entry means the iterator ran out, the directory was skipped, or reading failed.
        if (entry == null) {
            // Popped before returning, so the following next call continues in the parent
            // directory.
            pop();
            return new Event(EventType.END_DIRECTORY, top.dir, null, ioe);
        }
        return visit(entry);
    }

    /**
     * Leaves the current directory without an END_DIRECTORY event.
     */
    public void pop() {
        DirectoryNode top = stack.poll();
        if (top != null) {
            try {
                // A failure to close is ignored, so the node is still removed.
                top.stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The current directory gives no more entries, only its END_DIRECTORY event.
     */
    public void skipRemainingSiblings() {
        DirectoryNode top = stack.peek();
        if (top != null) {
            top.skipped = true;
        }
    }

    @Override
    public void close() {
        while (!stack.isEmpty()) {
            pop();
        }
        // Set after the stack is emptied, so walk refuses to start again.
        closed = true;
    }

    private Event visit(Path entry) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(entry, BasicFileAttributes.class, linkOptions);
        } catch (IOException ex) {
            return new Event(EventType.ENTRY, entry, null, ex);
        }
        // A directory is opened only while fewer directories than maxDepth are open: with maxDepth
        // 0 the start directory is a plain ENTRY; with 1 its subdirectories are.
        if (stack.size() >= maxDepth || !attrs.isDirectory()) {
            return new Event(EventType.ENTRY, entry, attrs, null);
        }
        // The loop check runs only when following links, since otherwise a link is not read as a
        // directory.
        if (followLinks && isAncestor(entry)) {
            return new Event(EventType.ENTRY, entry, attrs, new FileSystemLoopException(entry.toString()));
        }
        try {
            // The node is pushed only after the directory opened, so a failed open leaves the
            // stack unchanged.
            stack.push(new DirectoryNode(entry, Files.newDirectoryStream(entry)));
        } catch (IOException ex) {
            return new Event(EventType.ENTRY, entry, null, ex);
        }
        return new Event(EventType.START_DIRECTORY, entry, attrs, null);
    }

    private boolean isAncestor(Path dir) {
        // Each open directory is compared; one that cannot be compared is passed over.
        for (DirectoryNode node : stack) {
            try {
                if (Files.isSameFile(node.dir, dir)) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }
}
