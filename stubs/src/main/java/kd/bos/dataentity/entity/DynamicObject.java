// Stand-in for the host platform's data object: a map of properties plus its entity type, with dirty marks for saves.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public synchronized Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public synchronized void set(String name, Object value) {
        values.put(name, value);
        dirty.add(name);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        String s = v.toString();
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        try {
            return new BigDecimal(s).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public synchronized DynamicObjectCollection getDynamicObjectCollection(String name) {
        dirty.add(name);
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(new DynamicObjectType(k)));
    }

    /** The names of the properties set since the last save. */
    public synchronized Set<String> dirtyProperties() {
        return new HashSet<>(dirty);
    }

    public synchronized void clearDirty() {
        dirty.clear();
    }

    public synchronized Map<String, Object> values() {
        return new LinkedHashMap<>(values);
    }

    /** A copy of the object: its own entries copied, references shared. Only the named fields when fields is not null. */
    public synchronized DynamicObject copy(Set<String> fields) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (fields == null || fields.contains(e.getKey()) || "id".equals(e.getKey())) {
                copy.values.put(e.getKey(), copyValue(e.getValue()));
            }
        }
        return copy;
    }

    public static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getDynamicObjectType());
            for (DynamicObject row : source) {
                target.add(row.copy(null));
            }
            return target;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
