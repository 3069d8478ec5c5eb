/*
 * Runs the form for adding invited suppliers to an inquiry. The "newentry" operation sets a
 * page-cache flag, and afterAddRow uses that flag to open the supplier lookup of the new row once.
 * The supplier lookup excludes business partners passed in by the caller and those already in
 * entrysupplier. "confirm" is cancelled if either SouPermUtil check fails; after it succeeds, the
 * rows are merged into the source inquiry, which is then saved.
 */
package kd.scm.sou.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * 补充邀请供应商编辑界面
 *
 */
public class SouReplenishSupplierEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A form without the suppliernumber control registers nothing.
		BasedataEdit suppliernumber = this.getControl("suppliernumber");
		if (suppliernumber != null) {
			suppliernumber.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();

		if ("suppliernumber".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			GroupStandardUtil.getSupplierGroupStandard(showParameter);
			// Both id lists must be passed in by the opening form; if either is missing, no
			// exclusion filter is added.
			JSONArray supplier = (JSONArray) getView().getFormShowParameter().getCustomParam("supplierIds");
			JSONArray bizpartner = (JSONArray) getView().getFormShowParameter().getCustomParam("bizpartnerIds");
			if(supplier != null && bizpartner != null){
				Set<Long> bizpartnerIds = new HashSet<>(bizpartner.toJavaList(Long.class));
				// Adding 0 also excludes suppliers whose business partner id is 0.
				bizpartnerIds.add(0L);
				DynamicObjectCollection entrysupplier = this.getModel().getDataEntity(true).
						getDynamicObjectCollection("entrysupplier");
				entrysupplier.stream().forEach(info ->{
					// Rows with no supplier chosen yet are skipped.
					if(info.getLong("suppliernumber_id") != 0){
						bizpartnerIds.add(info.getLong("suppliernumber.bizpartner.id"));
					}
				});
				if(!bizpartnerIds.isEmpty()){
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner.id", QCP.not_in, bizpartnerIds));
				}
			}

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operate = formOperate.getOperateKey();

		if ("newentry".equals(operate)) {
			// Consumed by openF7Form, so only a row added by this operation opens its lookup
			// automatically.
			this.getView().getPageCache().put("suppliernumber", "1");
		} else if ("confirm".equals(operate)){
			// Both checks use the current entity; the first failure cancels the confirm and skips
			// the rest.
			if (!SouPermUtil.validateRule(getView(), this.getModel().getDataEntity(true),
					null, new HashMap<>())) {
				args.setCancel(true);
				return;
			}

			if(!SouPermUtil.validateBizpartner(this.getModel().getDataEntity(true), this.getView())){
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if ("entrysupplier".equals(name)) {
			openF7Form(rowDataEntities, "suppliernumber");
		}
	}

	private void openF7Form(RowDataEntity[] rowDataEntities, String supplier) {
		// Only the first added row is used.
		if (rowDataEntities.length > 0) {
			RowDataEntity entitie = rowDataEntities[0];

			String firstF7 = this.getView().getPageCache().get(supplier);
			if (StringUtils.isNotEmpty(firstF7)) {
				BasedataEdit entrySupplier = (BasedataEdit) this.getView().getFlexControl(supplier, entitie.getRowIndex());
				entrySupplier.click();
				// The flag is removed after the click, so later added rows do not open the lookup.
				this.getView().getPageCache().remove(supplier);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operate = formOperate.getOperateKey();
		if("confirm".equals(operate)){
			// If no inquiry is found, nothing is merged or saved.
			DynamicObject souInquiryBill = SouPermUtil.getSouInquiryBill(this.getView());
			if (souInquiryBill != null) {
				String turns = souInquiryBill.getString("turns");
				DynamicObjectCollection entry = this.getModel().getDataEntity(true).
						getDynamicObjectCollection("entrysupplier");
				// Merges the confirmed supplier rows into the inquiry for its current turns,
				// passing 20 unchanged, before the inquiry is saved.
				SouCommonUtil.dealQuoteSupplier(souInquiryBill, entry, turns, 20);
				SaveServiceHelper.save(new DynamicObject[]{souInquiryBill});
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		IDataModel model = getModel();
		Map<String, Object> param = parameter.getCustomParams();
		// Org is taken from the opening form's custom parameters and is null when none was passed.
		model.setValue("org", param.get("org"));
	}
}
