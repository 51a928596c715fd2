/* Stand-in for the host platform (kd.bos): the database route of an entity (there is one store here). */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
