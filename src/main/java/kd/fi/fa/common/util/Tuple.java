package kd.fi.fa.common.util;

import java.io.Serializable;

/**
 * Holds two final values; it serializes only if both values are serializable.
 */
public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
