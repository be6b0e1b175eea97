// Stand-in for the host platform's session: the open views and a cache for each.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, PageCache> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The host opens a page. */
    public IPageCache openView(String pageId) {
        return views.computeIfAbsent(pageId, k -> new PageCache());
    }

    /** The host closes a page. */
    public void closeView(String pageId) {
        views.remove(pageId);
    }

    public boolean existView(String pageId) {
        return views.containsKey(pageId);
    }

    /** Null when the page is not open. */
    public IPageCache getPageCache(String pageId) {
        return views.get(pageId);
    }

    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void batchRemove(List<String> keys) {
            keys.forEach(values::remove);
        }

        @Override
        public void saveChanges() {
        }
    }
}
