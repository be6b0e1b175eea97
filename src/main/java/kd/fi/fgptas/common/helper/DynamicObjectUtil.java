/*
 * Builds a text listing of chosen bill fields, one "field:value" line each.
 */
package kd.fi.fgptas.common.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtil {

    /**
     * 单据字段的展示值，每行一个“字段:值”，基础资料取其名称
     *
     * @param fields       逗号分隔的字段
     * @throws IllegalArgumentException 单据没有该字段
     */
    public static String toDisplayName(String fields, String entityNumber, Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        StringJoiner sj = new StringJoiner("\n");
        for (String field : fields.split(",")) {
            field = field.trim();
            // Every listed field is checked before it is read, so one wrong name fails the whole
            // call.
            if (!bill.containsProperty(field)) {
                throw new IllegalArgumentException(entityNumber + " has no field " + field);
            }
            Object value = bill.get(field);
            // A reference field shows its name: fields "billno, org" give "billno:B001" and
            // "org:Test Group" on two lines. A null value prints as nothing after the colon.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("name");
            }
            sj.add(field + ":" + (value == null ? "" : value));
        }
        return sj.toString();
    }
}
