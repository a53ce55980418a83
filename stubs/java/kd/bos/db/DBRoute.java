// Stand-in for the host platform's database route: every route leads to the one record store.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeName) {
        return new DBRoute();
    }
}
