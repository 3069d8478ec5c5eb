/*
 * Keeps the ladder (tiered) price rows under each inquiry material row consistent while the user
 * edits. propertyChanged routes field changes. Edits to price, tax-inclusive price or tax rate
 * recompute ladder prices through SubjectMatterCalculateHelper. An upper-quantity edit becomes the
 * next row's lower bound. Turning ladder pricing off, changing tax type or changing material
 * clears ladder rows, and a unit change is copied onto them. The batch ladder operation opens a
 * modal page for selected rows that share one unit, and closedCallBack rebuilds those rows' ladder
 * rows from the returned JSON. Most handlers then refresh the material grid and reselect a
 * material row, keeping the one-to-many link between that row and its ladder page.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.soucore.entity.LadderPriceInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.formplugin.QuoteLadderPriceEditPlugin;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.scm.soucore.helper.SubjectMatterCalculateHelper;

/**
 * 询价单阶梯价格录入页面
 *
 */
public class SouInquiryLadderPriceEditPlugin extends QuoteLadderPriceEditPlugin {

	/**
	 * 跟据价格、含税价、税率变化来变更分录值
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		IDataEntityProperty property = args.getProperty();
		ChangeData[] changeSet = args.getChangeSet();
		// Price-related fields go to recalculation here; the separate if-chain below handles the
		// remaining fields, whose names never overlap with these cases.
		switch (property.getName()) {
		case "ladderprice":
		case "laddertaxprice":
		case "taxrate":
			setLadderRowInfoByChange(property, changeSet);
			break;
		default:
		}

		if ("ladderqtyto".equals(property.getName())) {
			setQtyFromByChange(args.getChangeSet());
		} else if ("openladder".equals(property.getName())) {
			// Any new value other than "1" switches ladder pricing off, so the ladder rows of
			// every material row are cleared (-1 means all rows).
			if (!"1".equals(args.getChangeSet()[0].getNewValue())) {
				clearLadderPriceInfo(-1);
			}
			getView().updateView("laddersubentry");
			// 处理一（分录界面）对多（阶梯价格界面）
			int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
			getView().updateView("materialentry");
			reselectEntry(rowIndex, "materialentry");
		} else if ("material".equals(property.getName())) {
			// When several rows change, rowIndex ends as the last changed row, and that row is the
			// one reselected.
			int rowIndex = args.getChangeSet()[0].getRowIndex();
			for (ChangeData changeData : args.getChangeSet()) {
				rowIndex = changeData.getRowIndex();
				clearLadderPriceInfo(rowIndex);
			}
			getView().updateView("materialentry");
			// 处理一（分录界面）对多（阶梯价格界面）
			reselectEntry(rowIndex, "materialentry");
		} else if ("unit".equals(property.getName())) {
			int rowIndex = args.getChangeSet()[0].getRowIndex();
			for (ChangeData changeData : args.getChangeSet()) {
				rowIndex = changeData.getRowIndex();
				setLadderUnit(rowIndex);
			}
			getView().updateView("materialentry");
			// 处理一（分录界面）对多（阶梯价格界面）
			reselectEntry(rowIndex, "materialentry");
		} else if ("taxtype".equals(property.getName())) {
			// A tax type change makes every stored ladder price stale, so all ladder rows of all
			// material rows are dropped.
			clearLadderPriceInfo(-1);
			updateEntryValueAndReselect("materialentry");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	/**
	 * Reads the selection before the refresh and then reselects the first selected row; it does
	 * nothing if the control is absent and skips reselection if nothing is selected.
	 */
	private void updateEntryValueAndReselect(String materialentry) {
		EntryGrid entryGrid = this.getView().getControl(materialentry);
		if (entryGrid != null) {
			int[] selectRows = entryGrid.getSelectRows();
			getView().updateView(materialentry);
			if (selectRows.length > 0) {
				reselectEntry(selectRows[0], materialentry);
			}
		}
	}

	/**
	 * 根据变化来设置行上阶梯价格数据具体信息
	 * 
	 * @param property
	 * @param changeSet
	 */
	private void setLadderRowInfoByChange(IDataEntityProperty property, ChangeData[] changeSet) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String taxtype;
		for (ChangeData changeData : changeSet) {
			// 如果修改的是价格或含税价
			if ("ladderprice".equalsIgnoreCase(property.getName())
					|| "laddertaxprice".equals(property.getName())) {
				taxtype = String.valueOf(getModel().getValue("taxtype"));
				// The validator checks the ladderprice column when taxtype is "2" and the
				// laddertaxprice column otherwise.
				String priceType = "2".equals(taxtype) ? "ladderprice" : "laddertaxprice"; 
				DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
				// The material row is the grid's current row, while changeData's row index
				// addresses the edited ladder row beneath it.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
				//分录物料
				DynamicObject materialRow = materialentry.get(rowIndex);
				DynamicObjectCollection laddersubentrys = materialRow.getDynamicObjectCollection("laddersubentry");
				String openladder = dataEntity.getString("openladder");
				// 修改的值所在行
				int currentRowIndex = changeData.getRowIndex();
				// 校验阶梯行价格
				String confirmMesseage = LadderPriceHelper.validateLadderPricingUpdate(priceType, changeData, laddersubentrys, this.getView());
				// A confirmation is shown only when the validator returns a message and ladder
				// pricing is on; the page cache keeps a flag and the edited ladder row index for
				// the "LadderPricingUpdate" callback, which confirmCallBack forwards to the
				// superclass.
				if (StringUtils.isNotEmpty(confirmMesseage) && "1".equals(openladder)) {
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
							"LadderPricingUpdate", this);
					getView().showConfirm(confirmMesseage, MessageBoxOptions.OKCancel,
							confirmCallBackListener);
					getView().getPageCache().put("isDealed", "true");
					getView().getPageCache().put("deleteRow", String.valueOf(currentRowIndex));
				}
				
				if(rowIndex >= 0 && materialentry.size() > rowIndex){
					DynamicObject ladderRows = materialentry.get(rowIndex);
					// A cleared value counts as zero; the same number is passed as both price and
					// tax price, and calculatePrice works from taxtype, the material row's tax
					// rate and the currency's price precision.
					BigDecimal price = changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue();
					SubjectMatterPriceInfo priceInfo = 
							SubjectMatterPriceInfo.builder()
												  .price(price)
												  .taxPrice(price)
												  .taxType(taxtype)
												  .taxRate(ladderRows.getBigDecimal("taxrate"))
												  .priceScale(dataEntity.getInt("curr.priceprecision"))
												  .build();
					// 计算单价
					SubjectMatterCalculateHelper.calculatePrice(priceInfo);
					setLadderRowPriceInfo(priceInfo, changeData.getRowIndex());
				}
			} else if ("taxrate".equalsIgnoreCase(property.getName())) {
				// 如果改变的是税率，则重新计算含税或不含税的价格
				DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
				// For a tax rate change the row index is the material row, and each of its ladder
				// rows is recomputed from its stored prices and that row's rate, written back at
				// ladder index i.
				if(changeData.getRowIndex() < materialentry.size() && changeData.getRowIndex() >= 0){
					DynamicObject materialRow = materialentry.get(changeData.getRowIndex());
					DynamicObjectCollection laddersubentry = materialRow.getDynamicObjectCollection("laddersubentry");
					// 重新设置明细分录信息
					taxtype = String.valueOf(getModel().getValue("taxtype"));
					for (int i = 0; i < laddersubentry.size(); i++) {
						DynamicObject ladderRow = laddersubentry.get(i);
						if (ladderRow != null) {
							BigDecimal ladderprice = ladderRow.getBigDecimal("ladderprice");
							BigDecimal laddertaxprice = ladderRow.getBigDecimal("laddertaxprice");
							// 重新设置明细分录信息
							SubjectMatterPriceInfo priceInfo = SubjectMatterPriceInfo.builder().price(ladderprice)
																							   .taxPrice(laddertaxprice)
																							   .taxType(taxtype)
																							   .taxRate(materialRow.getBigDecimal("taxrate"))
																							   .priceScale(dataEntity.getInt("curr.priceprecision"))
																							   .build();
							SubjectMatterCalculateHelper.calculatePrice(priceInfo);
							setLadderRowPriceInfo(priceInfo, i);
						}
					}
				}
			}
		}
	}
	
    /**
     * 清除阶梯价格相关明细信息
     */
    private void clearLadderPriceInfo(int rowIndex) {
        DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        // -1 clears every material row; an index at or beyond the collection size is ignored.
        if (rowIndex == -1) {
            for (DynamicObject row : materialentry) {
                DynamicObjectCollection laddersubentry = row.getDynamicObjectCollection("laddersubentry");
                laddersubentry.clear();
            }
        } else if (rowIndex < materialentry.size()) {
			DynamicObject row = materialentry.get(rowIndex);
			if(row != null){
                DynamicObjectCollection laddersubentry = row.getDynamicObjectCollection("laddersubentry");
                laddersubentry.clear();
			}
        }
    }
	/**
	 * 询价单扩展点分录钩子 所有操作执行后调用
	 */
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		// Batch ladder pricing needs at least one selected row, and all selected rows must share
		// one unit; unitId 0 means no unit taken yet, so selected units 101, 101, 102 stop at the
		// third row with a tip and the page never opens.
		if ("batchladder".equals(args.getOperateKey())) {
			EntryGrid entryGrid = this.getControl("materialentry");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择分录数据。", "SouBillMaterialReplaceEditPlugin_2",
								"scm-sou-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection materialentry = (this.getModel().getDataEntity(true)).getDynamicObjectCollection("materialentry");
			long unitId = 0;
			for (int selectRow : selectRows) {
				DynamicObject row = materialentry.get(selectRow);
				long unit = row.getLong("unit_id");
				if (unitId == 0) unitId = unit;
				if (unitId != unit) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择同一计量单位的分录数据。", "SouInquiryLadderPriceEditPlugin_1",
									"scm-sou-formplugin", new Object[0]));
					return;
				}
			}
			// The unit, tax type and currency go to the modal page, and the "batchmantianladder"
			// action id ties its closing to closedCallBack.
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("unitId",String.valueOf(unitId));
			customParams.put("taxtype",this.getModel().getValue("taxtype"));
			customParams.put("curr",this.getModel().getValue("curr_id"));
			OpenFormUtil.openDynamicPage(this.getView(), "sou_inquiryladder_price",
					ShowType.Modal, customParams,
					new CloseCallBack(this, "batchmantianladder"));
		}

	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e){
		// After a ladder row is deleted, only the current material row is refreshed, then
		// reselected.
		if("laddersubentry".equals(e.getEntryProp().getName())){
			int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
			getView().updateView("materialentry", rowIndex);
			// 处理一（分录界面）对多（阶梯价格界面）
			reselectEntry(rowIndex, "materialentry");
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs evt) {
		if ("laddersubentry".equals(evt.getEntryProp().getName())) {
			// The new ladder row is taken to be the last one, so its index is the row count minus
			// one; the inherited default sets its quantity bounds and its unit is copied from the
			// current material row.
			int index = getModel().getEntryRowCount("laddersubentry") - 1;
			int rowIndex = getModel().getEntryCurrentRowIndex("materialentry");
			Object value = getModel().getValue("unit", rowIndex);
			setQtyFromDefaultValue(index, "ladderqtyfrom", "ladderqtyto");
			if (index >= 0) {
				getModel().setValue("ladderunit", value, index);
			}
			getView().updateView("materialentry", rowIndex);
			// 处理一（分录界面）对多（阶梯价格界面）
			reselectEntry(rowIndex, "materialentry");
			reselectEntry(index, "laddersubentry");
		}
	}
	/**
	 * 批量阶梯价格页面关闭后，将返回的阶梯价格写入所选分录
	 */
	@SuppressWarnings("unchecked")
	public void closedCallBack(final ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Blank return data leaves every row unchanged. The selection is read when the page
		// closes, not when it opened.
		if ("batchmantianladder".equals(actionId)) {
			String returnData = (String) getView().getReturnData();
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
				List<LadderPriceInfo> ladderPriceInfos = SerializationUtils
						.fromJsonStringToList(returnData, LadderPriceInfo.class);
				EntryGrid entryGrid = this.getControl("materialentry");
				int[] selectRows = entryGrid.getSelectRows();
				DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
				for (int rowIndex : selectRows) {
					DynamicObject material = materialentry.get(rowIndex);
					if(material != null){
						BigDecimal taxrate = material.getBigDecimal("taxrate");
						String taxtype = this.getModel().getDataEntity(true).getString("taxtype");
						int priceprecision = this.getModel().getDataEntity(true).getInt("curr.priceprecision");
						int i = 0;
						DynamicObjectCollection subRows = material.getDynamicObjectCollection("laddersubentry");
						// Existing ladder rows are replaced wholesale; seq restarts at 0, and each
						// returned tier is recalculated with this row's tax rate and the shared
						// tax type and price precision.
						subRows.clear();
						for (LadderPriceInfo ladderPriceInfo : ladderPriceInfos) {
							DynamicObject ladderRow = subRows.addNew();
							ladderRow.set("seq", i++);
							ladderRow.set("ladderqtyfrom", ladderPriceInfo.getQtyFrom());
							ladderRow.set("ladderqtyto", ladderPriceInfo.getQtyTo());
							SubjectMatterPriceInfo matterPriceInfo = SubjectMatterPriceInfo.builder()
							.price(ladderPriceInfo.getPrice())
							.priceScale(priceprecision)
							.taxPrice(ladderPriceInfo.getTaxPrice())
							.taxRate(taxrate)
							.taxType(taxtype).build();
							SubjectMatterCalculateHelper.calculatePrice(matterPriceInfo);
							ladderRow.set("ladderprice", matterPriceInfo.getPrice());
							ladderRow.set("ladderunit", material.get("unit"));
							ladderRow.set("laddertaxprice", matterPriceInfo.getTaxPrice());
							ladderRow.set("ladderremark", ladderPriceInfo.getRemark());
						}
						this.getView().updateView("materialentry", rowIndex);
					}
				}
			}
		}
	}


	/**
	 * 询价单
	 * 分录行单位变化时触发的事情
	 */
	protected void setLadderUnit(int rowIndex) {
		// Copies the material row's unit onto every ladder row under it; an index at or beyond the
		// collection size is ignored.
		DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
		if (rowIndex < materialentry.size()) {
			DynamicObject row = materialentry.get(rowIndex);
			if(row != null){
				DynamicObjectCollection laddersubentry = row.getDynamicObjectCollection("laddersubentry");
				for (DynamicObject ladderSubentry : laddersubentry) {
					ladderSubentry.set("ladderunit", row.get("unit"));
				}
			}
		}
	}

	/**
	 *  询价单
	 *  根据分录行数量上限的变化来动态设置分录行数量下限的值
	 */
	public void setQtyFromByChange(ChangeData[] qtyToByChange) {
		// For a changed upper bound on ladder row r, row r+1 takes it as its lower bound when it
		// exists; with three rows, setting row 0's upper bound to 100 gives row 1 a lower bound of
		// 100, while the last row's upper bound feeds nothing.
		int rowIndex = 0;
		for (ChangeData changeData : qtyToByChange) {
			Object newValue = changeData.getNewValue();
			rowIndex = changeData.getRowIndex();
			int rowCount = this.getModel().getEntryRowCount("laddersubentry");
			if (rowCount > rowIndex + 1) {
				this.getModel().setValue("ladderqtyfrom", newValue, rowIndex + 1);
			}
			DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
			int materialEntryRow = this.getModel().getEntryCurrentRowIndex("materialentry");
			DynamicObject material = materialentry.get(materialEntryRow);
			DynamicObjectCollection laddersubentrys = material.getDynamicObjectCollection("laddersubentry");
			// The helper receives the ladder row index, the row count read before any change and
			// the current material row's ladder rows.
			LadderPriceHelper.validateAndHandleLadderQty(rowIndex, rowCount, this.getView(),laddersubentrys);
		}
		this.getView().updateView("laddersubentry");
		// After the loop rowIndex holds the last changed ladder row, which is reselected; with no
		// changes it stays 0.
		this.reselectEntry(rowIndex, "laddersubentry");
	}

}
