/*
 * Stores the given value in result, then calls run on the calling thread.
 */
package obrolio.common.async;

public abstract class GUIRunnableWithParam implements Runnable {

    protected Object result;

    public void runWithParam(Object result) {
        this.result = result;
        run();
    }
}
