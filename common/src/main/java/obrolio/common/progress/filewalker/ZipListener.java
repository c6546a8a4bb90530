package obrolio.common.progress.filewalker;

public interface ZipListener {

    void dispatch(ZipWalkerEvent event);

    /**
     * The listener for a nested archive found inside the current one.
     */
    ZipListener cloneChild();
}
