// Stand-in for the support library class android.support.v4.util.ArraySet,
// written for this app (com.elvabex.diamond).
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {

    private static final long serialVersionUID = 1L;

    public ArraySet() {
    }
}
