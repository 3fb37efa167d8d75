// Stand-in for an outside account library's user cache (not to be had): an in-memory cache of call
// users; the database upgrade empties it when it rebuilds the qb_users table.
package core.external.engine.account.cache;

import java.util.concurrent.ConcurrentHashMap;

public class UserCacheManager {
    private static UserCacheManager instance;

    private final ConcurrentHashMap<Object, Object> users = new ConcurrentHashMap<>();

    private UserCacheManager() {
    }

    public static synchronized UserCacheManager getInstance() {
        if (instance == null) {
            instance = new UserCacheManager();
        }
        return instance;
    }

    public void clear() {
        users.clear();
    }
}
