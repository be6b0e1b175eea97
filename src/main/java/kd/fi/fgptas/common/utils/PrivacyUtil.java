/*
 * Tells whether the current request's user has a fgptas_privacy record, which counts as having
 * signed the privacy agreement.
 */
package kd.fi.fgptas.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyUtil {

    /**
     * @return 当前用户是否已签署隐私协议
     */
    public static boolean checkCurrUserPrivacy() {
        long userId = RequestContext.get().getCurrUserId();
        return QueryServiceHelper.exists("fgptas_privacy", new QFilter("user", QCP.equals, userId).toArray());
    }
}
