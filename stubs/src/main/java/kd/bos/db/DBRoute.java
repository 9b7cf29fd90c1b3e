// Stand-in for the host platform (kd.bos): names a database route; every route leads to the one H2 database here.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");
    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
