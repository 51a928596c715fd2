/* Stand-in for the host platform (kd.bos): ids drawn on the store's sequence. */
package kd.bos.db;

public class DB {

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
