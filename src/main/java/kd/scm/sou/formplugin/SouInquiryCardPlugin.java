/*
 * Builds the list filter for an sou_inquiry card. It starts with audited bills only. It then adds
 * the list permission filters for the current user and the current user's group filter on the
 * operator field. Each extra condition is joined with AND, so it can only narrow the result.
 */
package kd.scm.sou.formplugin;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

public class SouInquiryCardPlugin extends ScmCardTplPlugin {
    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "sou_inquiry";
        this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_inquiry");
        // The permission filters come from the sou_inquiry metadata for the current user, and each
        // one is ANDed onto the status filter.
        List<QFilter> filters = PermissionFilterUtil.getListPermissionFilters(dataEntityType, true, "SE7SAP7HR2N", null, new UserService());
        for (QFilter filter:filters) {
            this.qFilter.and(filter);
        }
        addSouGroupFilter();
    }

    protected void addSouGroupFilter(){
        ISouGroupParamerterService groupService = new SouGroupParamerterServiceImp();
        // A null filter means no group restriction applies, so the filter stays unchanged.
        QFilter filter = groupService.getCurrUserGroupFilter("operator", '1');
        if (filter != null){
            this.qFilter.and(filter);
        }
    }

}
