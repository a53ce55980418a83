// Stand-in for the host platform's raw SQL access: batches run on the record store's database.
package kd.bos.db;

import java.util.List;

import kd.bos.host.Store;

public class DB {
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        Store.executeBatch(sql, paramRows);
    }
}
