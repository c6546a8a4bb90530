package obrolio.common.utils;

/**
 * A pair of values, read through the public fields.
 */
public class Tuple<X, Y> {

    public final X x;
    public final Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }
}
