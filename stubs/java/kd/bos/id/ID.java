// Stand-in for the host platform's id service: the record store's one id source.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
