/*
 * Gathers the operator group ids from every bd_operator row whose operator is the current user and
 * turns them into an in filter. When there are no such rows it returns null, so no restriction
 * applies.
 */
package kd.scm.sou.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按当前用户作为业务员所在的业务组过滤
 */
public class SouGroupParamerterServiceImp implements ISouGroupParamerterService {

    @Override
    public QFilter getCurrUserGroupFilter(String fieldKey, char mode) {
        Set<Long> groupIds = new HashSet<>();
        for (DynamicObject operator : QueryServiceHelper.query("bd_operator", "operatorgrpid",
                new QFilter[]{new QFilter("operator", "=", RequestContext.get().getCurrUserId())})) {
            groupIds.add(operator.getLong("operatorgrpid"));
        }
        if (groupIds.isEmpty()) {
            return null;
        }
        // Mode '1' filters on fieldKey.operatorgrpid, and any other character filters on
        // operatorgrpid itself.
        return new QFilter(mode == '1' ? fieldKey + ".operatorgrpid" : "operatorgrpid", "in", groupIds);
    }
}
