// Stand-in for the host platform's page cache.
package kd.bos.form;

import java.util.List;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void batchRemove(List<String> keys);

    void saveChanges();
}
