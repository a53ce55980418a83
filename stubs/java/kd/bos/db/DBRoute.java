// Stand-in for the host platform's database route: every route leads to the one record store.
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String routeName) {
        return new DBRoute(routeName);
    }

    public String getName() {
        return name;
    }
}
