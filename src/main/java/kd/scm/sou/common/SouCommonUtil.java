/*
 * Shared sourcing helpers for form plugins and operations: defaulting the operator and operator
 * group, reading display and operation names, looking up materials and line types, adding
 * suppliers to an inquiry round, tracing and pushing to downstream purchase orders, and marking
 * source purchase requests. The push path runs through three package-private methods.
 * verifyOrderPush checks the caller's errors and existing orders and says whether a rule must be
 * chosen, getConvertRules lists the enabled conversion rules, and pushBills runs the push with the
 * chosen or sole rule. Their results are string maps keyed "succed", "title", "message" and
 * "botp", which callers read back by those exact keys. ORDER_ENTITIES is shared: tracing reports
 * both entities, but verifying and pushing use only the first.
 */
package kd.scm.sou.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.PersonChangeUtil;
import kd.scm.sou.common.entity.MaterialServiceAttributeInfo;

/**
 * 寻源公共工具
 */
public class SouCommonUtil {

    /** 下游采购订单，第一个为下推生成的订单 */
    static final String[] ORDER_ENTITIES = {"pur_order", "pm_purorderbill"};

    /**
     * 新单默认业务员：当前用户对应的业务员（bd_operator.operator 为当前用户）
     */
    public static void setDefaultOperator(IFormView view) {
        IDataModel model = view.getModel();
        // An operator already on the model is kept, so reopening or copying a bill does not
        // overwrite a user's choice.
        if (model.getValue("operator") != null) {
            return;
        }
        // operatorgrpid is selected with the id because changeOperator reads it from this same
        // row, so it must stay in the field list.
        DynamicObject operator = QueryServiceHelper.queryOne("bd_operator", "id,operatorgrpid",
                new QFilter[]{new QFilter("operator", "=", RequestContext.get().getCurrUserId())});
        if (operator != null) {
            model.setValue("operator", operator.getLong("id"));
            changeOperator(operator, model);
        }
    }

    /**
     * 采购员变化：采购组随采购员所在业务组
     */
    public static void changePerson(Object person, IDataModel model) {
        // Anything that is not a DynamicObject reaches PersonChangeUtil as null rather than being
        // skipped.
        PersonChangeUtil.personChange(model, person instanceof DynamicObject ? (DynamicObject) person : null);
    }

    /**
     * 业务员变化：采购组随业务员所在业务组
     */
    public static void changeOperator(Object operator, IDataModel model) {
        // Values of other types leave operatorgroup unchanged.
        if (operator instanceof DynamicObject) {
            model.setValue("operatorgroup", ((DynamicObject) operator).get("operatorgrpid"));
        }
    }

    /**
     * 单据名称
     */
    public static String getBillNameByBillEntity(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
    }

    /**
     * 表单上操作的名称，取不到（未定义名称）时为 defaultName
     */
    public static String getOperateName(String formId, String operateKey, String defaultName) {
        Object operate = FormMetadataCache.getFormOperation(formId, operateKey);
        if (operate instanceof AbstractOperate) {
            String name = ((AbstractOperate) operate).getOperateName().getLocaleValue();
            // A blank name, or one equal to the operation key itself, counts as undefined and
            // falls back to defaultName.
            if (name != null && !name.trim().isEmpty() && !name.equals(operateKey)) {
                return name;
            }
        }
        return defaultName;
    }

    public static boolean isXKGalaxy() {
        return PlatFormEnvironmentHelper.isXKGalaxyPlatForm();
    }

    /**
     * 组织可用的物料信息，按物料编码
     */
    public static Map<String, MaterialServiceAttributeInfo> queryMaterialInfoByNumber(Set<String> materialNumbers,
            long orgId) {
        Map<String, MaterialServiceAttributeInfo> result = new HashMap<>();
        // The base data filter for orgId restricts the result to materials that organization may
        // use, so a number absent from the map means not found or not usable there.
        QFilter filter = new QFilter("number", "in", materialNumbers);
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "id,number,name,enable,status,serviceattribute",
                new QFilter[]{filter, BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId)});
        for (DynamicObject material : materials) {
            Set<Long> serviceAttributes = new HashSet<>();
            // Each row of the multi-select serviceattribute collection contributes its
            // fbasedataid, so the info object holds the set of referenced attribute ids.
            for (DynamicObject row : material.getDynamicObjectCollection("serviceattribute")) {
                serviceAttributes.add(row.getLong("fbasedataid"));
            }
            // If two loaded materials share a number, the one seen last replaces the earlier
            // entry.
            result.put(material.getString("number"), new MaterialServiceAttributeInfo(material.getString("name"),
                    material.getString("enable"), material.getString("status"), serviceAttributes));
        }
        return result;
    }

    /**
     * 行类型及其业务属性（serviceattribute），按行类型编码
     */
    public static Map<String, DynamicObject> queryLineTypeServiceAttribute(Set<String> lineTypeNumbers) {
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject lineType : QueryServiceHelper.query("bd_linetype", "id,number,serviceattribute",
                new QFilter[]{new QFilter("number", "in", lineTypeNumbers)})) {
            // Rows are keyed by number; a duplicate number keeps the last row returned.
            result.put(lineType.getString("number"), lineType);
        }
        return result;
    }

    /**
     * 把所选供应商（suppliernumber，可带 quoter）加入询价单供应商分录的 turns 轮次：
     * 本轮已有该供应商的行则沿用，否则新增一行（报名中、截止时间为询价单截止时间，entrycount 为该供应商的第几轮），
     * 已参与 maxTurns 轮的供应商不再加入。返回本轮的供应商行，按供应商 id。单据由调用方保存。
     */
    public static Map<String, DynamicObject> dealQuoteSupplier(DynamicObject inquiry, List<DynamicObject> supplierRows,
            String turns, int maxTurns) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        // Rows are added directly to this collection, so the changes live only in the caller's
        // object until it saves the bill.
        DynamicObjectCollection entry = inquiry.getDynamicObjectCollection("entryentity");
        for (DynamicObject supplierRow : supplierRows) {
            long supplierId = supplierRow.getLong("suppliernumber_id");
            // Rows without a supplier, and a supplier repeated in supplierRows, are skipped; the
            // first row for a supplier decides its quoter.
            if (supplierId == 0L || result.containsKey(String.valueOf(supplierId))) {
                continue;
            }
            DynamicObject turnRow = null;
            int count = 0;
            for (DynamicObject row : entry) {
                if (row.getLong("supplier_id") == supplierId) {
                    // count ends as the highest entrycount, and at least the number of rows, for
                    // this supplier. Example: rows with entrycount 1 and 2 give max(1,1)=1 then
                    // max(2,2)=2; a single row with entrycount 3 gives max(1,3)=3.
                    count = Math.max(count + 1, row.getInt("entrycount"));
                    if (turns.equals(row.getString("entryturns"))) {
                        turnRow = row;
                    }
                }
            }
            if (turnRow == null) {
                // With maxTurns 3, a supplier whose count is already 3 gets no new row and is left
                // out of the result, while a supplier already present in this round is still
                // returned even past the limit.
                if (count >= maxTurns) {
                    continue;
                }
                DynamicObject supplier = supplierRow.getDynamicObject("suppliernumber");
                turnRow = entry.addNew();
                // The supplier object on the selection row is reused when present; otherwise the
                // supplier is loaded by id.
                turnRow.set("supplier", supplier != null ? supplier
                        : BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier"));
                turnRow.set("entryturns", turns);
                turnRow.set("entrycount", count + 1);
                turnRow.set("supplierbizstatus", BizStatusEnum.ENROLMENT.getVal());
            }
            // The deadline is refreshed on existing rows too, so every row of this round follows
            // the inquiry's current end date.
            turnRow.set("deadline", inquiry.getDate("enddate"));
            // A missing quoter leaves any existing quoter on the row untouched.
            if (supplierRow.get("quoter") != null) {
                turnRow.set("quoter", supplierRow.get("quoter"));
            }
            result.put(String.valueOf(supplierId), turnRow);
        }
        return result;
    }

    /**
     * 追溯单据的下游采购订单
     */
    public static void traceDowOrder(Object[] billPks, IFormView view, String entityId) {
        Long[] ids = new Long[billPks.length];
        for (int i = 0; i < billPks.length; i++) {
            // Keys go through their string form, so any numeric key type works; a non-numeric key
            // throws NumberFormatException.
            ids[i] = Long.valueOf(String.valueOf(billPks[i]));
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityId, ids);
        Map<String, HashSet<Long>> orders = new HashMap<>();
        // Only order entities with at least one tracked target bill are passed on, so the tracker
        // form never receives empty groups.
        for (String order : ORDER_ENTITIES) {
            if (targets.get(order) != null && !targets.get(order).isEmpty()) {
                orders.put(order, targets.get(order));
            }
        }
        if (orders.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有关联的下游订单。", "SouCommonUtil_0", "scm-sou-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sou_lookuptracker");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The tracker form receives the map of order entity to its target bill ids through the
        // custom parameter "param".
        parameter.setCustomParam("param", orders);
        view.showForm(parameter);
    }

    /**
     * 追溯当前（列表）界面单据的下游采购订单
     */
    public static void traceDowOrder(Object[] billPks, IFormView view) {
        traceDowOrder(billPks, view, view.getEntityId());
    }

    /**
     * 定标后更新来源采购申请的竞价状态
     */
    public static void updatePmStatus(DynamicObjectCollection materialEntries) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : materialEntries) {
            // Only rows whose source is a purchase request bill and that carry a source bill id
            // are collected; the set removes duplicates when several rows share one request.
            if ("pm_purapplybill".equals(row.getString("srcbilltype")) && !row.getString("srcbillid").isEmpty()) {
                ids.add(Long.valueOf(row.getString("srcbillid")));
            }
        }
        // With no purchase request sources the remote service is not called at all.
        if (ids.isEmpty()) {
            return;
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("ids", new ArrayList<>(ids));
        // The request ids are sent in one call with status "B" to the pm PmSupColService
        // upApplyBidStatus service.
        param.put("status", "B");
        DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyBidStatus", param);
    }

    /**
     * 源单到目标单的可用单据转换规则（botp_convertrule），每条为 number、name
     */
    static List<Map<String, Object>> getConvertRules(String srcEntityId, String targetEntityId) {
        List<Map<String, Object>> rules = new ArrayList<>();
        // Only enabled rules from the source entity to the target entity are listed, ordered by
        // rule number.
        QFilter filter = new QFilter("sourceentity", "=", srcEntityId).and("targetentity", "=", targetEntityId)
                .and("enable", "=", "1");
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "number,name", new QFilter[]{filter},
                "number")) {
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put("number", rule.getString("number"));
            item.put("name", rule.getString("name"));
            rules.add(item);
        }
        return rules;
    }

    /**
     * 按转换规则下推生成采购订单（下推操作 push）；规则为空时用唯一可用的规则。
     * 结果："succed"（"true"/"false"）、"title"、"message"
     */
    static Map<String, Object> pushBills(String srcEntityId, DynamicObject[] bills, String ruleNumber) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("targetentity", ORDER_ENTITIES[0]);
        List<Map<String, Object>> rules = getConvertRules(srcEntityId, ORDER_ENTITIES[0]);
        // A rule is chosen automatically only when exactly one is enabled; with several and none
        // given, no ruleid is set and the push operation applies its own choice.
        if (ruleNumber == null && rules.size() == 1) {
            ruleNumber = (String) rules.get(0).get("number");
        }
        if (ruleNumber != null) {
            option.setVariableValue("ruleid", ruleNumber);
        }
        OperationResult result = OperationServiceHelper.executeOperate("push", srcEntityId, bills, option);
        Map<String, Object> msg = new HashMap<>(3);
        // "succed" holds "true" or "false" as a string, not a Boolean.
        msg.put("succed", String.valueOf(result.isSuccess()));
        if (result.isSuccess()) {
            msg.put("title", ResManager.loadKDString("单据生成成功。", "SouCommonUtil_1", "scm-sou-formplugin"));
            // The count is the number of successful primary keys returned by the push operation.
            msg.put("message", MessageFormat.format(ResManager.loadKDString("{0}张单据已生成下游订单。", "SouCommonUtil_2",
                    "scm-sou-formplugin"), result.getSuccessPkIds().size()));
        } else {
            msg.put("title", ResManager.loadKDString("单据生成失败。", "SouCommonUtil_3", "scm-sou-formplugin"));
            // A blank or missing operation message falls back to the failure title, so "message"
            // always has text.
            msg.put("message", result.getMessage() == null || result.getMessage().trim().isEmpty()
                    ? msg.get("title") : result.getMessage());
        }
        return msg;
    }

    /**
     * 下推订单前的校验：errors 为调用方的检查结果，再加上已生成下游订单的单据。
     * "succed" 为 "true"/"false"；不通过时有 "title"、"message"；通过时 "botp" 为 ""（无需选择规则）或可选规则列表
     */
    static Map<String, Object> verifyOrderPush(String srcEntityId, DynamicObject[] bills, List<String> errors) {
        // Each bill is traced on its own so the error can name its bill number; only orders of the
        // first entity in ORDER_ENTITIES count here.
        for (DynamicObject bill : bills) {
            HashSet<Long> orders = BFTrackerServiceHelper.findTargetBills(srcEntityId,
                    new Long[]{bill.getLong("id")}).get(ORDER_ENTITIES[0]);
            if (orders != null && !orders.isEmpty()) {
                // The message is appended to the caller's list, so the caller sees these errors in
                // its own list afterwards.
                errors.add(MessageFormat.format(ResManager.loadKDString("单据（编号：{0}）已生成下游订单。", "SouCommonUtil_4",
                        "scm-sou-formplugin"), bill.getString("billno")));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // Any error, from the caller or found here, stops before rules are read and joins all
        // messages one per line.
        if (!errors.isEmpty()) {
            result.put("succed", "false");
            result.put("title", ResManager.loadKDString("单据生成失败。", "SouCommonUtil_3", "scm-sou-formplugin"));
            result.put("message", String.join("\n", errors));
            return result;
        }
        List<Map<String, Object>> rules = getConvertRules(srcEntityId, ORDER_ENTITIES[0]);
        result.put("succed", "true");
        // "botp" is an empty string when zero or one rule exists, meaning the caller can push
        // without asking; with two or more it carries the list of number and name maps for the
        // user to choose from.
        result.put("botp", rules.size() > 1 ? new ArrayList<Object>(rules) : "");
        return result;
    }
}
