/*
 * Stand-in for the host's API: an iterator the host closes when it has read what it needs.
 */
package branobex.tools;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {

    void close();
}
