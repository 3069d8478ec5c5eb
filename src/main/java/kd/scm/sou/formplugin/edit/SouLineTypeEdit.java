/*
 * Extends a sourcing bill editor with business-type and line-type handling for its materialentry
 * rows. Picking a bill type selects a default business type, and F7 pickers are narrowed by bill
 * type, business type and line type. Changing the business type asks for confirmation: OK clears
 * the material rows and adds one fresh row, while Cancel restores the old type. New rows get the
 * business type's default line type, looked up once per batch and kept in the page cache only
 * until that batch is done. A stopChange page-cache flag lets the code set line types after a
 * multi-select without the usual change handling. After import, material name text is filled from
 * the chosen material.
 */
package kd.scm.sou.formplugin.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;
import kd.scm.sou.common.SouCommonUtil;

/**
 * 寻源增加常用行类型
 */
public class SouLineTypeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,AfterF7SelectListener {
	/**
	 * Holds the business type id from before a change, with "0" for none, from propertyChanged
	 * until the confirm callback reads and removes it.
	 */
	private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
	/**
	 * Caches one default line type id so a batch of new rows queries it once; every batch handler
	 * removes it afterwards so the next batch looks it up again.
	 */
	private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit material = this.getControl("material");
		BasedataEdit businesstype = this.getControl("businesstype");
		BasedataEdit linetype = this.getControl("linetype");
		// Each control is checked because this plugin may run on forms that lack some of these
		// fields.
		if (material != null) {
			material.addBeforeF7SelectListener(this::beforeF7Select);
			material.addAfterF7SelectListener(this::afterF7Select);
		}
		if (businesstype != null) {
			businesstype.addBeforeF7SelectListener(this::beforeF7Select);
		}
		if (linetype != null) {
			linetype.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		DynamicObject bizType  = (DynamicObject) this.getModel().getValue("businesstype");
		switch (name) {
			case "businesstype":
				if(billType != null) {
					List<Long> bizTypes = BizTypeHelper.getAllBizTypes(this.getView().getEntityId(), (Long)billType.getPkValue());
					// When the bill type has allowed business types, they are added to the
					// picker's existing filters.
					if(bizTypes != null && !bizTypes.isEmpty()) {
						QFilter qFilter = new QFilter("id", "in", bizTypes);
						showParameter.getListFilterParameter().getQFilters().add(qFilter);
					}else {
						// When it has none, the existing filters are replaced by this single id =
						// 0 filter instead of being added to.
						QFilter qFilter = new QFilter("id", "=", 0);
						List<QFilter> qfList = Collections.singletonList(qFilter);
						showParameter.getListFilterParameter().setQFilters(qfList);
					}
				}
				break;
			case "material":
				DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", e.getRow());
				// The material picker is filtered only when bill type, business type and this
				// row's line type are all set; otherwise it is left as is.
				if(lineType != null && billType != null && bizType != null) {
					List<QFilter> qf = BizTypeHelper.getQFilterByLineType((Long)billType.getPkValue(), (Long)bizType.getPkValue(), (Long)lineType.getPkValue(), false);
					if(qf != null && !qf.isEmpty()) {
						// Only the first returned filter is used, and its value is the id matched
						// against fbasedataid in t_bd_mtsserviceattribute.
						QFilter qFilter = qf.get(0);
						QFilter serviceAttrFilter = null;
						// Two forms of the same restriction: under isXKGalaxy, a subquery through
						// t_bd_materialcommon; otherwise, an inner join with the value passed as a
						// bind parameter.
						if(SouCommonUtil.isXKGalaxy()){
							serviceAttrFilter = QFilter.sqlExpress("id", "in", " ( select fmasterid from t_bd_materialcommon where fid in (select fid from t_bd_mtsserviceattribute where fbasedataid = " + qFilter.getValue() + " )) ");
						}else{
							serviceAttrFilter = QFilter.joinSQL("bd_material", "inner join t_bd_mtsserviceattribute m1 on m1.fid = bd_material.fid and m1.fbasedataid = ?",
									new Object[]{qFilter.getValue()});
						}
	            		
	            		showParameter.getListFilterParameter().getQFilters().add(serviceAttrFilter);
					}
				}
				break;
			case "linetype" :
				DynamicObject biztype = (DynamicObject) this.getModel().getValue("businesstype");
				// Line types depend on the business type, so the picker is cancelled with a tip
				// until one is chosen.
				if(null == bizType) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。", "SouLineTypeEdit_1", "scm-sou-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				List<QFilter> qFilters = BizTypeHelper.getAllLineTypes(biztype != null ? (long)biztype.getPkValue(): 0L);
				showParameter.getListFilterParameter().getQFilters().addAll(qFilters);

				break;
			default:
				break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		DynamicObject oldValue = null;
		
		// While afterF7Select copies line types across rows, this flag makes every branch below do
		// nothing.
		String stopChange = getPageCache().get("stopChange");
		if("true".equals(stopChange))
			return;
		
		for (ChangeData changeData : changeSet) {
			switch (name) {
			case "businesstype":
				oldValue = (DynamicObject) changeData.getOldValue();
				//操作前后的值不相等
				if(!Objects.equals(changeData.getNewValue(), oldValue)) {
					// The model already holds the new value here, so the old id is saved for a
					// Cancel to restore, with 0 standing for no previous type.
					getPageCache().put(CACHE_KEY_BIZTYPEID, String.valueOf(oldValue == null ? Long.valueOf(0L) : oldValue.getPkValue()));
					getView().showConfirm(
							ResManager.loadKDString("“业务类型”切换，将清除当前单据物料明细信息，是否确认切换？",
									"SouLineTypeEdit_0", "scm-sou-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(name, this));
				}
				
				break;
			case "linetype":
				oldValue = (DynamicObject) changeData.getOldValue();
				if(!Objects.equals(changeData.getNewValue(), oldValue)) {
					// A new line type can make the row's material invalid under the material
					// filter, so the material on that row is cleared.
					this.getModel().setValue("material", null, changeData.getRowIndex());
				}
				break;
			case "material":
				DynamicObject material = (DynamicObject)changeData.getNewValue();
				if(material != null) {
					// The material's name is copied into materialnametext, and clearing the
					// material clears the text too.
					this.getModel().setValue("materialnametext", material.getString("name"), changeData.getRowIndex());
				}else {
					this.getModel().setValue("materialnametext", null, changeData.getRowIndex());
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		//切换业务类型
		if("businesstype".equals(event.getCallBackId())) {
			// Yes leaves one empty material row with the new business type's default line type,
			// then recalculates the entry's quantity sum.
			if(event.getResult() == MessageBoxResult.Yes) {
				//切换后清空物料明细并新增一行
				this.getModel().deleteEntryData("materialentry");
				if("materialentry".equals(this.getView().getEntityId())) {
					this.getModel().deleteEntryData("materialentry");
				}
				this.getModel().createNewEntryRow("materialentry");
				IDataModel model = this.getModel();
				DynamicObject bizType = (DynamicObject) model.getValue("businesstype");
				initNewDataEntry(0, getDefLineTypeFromPageCache(bizType));
				
				ICal cal = new CalImpl();
				cal.calSumQty(this.getModel(), "materialentry");
				
			} else if(event.getResult() == MessageBoxResult.Cancel) {
				String biztypeId = getPageCache().get(CACHE_KEY_BIZTYPEID);
				if(StringUtils.isNotEmpty(biztypeId)) {
					// The old value is written between beginInit and endInit, and the field view
					// is then refreshed explicitly.
					this.getModel().beginInit();
					if("0".equals(biztypeId)) {
						// A cached "0" means there was no previous business type, so the field is
						// cleared rather than set to id 0.
						this.getModel().setValue("businesstype", null);
					} else {
						this.getModel().setValue("businesstype", Long.parseLong(biztypeId));
					}
					
					this.getModel().endInit();
					this.getView().updateView("businesstype");
				}
			}
			// The saved id is dropped whatever the answer was.
			getPageCache().remove(CACHE_KEY_BIZTYPEID);
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if("materialentry".equals(entryName)) {
			// One event can add several rows; all of them get the same default, with only the
			// first lookup reaching BizTypeHelper.
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			IDataModel model = this.getModel();
			DynamicObject bizType = (DynamicObject) model.getValue("businesstype");
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				initNewDataEntry(rowIndex, getDefLineTypeFromPageCache(bizType));
			}
			getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
		}
			
	}
	
	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		Control source = (Control) e.getSource();
		String key = source.getKey();
		if ("material".equals(key)) {
			int currentRowIndex = e.getCurrentRowIndex();
			ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
			//获取当前行的行类型
			DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", currentRowIndex);
			// When the current row has no line type, null is copied to the following rows.
			Long lineTypeID = lineType == null ? null : (Long)lineType.getPkValue();
			//从选择的第二条开始自动填充行类型
			if(listSelectedRowCollection.size() > 1) {
				for(int i = 1; i<listSelectedRowCollection.size(); i++) {
					//为了避免赋值行类型时物料引发联动 增加开关控制
					getPageCache().put("stopChange", "true");
					this.getModel().setValue("linetype", lineTypeID, i + currentRowIndex);
					getPageCache().put("stopChange", "false");
				}
			}
		} 
	}
	
	@Override
	public void afterCreateNewData(EventObject event) {
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		// The default business type is set from the bill type before the rows read it to pick
		// their default line type.
		changeBillType(billType);
		int entryRowCount = getModel().getEntryRowCount("materialentry");
		IDataModel model = this.getModel();
		DynamicObject bizType = (DynamicObject) model.getValue("businesstype");
		for(int i = 0; i<entryRowCount; i++) {
			//给每一行都填充默认行类型
			initNewDataEntry(i, getDefLineTypeFromPageCache(bizType));
		}
		getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
	}
	
	private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
		// With no business type, or one with id 0, no default line type applies.
		if(biztype == null || Objects.equals(0L, biztype.getPkValue()))
			return null;
		String lineTypeIDCache = getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(lineTypeIDCache)) {
			return Long.valueOf(lineTypeIDCache);
		}
		Long lineTypeID = BizTypeHelper.getDefaultLineType((Long)biztype.getPkValue());
		// A null or 0 default is not cached, so each later call in the same batch queries again
		// and also gets null.
		if(lineTypeID != null && !Objects.equals(0L, lineTypeID)) {
			getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
			return lineTypeID;
		}
		return null;
	}
	
	/**
	 * The value passed in is written to the row's linetype field.
	 */
	private void initNewDataEntry(int rowIndex, Long bizType) {
		this.getModel().setValue("linetype", bizType, rowIndex);
	}
	
	private void changeBillType(DynamicObject billType) {
		if (billType == null) {
			this.getModel().setValue("billtype", null);
		} else {
			BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
			// With no entity type the business type is left untouched.
			if (entityType == null) 
				return;
			String formid = this.getView().getEntityId();
			Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long)billType.getPkValue());
			this.getModel().setValue("businesstype", biztype);
		}
	}
	
	public void afterImportData(ImportDataEventArgs e) {
		DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		// The fill runs only when the header has materialentry and its rows have both material and
		// materialnametext.
		if (properties.containsKey("materialentry")) {
			DynamicObjectCollection billentrys = (DynamicObjectCollection) getModel().getValue("materialentry");
			DataEntityPropertyCollection entryProperties = billentrys.getDynamicObjectType().getProperties();
			if (entryProperties.containsKey("materialnametext") && entryProperties.containsKey("material")) {
				for (DynamicObject billentry : billentrys) {
					DynamicObject material = billentry.getDynamicObject("material");
					if (material == null) {
						continue;
					}
					// For disposable materials an imported name is kept unless it is blank; for
					// all others it is always replaced by the material's name in the current
					// locale.
					if (material.getBoolean("isdisposable")) {
						if (kd.bos.dataentity.utils.StringUtils.isBlank(billentry.getString("materialnametext"))) {
							billentry.set("materialnametext", material.getLocaleString("name").getLocaleValue());
						}
					} else {
						billentry.set("materialnametext", material.getLocaleString("name").getLocaleValue());
					}
				}
			}
		}
	}
}
