// Stand-in for the host platform's user service: positions from a bos_user row's entryentity (dpt, ispartjob).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            List<Map<String, Object>> positions = new ArrayList<>();
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> position = new HashMap<>();
                position.put("dpt", row.getDynamicObject("dpt"));
                position.put("ispartjob", row.getBoolean("ispartjob"));
                positions.add(position);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", userId);
            map.put("entryentity", positions);
            users.add(map);
        }
        return users;
    }
}
