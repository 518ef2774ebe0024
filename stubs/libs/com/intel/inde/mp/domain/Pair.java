// Stand-in for Intel INDE Media Pack's Pair: two values, such as a segment's start and end.
package com.intel.inde.mp.domain;

public class Pair<T1, T2> {

    public final T1 left;
    public final T2 right;

    public Pair(T1 left, T2 right) {
        this.left = left;
        this.right = right;
    }
}
