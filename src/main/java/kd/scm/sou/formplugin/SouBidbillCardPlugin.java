/*
 * Sets up a card template that lists audited bid bills ("sou_bidbill"). Its query filter is the
 * audit-status condition, and-ed with the current user's list permission filters and, when one
 * exists, a sourcing-group filter on the operator field.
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

public class SouBidbillCardPlugin extends ScmCardTplPlugin {
	@Override
	public void initialize() {
		super.initialize();
		// need bill number
		this.pageKey = "sou_bidbill";
		// need qfilter
		this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		MainEntityType dataEntityType =EntityMetadataCache.getDataEntityType("sou_bidbill");
	 	// Each permission filter is and-ed in, so a bill must pass all of them as well as the
	 	// status condition.
	 	List<QFilter> filters = PermissionFilterUtil.getListPermissionFilters(dataEntityType, true, "SE7SAP7HR2N", null, new UserService());
	 	for(QFilter filter:filters) {
	 		qFilter.and(filter);
	 	}
	 	addSouGroupFilter();
	}
 
	/**
	 * 寻源小组过滤
	 */
	protected void addSouGroupFilter() {
		ISouGroupParamerterService groupService = new SouGroupParamerterServiceImp();
		QFilter filter = groupService.getCurrUserGroupFilter("operator", '1');
		// With no group filter, the list is limited only by status and permissions.
		if (filter != null) {
			qFilter.and(filter);
		}
	}
	 
}
