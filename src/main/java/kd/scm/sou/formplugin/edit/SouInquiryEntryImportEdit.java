/*
 * Checks rows imported into the "materialentry" grid before they are added, dropping each row that
 * fails and logging why. beforeImportEntry first gathers material, line type and business unit
 * numbers from every row via collectNumbers, then runs one batch query per kind of base data. A
 * second pass over the rows calls validateMaterial, validateLineType and validateOrg against those
 * lookups. A row with any error message is logged and removed from the import list.
 * validateLineType also writes a default line type into rows that lack one, and material name text
 * is filled in when missing.
 */
package kd.scm.sou.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.entity.MaterialServiceAttributeInfo;

//询价明细引入控制在多个单元间引入
public class SouInquiryEntryImportEdit extends AbstractBillPlugIn{



    /**
     * Only the "importentry" operation writes "false" under the page cache key
     * ImportEntryTypeVisible; every other operation passes through unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(operateKey.equals("importentry")){
            getView().getPageCache().put("ImportEntryTypeVisible", "false");
        }
    }
    /**
     * The event source is read as a map from entry key to imported rows; nothing is checked when
     * there are no "materialentry" rows.
     */
    public void beforeImportEntry(BeforeImportEntryEventArgs e){
        super.beforeImportEntry(e);
        Object source = e.getSource();
        Map<String, List<ImportEntryData>> importDataMap = (Map<String, List<ImportEntryData>>) source;
        if(importDataMap == null || importDataMap.get("materialentry") == null){
            return;
        }
        Map<String, List<Object>> entryDataMap = e.getEntryDataMap();

        List<Object> importLoggers = entryDataMap.get("materialentry");
        // The first logger in the entry's list records every failure, so that list must hold at
        // least one element.
        ImportLogger importLogger = (ImportLogger) importLoggers.get(0);
        //从导入数据中获取物料编号，业务单元编号
        List<ImportEntryData> importData = importDataMap.get("materialentry");
        Set<String> materialNumberSets = new HashSet<>(16);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long org_id = dataEntity.getLong("org_id");
        DynamicObject businesstype = (DynamicObject)getModel().getValue("businesstype");
        // Stays empty when the bill has no business type, so rows without a line type then get an
        // empty line type number.
        String defaultLineType = "";
        if(businesstype != null){
            Long bizTypeId = (Long)businesstype.getPkValue();
            Long defaultLineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
            DynamicObject lineTypeDynamicObj = QueryServiceHelper.queryOne("bd_linetype", "id,number", new QFilter[]{new QFilter("id", "=",defaultLineTypeId)});
            // The default line type comes from the business type's configured ID, and its number
            // is then looked up in bd_linetype.
            defaultLineType = lineTypeDynamicObj.getString("number");
        }

        Set<String> bizOrgCodeSets = new HashSet<>(16);
        Set<String> lineTypeCodeSets = new HashSet<>(16);
        // Collecting all numbers first lets each kind of base data be queried once instead of once
        // per row; requesting and receiving units share one set.
        for(ImportEntryData importEntryData : importData){
            JSONObject data = importEntryData.getData();
            collectNumbers(data, materialNumberSets,"material");
            collectNumbers(data, lineTypeCodeSets, "linetype");
            collectNumbers(data, bizOrgCodeSets, "entryreqorg");
            collectNumbers(data, bizOrgCodeSets, "entryrcvorg");
        }

        //通过物料编号的集合查询物料信息
        Map<String, MaterialServiceAttributeInfo> materialInfoMAP = SouCommonUtil.queryMaterialInfoByNumber(materialNumberSets, org_id);
        // Added so rows that receive the default line type in validateLineType can still be found
        // in lineTypeInfoMap.
        lineTypeCodeSets.add(defaultLineType);
        Map<String,DynamicObject> lineTypeInfoMap = SouCommonUtil.queryLineTypeServiceAttribute(lineTypeCodeSets);


        QFilter qFilter = new QFilter("number", "in", bizOrgCodeSets);
        DynamicObjectCollection bizOrgInfos = QueryServiceHelper.query("bos_org","id,number,status,enable,fisinventory",new QFilter[]{qFilter});
        Map<String,DynamicObject> bizOrgMap = new HashMap<>();
        // Keyed by unit number, so validateOrg can find a row's unit without another query.
        for(DynamicObject bizOrgInfo : bizOrgInfos){
            bizOrgMap.put(bizOrgInfo.getString("number"),bizOrgInfo);
        }

        //先获取采购组织采购业务单元信息，采购组织库存业务单元库存信息
        List<Long> purChaseBizOrgs = getOrgRelation(org_id, "", "02", "fromorg");
        List<Long> purChaseInventoryOrgs = getOrgRelation(org_id, "02", "05", "toorg");
        Iterator<ImportEntryData> iterator = importData.iterator();
        while(iterator.hasNext()){
            ImportEntryData next = iterator.next();
            JSONObject data = next.getData();
            StringBuilder errorMessage = new StringBuilder();
            // rowNum is shifted by one for the messages, so rowNum 3 is reported as row 4, while
            // the logger receives the unshifted rowNum.
            int rowIndex = data.getInteger("rowNum");
            JSONObject material = data.getJSONObject("material");
            // Rows without a material are skipped entirely, so they are neither validated nor
            // removed.
            if(material == null){
                continue;
            }
            String materialCode = (String)material.get("number");
            MaterialServiceAttributeInfo materialInfo = materialInfoMAP.get(materialCode);
            if(materialInfo != null){
                // Fills the name only when the row has no value for it, so an imported name is
                // kept.
                data.computeIfAbsent("materialnametext",key -> materialInfo.getMaterialName());
            }
            String infoMaterial = validateMaterial(materialInfo,materialCode,rowIndex + 1);
            // Runs even when the material was not found, because it may also write the default
            // line type into the row.
            String infoLineType = validateLineType(data, materialInfo,lineTypeInfoMap,defaultLineType,rowIndex + 1);
            errorMessage.append(infoMaterial);
            errorMessage.append(infoLineType);
            String infoReqOrg = validateOrg(org_id, data, purChaseBizOrgs, bizOrgMap, "entryreqorg", rowIndex + 1, "", "");
            errorMessage.append(infoReqOrg);
            // Receiving units get an extra check that their fisinventory flag is set, using this
            // message as the format.
            String infoRcvOrg = validateOrg(org_id, data, purChaseInventoryOrgs, bizOrgMap, "entryrcvorg", rowIndex + 1, "fisinventory", ResManager.loadKDString("第%1$s行编码为“%2$s”的业务单元非库存组织。", "SouInquiryEntryImportEdit_7", "scm-sou-formplugin", new Object[0]));
            errorMessage.append(infoRcvOrg);
            // Messages from all checks are concatenated, so one row can report several problems;
            // any non-blank text fails the row.
            if(StringUtils.isNotBlank(errorMessage.toString())){
                importLogger.log(data.getInteger("rowNum"),errorMessage.toString());
                importLogger.fail();
                importLogger.setTotal(importLogger.getTotal() + 1);
                // Removing through the iterator takes the row out of importData, so it is not
                // imported.
                iterator.remove();
            }
        }
    }

    /**
     * 获取业务单元关系
     */
    private List<Long> getOrgRelation(long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        // Stays empty when OrgHelper returns null, has no "orgId" key, or that value is not a
        // List; validateOrg then skips the relation check.
        List<Long> purChaseBizOrgs = new ArrayList<>(1);
        Map<String, Object> fromorg = OrgHelper.getOrgRelation(orgId, fromViewType, toViewType, getDirectOrgType);
        if(fromorg != null && fromorg.containsKey("orgId")){
            Object orgIds = fromorg.get("orgId");
            if(orgIds instanceof List){
                purChaseBizOrgs.addAll((List)orgIds);
            }
        }
        return purChaseBizOrgs;
    }

    /**
     * 校验业务单元
     * @param purOrgId 采购组织
     * @param data 导入行数据
     * @param orgs 业务单元的ID
     * @param prop 属性
     * @param rowIndex 行号
     * @return 错误信息
     */
    private String validateOrg(long purOrgId, JSONObject data, List<Long> orgs,Map<String,DynamicObject> bizOrgMap,String prop,int rowIndex,String biz,String message) {
        // An absent property is not an error; only the first failing check's message is returned.
        JSONObject orgJson = data.getJSONObject(prop);
        if (orgJson != null) {
            String number = orgJson.getString("number");
            DynamicObject org = bizOrgMap.get(number);
            if (org == null) {
                return String.format(ResManager.loadKDString("第%1$s行编码为“%2$s”的业务单元不存在。", "SouInquiryEntryImportEdit_6", "scm-sou-formplugin", new Object[0]),rowIndex, number);
            }
            // Fails only when a relation list exists, the unit is not in it, and it is not the
            // purchasing org itself. Example: orgs [101, 102], purOrgId 100: unit 100 passes, 102
            // passes, 103 fails.
            if (!orgs.isEmpty() && !orgs.contains(org.getLong("id")) && purOrgId != org.getLong("id")) {
                return String.format(ResManager.loadKDString("第%1$s行编码为“%2$s”的业务单元非采购组织委托方。", "SouInquiryEntryImportEdit_9", "scm-sou-formplugin", new Object[0]),rowIndex, number);
            }
            // biz names a boolean field of the queried unit; a blank biz skips this check, as for
            // requesting units.
            if(StringUtils.isNotBlank(biz)){
                boolean isBizFun = org.getBoolean(biz);
                if(!isBizFun){
                    return String.format(message, rowIndex, number);
                }
            }
        }
        return "";
    }

    /**
     * 校验物料
     * @param materialServiceAttributeInfo 物料服务属性
     * @param number 物料编号
     * @param rowIndex 行号
     * @return 错误信息
     */
    private String validateMaterial(MaterialServiceAttributeInfo materialServiceAttributeInfo, String number, int rowIndex) {

        // A null info means the number was not returned by the lookup for this org.
        if (materialServiceAttributeInfo == null) {
            return String.format(ResManager.loadKDString("第%1$s行编码为“%2$s”的物料不存在或在当前组织不可用。", "SouInquiryEntryImportEdit_1", "scm-sou-formplugin", new Object[0]),rowIndex, number);
        } else {
            // The material passes only when enable is "1" and status is "C".
            if ("1".equals(materialServiceAttributeInfo.getEnable()) && "C".equals(materialServiceAttributeInfo.getStatus())) {
                return "";
            } else {
                return String.format(ResManager.loadKDString("第%1$s行编码为“%2$s”的物料状态不为已审核或不可用。", "SouInquiryEntryImportEdit_2", "scm-sou-formplugin", new Object[0]),rowIndex, number);
            }
        }
    }

    private String validateLineType(
                                    JSONObject data,
                                    MaterialServiceAttributeInfo materialServiceAttributeInfo,
                                    Map<String, DynamicObject> lineTypeInfoMap,
                                    String defaultLineTypeNumber, int rowIndex) {
        JSONObject linetype = data.getJSONObject("linetype");
        // A missing line type is replaced by the default and written back into the row with
        // importprop "number", so the import resolves it by number.
        if(linetype == null){
            linetype = new JSONObject();
            linetype.put("importprop","number");
            linetype.put("number",defaultLineTypeNumber);
            data.put("linetype",linetype);
        }
        String lineTypeCode = (String) linetype.get("number");
        JSONObject material = data.getJSONObject("material");
        if(lineTypeCode != null){
            DynamicObject lineTypeDy = lineTypeInfoMap.get(lineTypeCode);
            // An unknown line type number yields no message here.
            if(lineTypeDy != null) {
                Long serviceattribute = lineTypeDy.getLong("serviceattribute");
                // A missing material is left to validateMaterial; otherwise the line type's
                // service attribute must be among the material's service attributes.
                if(materialServiceAttributeInfo != null && !materialServiceAttributeInfo.getServiceAttributeInfo().contains(serviceattribute)){
                    return String.format(ResManager.loadKDString("第%1$s行编码为“%2$s”的物料的业务属性与行类型的业务属性不一致。", "SouInquiryEntryImportEdit_3", "scm-sou-formplugin", new Object[0]),rowIndex, material.getString("number"));
                }
            }
        }
        return "";
    }

    /**
     * Adds the "number" of the given property when the row and property exist; repeated numbers
     * collapse in the set.
     */
    private void collectNumbers(JSONObject data, Set<String> baseDataCodeSets, String prop) {
        if(data != null) {
            JSONObject baseData = data.getJSONObject(prop);
            if (baseData != null) {
                String number = (String) baseData.get("number");
                baseDataCodeSets.add(number);
            }
        }
    }
}
