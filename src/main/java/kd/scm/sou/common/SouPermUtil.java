/*
 * Permission and selection checks for sourcing forms. The view-right methods combine the current
 * user's view data rule for the target entity with a primary key lookup on the source bill; the
 * list version stops at the first refusal. validateRule and validateBizpartner check the supplier
 * entry entrysupplier on form data and show a tip themselves, so callers only act on the returned
 * boolean. getSouInquiryBill and getEffectiveQuoteFilter supply the inquiry and the quote filter
 * that other sourcing plugins query with.
 */
package kd.scm.sou.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.service.ServiceFactory;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;

/**
 * 寻源权限及供应商选择规则校验
 */
public class SouPermUtil {

    /**
     * All permission rules are read under the sourcing application id.
     */
    private static final String APP_ID = "sou";

    /**
     * 当前用户能否在 srcEntityId 单据 billPk 所属的组织查看 targetEntityId：
     * 取当前用户对 targetEntityId 的查询数据规则，无规则时可查看，有规则时该单据须满足规则
     */
    public static boolean hasSouBillViewRightForOrg(Long billPk, String srcEntityId, String targetEntityId) {
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        QFilter rule = service.getOperationRuleFilter(APP_ID, targetEntityId, "view",
                RequestContext.get().getCurrUserId());
        // The existence query runs on the source entity with the target entity's rule, so the
        // rule's fields must also be resolvable on srcEntityId.
        return rule == null || QueryServiceHelper.exists(srcEntityId, new QFilter[]{new QFilter("id", "=", billPk), rule});
    }

    /**
     * 当前用户能否在 srcEntityId 的每张单据 billPks 所属的组织查看 targetEntityId：任一张不能即不能
     */
    public static boolean hasSouBillViewRightForOrg(Object[] billPks, String srcEntityId, String targetEntityId) {
        for (Object billPk : billPks) {
            // Each key is cast to Long, so keys must already be Long objects; an empty array
            // returns true.
            if (!hasSouBillViewRightForOrg((Long) billPk, srcEntityId, targetEntityId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 供应商选择规则：所选行（selectedRows 为空时为全部行）的供应商分录 entrysupplier 须至少有一个供应商，且不能重复。
     * 不通过时提示并返回 false。entryInfo 为物料分录信息，当前规则不使用。
     */
    public static boolean validateRule(IFormView view, DynamicObject formData, Map<Integer, Integer> selectedRows,
            Map<Long, Integer> entryInfo) {
        DynamicObjectCollection rows = formData.getDynamicObjectCollection("entrysupplier");
        Set<Long> supplierIds = new HashSet<>();
        Set<String> repeated = new LinkedHashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            // Keys of selectedRows are row indices in entrysupplier; only these rows are checked,
            // and a null map checks every row.
            if (selectedRows != null && !selectedRows.containsKey(i)) {
                continue;
            }
            DynamicObject row = rows.get(i);
            long supplierId = row.getLong("suppliernumber_id");
            // Rows without a supplier are ignored; a supplier seen again is recorded by name, or
            // by id when the object is missing. Example: rows A, B, A, A report only A once.
            if (supplierId != 0L && !supplierIds.add(supplierId)) {
                DynamicObject supplier = row.getDynamicObject("suppliernumber");
                repeated.add(supplier == null ? String.valueOf(supplierId) : supplier.getString("name"));
            }
        }
        // Having no supplier at all is reported first, before any duplicate check.
        if (supplierIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请至少选择一个供应商。", "SouPermUtil_0", "scm-sou-formplugin"));
            return false;
        }
        if (!repeated.isEmpty()) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString("供应商“{0}”重复，请重新选择。",
                    "SouPermUtil_1", "scm-sou-formplugin"), String.join("、", repeated)));
            return false;
        }
        return true;
    }

    /**
     * 所选供应商须已关联商务伙伴，否则无法通知供应商；不通过时提示并返回 false
     */
    public static boolean validateBizpartner(DynamicObject formData, IFormView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("entrysupplier")) {
            DynamicObject supplier = row.getDynamicObject("suppliernumber");
            // Only suppliers with no linked business partner id are collected; rows without a
            // supplier pass.
            if (supplier != null && supplier.getLong("bizpartner_id") == 0L) {
                names.add(supplier.getString("name"));
            }
        }
        if (!names.isEmpty()) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString("供应商“{0}”未关联商务伙伴，请重新选择。",
                    "SouPermUtil_2", "scm-sou-formplugin"), String.join("、", names)));
            return false;
        }
        return true;
    }

    /**
     * 自定义参数 billid 对应的询价单（完整加载，可保存），无参数或找不到时为 null
     */
    public static DynamicObject getSouInquiryBill(IFormView view) {
        Object billId = view.getFormShowParameter().getCustomParam("billid");
        if (billId == null) {
            return null;
        }
        // The id is parsed through its string form, so a non-numeric parameter throws
        // NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(billId)), "sou_inquiry");
    }

    /**
     * 采购方可查看的报价：询价单已开标（业务状态不是报名中），或开标方式为可见
     * （只用报价单的 opentype、bizstatus）
     */
    public static QFilter getEffectiveQuoteFilter() {
        // A quote passes if its business status is not enrolment or its open type is not one of
        // the two invisible types, so a visible quote is shown even while still in enrolment.
        return new QFilter("bizstatus", "!=", BizStatusEnum.ENROLMENT.getVal())
                .or("opentype", "not in", new String[]{SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal(),
                        SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal()});
    }
}
