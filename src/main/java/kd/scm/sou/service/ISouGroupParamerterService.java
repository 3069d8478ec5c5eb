package kd.scm.sou.service;

import kd.bos.orm.query.QFilter;

/**
 * 寻源业务组数据隔离
 */
public interface ISouGroupParamerterService {

    /**
     * 当前用户所属业务组的过滤条件，无业务组时返回 null 不限制；
     * mode '1' 过滤单据上的 fieldKey 字段，'0' 过滤 fieldKey 基础资料本身
     */
    QFilter getCurrUserGroupFilter(String fieldKey, char mode);
}
