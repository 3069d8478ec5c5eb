/*
 * Restricts the operator.operatornumber filter field to the current user's business groups, taking
 * the filter from the sourcing group-parameter service. Any other field, or a null filter from the
 * service, yields null, and no script filter is supplied.
 */
package kd.scm.sou.formplugin;

import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

/**
 * 按当前用户所属业务组过滤操作员
 */
public class GroupFilterContantParser extends AbstractFilterContantParser {

    @Override
    protected QFilter getQFilter(FilterContantParserArgs e) {
        if ("operator.operatornumber".equals(e.getFieldName())) {
            ISouGroupParamerterService service = getGroupParamerterService();
            QFilter filter = service.getCurrUserGroupFilter("operator", '1');
            if (filter != null) {
                return filter;
            }
        }
        return null;

    }

    /**
     * A new service is created on each call, and subclasses can override this to supply a
     * different one.
     */
    protected ISouGroupParamerterService getGroupParamerterService() {
        return new SouGroupParamerterServiceImp();
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
        return null;
    }
}
