// Stand-in for the host platform's data service: loads copies of rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject newDynamicObject(String entityName, boolean setDefaultValue, Object context) {
        return newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject row = pk == null ? null : DataStore.load(entityName, pk, DataStore.fields(selectProperties));
        if (row == null) {
            throw new IllegalStateException("数据不存在: " + entityName + " " + pk);
        }
        return row;
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters, "id", 1, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.select(entityName, filters, orderBy, top, DataStore.fields(selectProperties)).toArray(new DynamicObject[0]);
    }
}
