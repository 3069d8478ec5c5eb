/*
 * Collects the query conditions for the price comparison assistant and returns them to the parent
 * form. Opening the dialog defaults fromdate to three months back, and the purchase-org picker
 * offers only orgs the user may use for both quotes and inquiries. A fromdate later than enddate
 * is rejected by restoring the previous value. The "query" operation copies the filled-in fields
 * into a map, hands it to the parent and closes the dialog.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 比价助手查询条件界面，查询时将条件返回父页面。
 */
public class SouCompareAssistantQueryPlugin extends AbstractFormPlugin {
	
	private static final String BAR_QUERY = "bar_query";
	
	private static final String OP_QUERY = "query";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// The start date defaults to three months before the current date.
		model.setValue("fromdate", DateUtil.getPreviousSomeMonth(new Date(), 3));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar item clicks are routed to this plugin, which lets the query button reach
		// beforeDoOperation.
		this.addItemClickListeners("toolbarap");
		BasedataEdit org = this.getControl("purorg");
		org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// 取报价单和询价单的可用组织的交集。
				String quoteId = "sou_quote";
				String inquiryId = "sou_inquiry";
				List<Long> quotePermissionOrgs = OrgUtil.getAllPurPermssionOrgs(quoteId);
				List<Long> inquiryPermissionOrgs = OrgUtil.getAllPurPermssionOrgs(inquiryId);
				// Keeps only orgs present in both lists; for example [1,2,3] and [2,3,4] leave
				// [2,3].
				quotePermissionOrgs.retainAll(inquiryPermissionOrgs);
				// The filter is added each time just before the picker opens, so it reflects the
				// user's current permissions.
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", quotePermissionOrgs));
			}
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		Map<String, Object> returnData = new HashMap<>();
		IFormView view = this.getView();
		// Only the "query" operation returns data; other operations pass through unchanged.
		if (OP_QUERY.equals(operateKey)) {
			DataEntityPropertyCollection propertiesentity = this.getModel().getDataEntity().getDataEntityType()
					.getProperties();
			for (
					IDataEntityProperty iDataEntityProperty : propertiesentity) {
				String nameKey = iDataEntityProperty.getName();
				Object object = this.getModel().getValue(nameKey);
				// Empty fields are skipped, so the parent receives only the conditions the user
				// actually set.
				if(null==object) {
					continue;
				}
				switch (nameKey) {
				case "fromdate":
					// Dates are sent as strings produced by DateUtil.date2str with a null pattern.
					returnData.put(nameKey, DateUtil.date2str((Date) object, null));
					break;
				case "enddate":
					returnData.put(nameKey, DateUtil.date2str((Date) object, null));
					break;
				case "purorg":
					returnData.put(nameKey, object);
					// The org is sent both as the whole object under "purorg" and as its id under
					// "org".
					Object orgId = ((DynamicObject)object).get("id");
					returnData.put("org", orgId);
					break;
				case "inquiryno":
				case "quotenum":
				case "monthnum":
				case "inquirytitle":
				case "maxcount":
					returnData.put(nameKey, object);
					break;
				// Any other property on the form is not returned.
				default:
					break;
				}
			}

			view.returnDataToParent(returnData);
			view.close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		IDataModel model = this.getModel();
		if ("fromdate".equals(fieldKey)) {
			// The previous value is kept so an invalid change can be reverted.
			Date oldDate = (Date) e.getChangeSet()[0].getOldValue();
			Date from = (Date) model.getValue(fieldKey);
			Date end = (Date) model.getValue("enddate");

			// Checked only when both dates are set, and equal dates are allowed; the revert
			// triggers this handler again with the old value.
			if (from != null && end != null && from.after(end)) {
				model.setValue("fromdate", oldDate);
				this.getView().showMessage(ResManager.loadKDString("起始日期不能晚于结束日期。", "SouCompareAssistantQueryPlugin_0",
						"scm-sou-formplugin", new Object[0]));
			}
		}
	}

}
