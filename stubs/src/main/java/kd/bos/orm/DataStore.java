// Stand-in for the host platform's database: every entity's rows kept in memory, one id sequence for all.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long sequence = 100000L;

    public static synchronized long nextId() {
        return ++sequence;
    }

    /** Inserts a new object whole, or writes a stored one's dirty properties; clears the dirty marks. */
    public static synchronized void save(DynamicObject object) {
        Map<Long, DynamicObject> table = table(object.getDynamicObjectType().getName());
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null) {
                        row.set("id", nextId());
                    }
                }
            }
        }
        Long pk = object.getPkValue() == null ? null : Long.valueOf(object.getPkValue().toString());
        DynamicObject stored = pk == null ? null : table.get(pk);
        if (stored == null) {
            if (pk == null || pk == 0L) {
                pk = nextId();
            }
            object.set("id", pk);
            stored = object.copy(null);
            table.put(pk, stored);
        } else {
            for (String name : object.dirtyProperties()) {
                stored.set(name, DynamicObject.copyValue(object.get(name)));
            }
        }
        stored.clearDirty();
        object.clearDirty();
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object pk, Set<String> fields) {
        DynamicObject stored = table(entity).get(Long.valueOf(pk.toString()));
        return stored == null ? null : stored.copy(fields);
    }

    /** Copies of the rows that match, ordered by the comma-separated orderBy ("field desc" allowed), at most top when top > 0. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top, Set<String> fields) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchAll(filters, row)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (x, y) -> QFilter.compare(x.get(words[0]), y.get(words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (top > 0 && copies.size() >= top) {
                break;
            }
            copies.add(row.copy(fields));
        }
        return copies;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<Long, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(row -> QFilter.matchAll(filters, row));
        return before - table.size();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Set<String> fields(String fields) {
        return fields == null ? null : new HashSet<>(Arrays.asList(fields.replace(" ", "").split(",")));
    }
}
