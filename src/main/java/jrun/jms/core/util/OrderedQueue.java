package jrun.jms.core.util;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * This isn't really a queue, but it
 * gets the job done. Not synchronized.
 */

public class OrderedQueue extends TreeSet {
    /**
     * first() and removeFirstElement() throw NoSuchElementException when empty. Elements the
     * comparator finds equal are stored once.
     */
    public Object firstElement() {
        return first();
    }
    public OrderedQueue(Comparator comparator) {
        super(comparator);
    }

    public boolean removeFirstElement() {
        return remove(first());
    }
}
