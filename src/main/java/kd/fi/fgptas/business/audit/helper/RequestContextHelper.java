/*
 * Makes a copy of a request context for another user and installs it as the calling thread's
 * context; nothing here restores the previous one.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.context.RequestContext;

public class RequestContextHelper {

    /**
     * 当前线程切换为ctx的副本，其用户为userId
     */
    public static RequestContext copy(RequestContext ctx, String userId) {
        RequestContext copy = ctx.copy();
        copy.setUserId(userId);
        RequestContext.set(copy);
        return copy;
    }
}
