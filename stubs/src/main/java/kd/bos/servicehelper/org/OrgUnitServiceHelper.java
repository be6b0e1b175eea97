// Stand-in for the host platform's organisation service: the root is the bos_org row without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("parent", "=", null).toArray());
        return root == null ? 0L : root.getLong("id");
    }
}
