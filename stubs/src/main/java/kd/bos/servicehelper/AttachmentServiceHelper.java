// Stand-in for the host platform's attachment service: attachments are rows of entity bos_attachment.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The bill's attachments keyed by panel. */
    public static Map<String, List<Map<String, Object>>> getAttachmentsForApi(String formId, Object pk) {
        Map<String, List<Map<String, Object>>> byPanel = new LinkedHashMap<>();
        for (DynamicObject row : rows(formId, pk, null)) {
            byPanel.computeIfAbsent(row.getString("panel"), k -> new ArrayList<>()).add(toMap(row));
        }
        return byPanel;
    }

    /** The attachments of one panel, keyed by the bill's pk as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pks, String panel, boolean withTempUrl) {
        Map<String, List<Map<String, Object>>> byPk = new HashMap<>();
        for (Object pk : pks) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject row : rows(formId, pk, panel)) {
                list.add(toMap(row));
            }
            byPk.put(pk + "", list);
        }
        return byPk;
    }

    private static List<DynamicObject> rows(String formId, Object pk, String panel) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("interid", "=", pk));
        if (panel != null) {
            filter.and(new QFilter("panel", "=", panel));
        }
        return DataStore.select("bos_attachment", filter.toArray(), "id", -1, null);
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        map.put("attPkId", row.getPkValue());
        map.put("name", row.get("name"));
        map.put("type", row.get("type"));
        map.put("size", row.get("size"));
        map.put("relativeUrl", row.get("relativeurl"));
        map.put("url", row.get("url"));
        return map;
    }
}
