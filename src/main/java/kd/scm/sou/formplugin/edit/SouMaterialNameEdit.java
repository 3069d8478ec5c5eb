/*
 * Before the bill's data is bound to the view, fills empty material-name text cells in up to three
 * entry collections with the linked material's name in the current locale. Each pass first checks
 * that the entry collection and both of its fields exist on this entity type. For the material
 * entry of inquiry and bid bills, it also locks business type and bill type once any row carries a
 * source-entry id.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 单据分录物料名称文本处理插件
 */
public class SouMaterialNameEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

		String entityId = this.getView().getEntityId();
		// flag is true only for inquiry and bid bills, and only the materialentry pass receives
		// it, so the other two entry collections never trigger the lock on business type and bill
		// type.
		boolean flag = "sou_inquiry".equals(entityId) || "sou_bidbill".equals(entityId);
		if (properties.containsKey("materialentry")) {
			DynamicObjectCollection rows = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("materialentry");
			DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
			if (entrysPro.containsKey("materialnametext") && entrysPro.containsKey("material")) {
				dealMaterialName(rows, "materialnametext", "material", flag);
			}
		}

		if (properties.containsKey("entryentity")) {
			DynamicObjectCollection rows = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
			if (entrysPro.containsKey("materialnametext") && entrysPro.containsKey("material")) {
				dealMaterialName(rows, "materialnametext", "material", false);
			}
			
		}

		if (properties.containsKey("entryentity2")) {
			DynamicObjectCollection rows = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity2");
			DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
			// This collection uses the quote-material pair of fields instead of the plain material
			// fields.
			if (entrysPro.containsKey("quotematerialnametext") && entrysPro.containsKey("quotematerial")) {
				dealMaterialName(rows, "quotematerialnametext", "quotematerial", false);
			}
		}

	}

	protected void dealMaterialName(DynamicObjectCollection entrys, String materialNameText, String materialKey,boolean flag) {
		// 分录来源于上游单据时，业务类型和单据类型不可修改
		boolean tag=true;

		for (DynamicObject entry : entrys) {
			String localeValue = entry.getString(materialNameText);
			// Text that is already present is kept; only a blank cell whose row has a material set
			// is filled.
			if (StringUtils.isBlank(localeValue) && !Objects.isNull(entry.getDynamicObject(materialKey))) {

				DynamicObject material = entry.getDynamicObject(materialKey);
				entry.set(materialNameText, material.getLocaleString("name").getLocaleValue());

			}
			if(flag){
				String srcentryid=entry.getString("srcentryid");
				if(StringUtils.isNotBlank(srcentryid)&&tag){
					this.getView().setEnable(false, new String[]{"businesstype"});
					this.getView().setEnable(false, new String[]{"billtype"});
					tag=false;
				}

			}

		}
	}
}
