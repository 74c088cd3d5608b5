// Stand-in for the host platform's API: names a database route; ignored here, as everything lives in one database.
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
