/*
 * Holds one check that, under this object's lock, takes element 0 of a byte array and reports
 * whether it is nonzero.
 */
package unnamed;

public final class SyncChecker
{
    public final boolean checkFlag() {
        byte value;
        synchronized (this) {
            value = ((byte[])null)[0];
        }
        return value != 0;
    }
}
