/*
 * Supplies the priority that FairPriorityBlockingQueue casts its elements to and sorts them by.
 */
package tbn.core;

import tbn.api.Priority;

public interface Prioritizable {
    public Priority getPriority();
}
