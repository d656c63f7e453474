package android.nirvana.core.bus.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A private copy of a list, so the before chain never walks a list its owner may still change.
 */
public class WorkaroundArrayList<E> extends ArrayList<E> {

    public WorkaroundArrayList() {
        super();
    }

    public WorkaroundArrayList(Collection<? extends E> collection) {
        super(collection);
    }
}
