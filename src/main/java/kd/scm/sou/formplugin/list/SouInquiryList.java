/*
 * List plugin for inquiry bills that acts on toolbar operations on the selected rows. After an
 * operation succeeds, afterDoOperation dispatches on its key to a handler. Each handler reads the
 * selected inquiry, checks its billstatus and bizstatus codes, and then either shows a message or
 * opens a follow-up form: change end date, next quote round, terminate, compare tool, audited
 * compare bill, or the track-down view. Forms opened with a close callback lead to closedCallBack,
 * which refreshes the "billlistap" grid whatever the callback id. compareTool may defer opening to
 * a Yes/No prompt, which is finished in confirmCallBack under CONFIRMCOMPARE_ACTIONID.
 */
package kd.scm.sou.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.SouInquiryValidateInfoHelper;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.servicehelper.ServiceFactory;

public class SouInquiryList extends SouCoreBillListPlugin {

    /**
     * Callback id that compareTool passes to showConfirm and that confirmCallBack matches on; both
     * sides must use this same constant or the prompt's answer is ignored.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";

    private static final String IS_EARLY_OPEN = "is_early_open";

    /**
     * Upper limit of quote rounds, as a string. turnsQuote compares it with the bill's "turns"
     * field by exact string equality. A bill at round "100" is refused, while "99" is allowed and
     * becomes "100". Protected, so a subclass can supply another limit.
     */
    protected String getMaxTurns() {
        return "100";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }

    }

    /**
     * Handlers run only when the operation result exists and reports success, so a failed or
     * cancelled operation leaves the list unchanged. The operation's localized name is read from
     * the operation itself and inserted into the messages the handlers show.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        String operateName = null;
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operate) {
                case "alertdate":
                    alertDate();
                    break;
                case "turns":
                    turnsQuote();
                    break;
                case "terminate":
                    terminateInquiryBill();
                    break;
                case "compareresult":
                    operateName = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateName().getLocaleValue();
                    compareResult(operateName);
                    break;
                case "compare":
                    operateName = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateName().getLocaleValue();
                    // validateCompare returns true once it has refused (normally after showing
                    // why), so the compare tool opens only when every check passed.
                    if (this.validateCompare(operateName)){
                        return;
                    }
                    this.compareTool();
                    break;
                case "mytrackdown":
                    this.trackDown();
            }
        }
    }


    /**
     * Permission checks run for every queried row, and a type is denied when any row lacks the
     * right. Entities the user cannot view are dropped from the result. If that empties it, the
     * permission error is shown and nothing opens.
     */
    private void trackDown() {
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        if (objects != null && objects.length > 0) {
            // Re-querying by the selected keys keeps only ids that exist as sou_inquiry rows;
            // those ids drive the permission checks below.
            DynamicObjectCollection selectDatas = QueryServiceHelper.query(
                    "sou_inquiry",
                    "id",
                    new QFilter[]{new QFilter("id", "in", objects)});
            Object[] billIds = selectDatas.stream().map(row -> row.getLong("id")).toArray();
            List<String> errMsgList = new ArrayList<>();
            List<String> noPermBill = new ArrayList<>();
            // Each target type is checked on its own. A denied type is recorded in noPermBill so
            // its ids are stripped from the result further down, while the permitted types can
            // still be shown.
            if (!SouPermUtil.hasSouBillViewRightForOrg(billIds, "sou_inquiry", "sou_quote")) {
                noPermBill.add("sou_quote");
                errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。", "SouInquiryList_22", "scm-sou-formplugin", new Object[0]));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(billIds, "sou_inquiry", "sou_notice")) {
                noPermBill.add("sou_notice");
                errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。", "SouInquiryList_23", "scm-sou-formplugin", new Object[0]));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(billIds, "sou_inquiry", "sou_compare")) {
                noPermBill.add("sou_compare");
                String billNameByBillEntity = SouCommonUtil.getBillNameByBillEntity("sou_compare");
                errMsgList.add(MessageFormat.format(ResManager.loadKDString("没有“{0}”的“查询”权限。", "SouInquiryList_24", "scm-sou-formplugin", new Object[0]), billNameByBillEntity));
            }
            // The messages are joined with a full-width comma to match the Chinese resource texts.
            String errMsg = String.join("，", errMsgList);
            Map<String, HashSet<Long>> result = getTrackDownBill(objects, list);
            result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
            // Reached as an error only when some right is missing and nothing permitted remains.
            // If no right is missing and the result is empty, the flow instead ends with the "no
            // related data" tip below.
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                this.getView().showErrorNotification(errMsg);
                return;
            }
            List<String> billNoList = new ArrayList<>();
            QFilter idFilter = new QFilter("id", "in", objects);
            // Opening type and business status are needed to find sealed inquiries that have not
            // been opened yet.
            DynamicObjectCollection dyoCollection = QueryServiceHelper.query("sou_inquiry", "id,opentype,bizstatus,billno", new QFilter[]{idFilter});
            if (null != dyoCollection && 0 < dyoCollection.size()) {
                for (DynamicObject dyo : dyoCollection) {
                    String openType = dyo.getString("opentype");
                    String status = dyo.getString("bizstatus");
                    // sealed inquiries that are not opened yet cannot be tracked down
                    if ((openType.equals(SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal()) || openType.equals(SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal())) && status.equals("A")) {
                        billNoList.add(dyo.getString("billno"));
                    }
                }
            }

            // One unopened sealed bill blocks the whole selection, and every such bill number is
            // listed in the message.
            if (!billNoList.isEmpty()) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("询价单{0}未开标，不能下查单据,请重新选择。", "SouInquiryList_20", "scm-sou-formplugin", new Object[0]), billNoList.toString()));
                return;
            }

            if (result.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryList_17", "scm-sou-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            // With partial rights the tracker still opens for the permitted types and receives the
            // denial text as "permMsg" to display.
            if (!errMsgList.isEmpty()) {
                customParams.put("permMsg", errMsg);
            }
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouInquiryList_16", "scm-sou-formplugin", new Object[0]));
        }
    }

    /**
     * Builds a map from target entity key to the ids of bills linked to the given inquiries:
     * quotes and compare bills are matched through their "inquiryno" field, and notices through
     * the bill tracker. Keys whose set is null or empty are removed, so an empty map means no
     * related bills at all.
     */
    private Map<String, HashSet<Long>> getTrackDownBill(Object[] inquiryPKObjs, BillList list) {
        // audited quotes from suppliers
        QFilter filter = new QFilter("billstatus", "=", "C");
        QFilter originFilter = new QFilter("origin", "=", "1");
        // Supplier quotes count only when audited; purchaser-entered quotes (origin 2) are OR-ed
        // in at any status.
        QFilter supFilter = filter.and(originFilter);
        // quotes entered by the purchaser
        QFilter purOriginfilter = new QFilter("origin", "=", "2");

        Map<String, String> entityOfPro = new HashMap<>();
        entityOfPro.put("sou_quote", "inquiryno");
        Map<String, HashSet<Long>> result =
                BOTPUtil.getTrackDownBillByFilter(inquiryPKObjs, list.getBillFormId(), entityOfPro, supFilter.or(purOriginfilter));
        // The same map object is reused for the second lookup; clearing it makes that call ask for
        // sou_compare only.
        entityOfPro.clear();
        entityOfPro.put("sou_compare", "inquiryno");
        Map<String, HashSet<Long>> compareResult =
                BOTPUtil.getTrackDownBillByFilter(inquiryPKObjs, list.getBillFormId(), entityOfPro, null);
        if (null != compareResult) {
            // May store a null set; the clean-up loop below removes such entries.
            result.put("sou_compare", compareResult.get("sou_compare"));
        }
        // Notices are found through the conversion tracker instead of a field filter. Each key is
        // turned into a Long via its string form, so the keys must be numeric.
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_inquiry", Arrays.stream(inquiryPKObjs).map(p -> Long.valueOf(p.toString())).toArray(Long[]::new));
        if (noticeResult != null && !noticeResult.isEmpty()) {
            result.put("sou_notice", noticeResult.get("sou_notice"));
        }

        // Drops keys with null or empty id sets, e.g. {sou_quote=[11,12], sou_notice=null} becomes
        // {sou_quote=[11,12]}.
        Iterator<Map.Entry<String, HashSet<Long>>> it = result.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashSet<Long>> entry = it.next();
            if (null == entry.getValue() || entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Returns true when the compare must stop and false when all checks pass. Checks run in this
     * order: exactly one row selected, view rights on inquiry, quote and compare tool, bill
     * audited, business status, entry validity, at least one quote, quote end time passed. Each
     * refusal shows its reason, except when the bill cannot be loaded, which stops silently.
     */
    private boolean validateCompare(String operateName) {
        IFormView view = this.getView();
        BillList list = view.getControl("billlistap");
        Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues == null || primaryKeyValues.length != 1) {
            view.showTipNotification(ResManager.loadKDString("有且只能选择一张单据操作。", "BillFormUtil_2", "scm-common", new Object[0]));
            return true;
        }
        // The cast requires the list's primary key to be a Long.
        Long pkId = (Long) primaryKeyValues[0];

        List<String> errMsgList = new ArrayList<>();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_inquiry")) {
            errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。", "SouInquiryList_26", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。", "SouInquiryList_22", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_comparetool")) {
            String entityName = SouCommonUtil.getBillNameByBillEntity("sou_comparetool");
            errMsgList.add(MessageFormat.format(ResManager.loadKDString("没有“{0}”的“查询”权限。", "SouInquiryList_25", "scm-sou-formplugin", new Object[0]), entityName));
        }
        // All missing rights are reported together in one notification rather than stopping at the
        // first.
        if (!errMsgList.isEmpty()) {
            String errMsg = errMsgList.stream().collect(Collectors.joining("，"));
            view.showErrorNotification(errMsg);
            return true;
        }
        DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle(pkId, "sou_inquiry");
        if (inquiryBill == null) {
            return true;
        }

        String billSatus = inquiryBill.getString("billstatus");
        // String.valueOf turns a null status into the text "null", so the equals checks below fail
        // instead of throwing.
        String bizstatus = String.valueOf(inquiryBill.getString("bizstatus"));

        if (!BillStatusEnum.AUDIT.getVal().equals(billSatus)) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("询价单未审核，无法{0}。", "SouInquiryList_0", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }

        Date enddate = inquiryBill.getDate("enddate");

        List<String> billNos = new ArrayList<>();
        billNos.add(inquiryBill.getString("billno"));

        // Status A means not yet opened; E means terminated.
        if ("A".equals(bizstatus)) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("询价单未开标，不能进行{0}。", "SouInquiryList_27", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }
        if ("E".equals(bizstatus)) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("项目已终止，无法{0}。", "SouInquiryList_1", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }

        // C or D means an audited compare bill already exists for this inquiry.
        if ("C".equals(bizstatus) || "D".equals(bizstatus)) {
            String billName = SouCommonUtil.getBillNameByBillEntity("sou_compare");
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("已生成已审核的{0}，无法{1}。", "SouInquiryEdit_13", "scm-sou-formplugin", new Object[0]), billName, operateName));
            return true;
        }
        // Ids of every material entry are passed to the service so it can judge which entries are
        // still valid for comparison.
        DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
        Set<Long> entryIds = materialentry.stream().map(entry -> {
            return entry.getLong("id");
        }).collect(Collectors.toSet());
        ISouToCompareValidateService service = (ISouToCompareValidateService) ServiceFactory.getService(ISouToCompareValidateService.class);
        SouInquiryValidateInfo souInquiryValidateInfo =
                service.effectiveInquiryEntry(inquiryBill.getString("billno"), entryIds, "4");
        souInquiryValidateInfo.setEntryIdPropertyName("id");
        souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext");
        souInquiryValidateInfo.setCompareNoPropertyName("comparebillno");
        souInquiryValidateInfo.setOperationName(operateName);
        // The helper fills the validation info from the entries using the property names set
        // above. The compare is stopped only on failure with a non-blank message; a failure
        // without a message lets the checks continue.
        SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(materialentry, entryIds, souInquiryValidateInfo);
        if (!souInquiryValidateInfo.getSuccess() && StringUtils.isNotBlank(souInquiryValidateInfo.getMessage())) {
            view.showErrorNotification(souInquiryValidateInfo.getMessage());
            return true;
        }

        // Quotes are looked up by inquiry bill number, so at least one quote must exist for this
        // number.
        DynamicObject[] quoteBills = InquiryUtil.getQuoteBillByInquiryBillNo(billNos);
        if (quoteBills.length == 0) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("没有供应商报价，无法{0}。", "SouInquiryList_6", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }

        // An end time later than now blocks the compare; an end time equal to or before now
        // passes.
        if (enddate.after(new Date())) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("报价截止时间未到，无法{0}。", "SouInquiryList_3", "scm-sou-formplugin", new Object[0]), operateName));
            return true;
        }

        return false;
    }

    /**
     * Reloads the selected inquiry and opens the compare tool when the bill is audited and either
     * its bizstatus is B or G, or it is a visible auto-open bill whose end date is already past.
     * If compare data was saved before, the user is asked first.
     */
    private void compareTool() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        String billno = inquiryBill.getString("billno");
        String billSatus = inquiryBill.getString("billstatus");
        String bizstatus = String.valueOf(inquiryBill.getString("bizstatus"));
        String opentype = inquiryBill.getString("opentype");
        Date enddate = inquiryBill.getDate("enddate");

        //已开标
        if (BillStatusEnum.AUDIT.getVal().equals(billSatus)
                &&
                ("B".equals(bizstatus)
                        || "G".equals(bizstatus)
                        || SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(opentype) && enddate.before(new Date()))) {
            // When saved compare data exists, opening waits for the user's answer, handled in
            // confirmCallBack, instead of happening here.
            DynamicObject[] savedCompareData = SouInquiryUtil.getSavedCompareData(billno);
            if (savedCompareData.length != 0) {
                // 当前询价单已生成过比价数据，是否继续？
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);
                String confirmTip = MessageFormat.format(
                        ResManager.loadKDString("询价单（编号：{0}）已生成保存的{1}，是否继续？", "SouInquiryList_28", "scm-sou-formplugin", new Object[0]),
                        billno, SouCommonUtil.getBillNameByBillEntity("sou_compare"));
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            this.openDealPage("sou_comparetool", inquiryBill.getPkValue(), billno, ShowType.MainNewTabPage);
        } else {
            view.showErrorNotification(ResManager.loadKDString("不符合条件，无法比价。", "SouInquiryList_5", "scm-sou-formplugin", new Object[0]));
        }
    }

    /**
     * Refuses termination when the project is executed (D) or already terminated (E), or when the
     * inquiry's compare bill already has a purchase order or purchase contract built from it.
     * Otherwise it opens the termination form as a modal dialog.
     */
    private void terminateInquiryBill() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        Object bizstatus = inquiryBill.get("bizstatus");
        if (bizstatus.equals("D")) {
            view.showMessage(ResManager.loadKDString("项目已执行，不能终止。", "SouInquiryList_7", "scm-sou-formplugin", new Object[0]));
            return;
        }
        if (bizstatus.equals("E")) {
            view.showMessage(ResManager.loadKDString("项目已终止，无需终止。", "SouInquiryList_8", "scm-sou-formplugin", new Object[0]));
            return;
        }
        String billno = inquiryBill.getString("billno");
        QFilter qFilter = new QFilter("inquiryno", "=", billno);
        // queryOne returns a single compare bill for the number, so only that one bill's
        // downstream links are checked.
        DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter});
        if (souCompareDyn != null) {
            // Purchase orders and contracts both carry the source id in "billentry.srcbillid", so
            // this one filter is reused for both queries.
            QFilter qFilter2 = new QFilter("billentry.srcbillid", "=", souCompareDyn.getLong("id"));
            DynamicObject pmOrderDyn = QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[]{qFilter2});
            if (pmOrderDyn != null) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("{0}已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]), SouCommonUtil.getBillNameByBillEntity("sou_compare")));
                return;
            }
            DynamicObject conmContractDyn = QueryServiceHelper.queryOne("conm_purcontract", "id", new QFilter[]{qFilter2});
            if (conmContractDyn != null) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("{0}已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]), SouCommonUtil.getBillNameByBillEntity("sou_compare")));
                return;
            }
        }
        // The bill number is passed as empty for this page; its close callback leads to a list
        // refresh.
        openDealPage("sou_inquiryend", inquiryBill.getPkValue(), "", ShowType.Modal);
    }

    /**
     * verifyCompareResult reports through the string "succed": "false" shows its message, "true"
     * opens the audited compare bill, and any other value does nothing.
     */
    private void compareResult(String operateName) {
        IFormView view = this.getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        Map<String, Object> compareResult = SouInquiryUtil.verifyCompareResult(inquiryBill, operateName);
        if ("false".equals(compareResult.get("succed"))) {
            view.showMessage(compareResult.get("message").toString());
            return;
        }
        if ("true".equals(compareResult.get("succed"))) {
            // One-element array so the lambda below can write the result; a plain local variable
            // would have to be effectively final.
            final Long[] pkId = new Long[1];
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("SouInquiryList", "sou_compare", "id",
                    new QFilter[]{new QFilter("inquiryno", "=", inquiryBill.getString("billno")).and("billstatus", "=", BillStatusEnum.AUDIT.getVal())}, "id")) {
                // The rows are sorted by id and each one overwrites the holder, so the largest id
                // wins: for audited compare ids 101 and 205, 205 is opened.
                dataSet.forEach((Row row) -> {
                    pkId[0] = row.getLong("id");
                });
            }
            if (pkId[0] == null) {
                view.showMessage(MessageFormat.format(ResManager.loadKDString("不存在此询价单的{0}。", "SouInquiryList_9", "scm-sou-formplugin", new Object[0]), SouCommonUtil.getBillNameByBillEntity("sou_compare")));
                return;
            }
            BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage, OperationStatus.VIEW, pkId[0], null, null);
            view.showForm(showParam);
        }
    }

    /**
     * Opens a dynamic form given the inquiry id and number. Every page opened here registers the
     * callback id "terminate", including the compare tool, and closedCallBack refreshes the list
     * for all of them.
     */
    private void openDealPage(String pageKey, Object pkVale, String billno, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("inquiryBillId", pkVale);
        paramMap.put("inquiryno", billno);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, "terminate"), showType));
    }

    /**
     * Opens the end-date change dialog only when bizstatus is null, the enrolment value or "F",
     * and when the system is not already opening bids.
     */
    private void alertDate() {
        IFormView view = this.getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (null == inquiryObj) {
            return;
        }
        Object bizStatus = inquiryObj.get("bizstatus");
        if (null != bizStatus && !BizStatusEnum.ENROLMENT.getVal().equals(bizStatus.toString())
                && !"F".equals(bizStatus.toString())) {
            view.showMessage(ResManager.loadKDString("询价单项目状态为报价中或报价截止的才能变更时间。", "SouInquiryList_13", "scm-sou-formplugin", new Object[0]));
            return;
        }

        // auto-open inquiries past their end date with quotes are being opened by the system
        String openTypeObj = inquiryObj.getString("opentype");
        int supQuoNumObj = inquiryObj.getInt("supquonum");
        // Blocked only when quotes exist, the opening is automatic (visible or invisible), and the
        // end date is not after the server time. Example: end 10:00, now 10:05, supquonum 3 gives
        // the refusal; with supquonum 0 the dialog opens.
        if (supQuoNumObj > 0 && (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openTypeObj) || SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openTypeObj))) {
            if (inquiryObj.getDate("enddate").getTime() <= TimeServiceHelper.now().getTime()) {
                view.showMessage(ResManager.loadKDString("系统正在执行开标，不允许变更报价截止时间。", "SouInquiryList_21", "scm-sou-formplugin", new Object[0]));
                return;
            }
        }
        paramMap.put("billid", inquiryObj.getPkValue());
        // The current end date is handed to the dialog so it can show or compare against it.
        paramMap.put("enddate", inquiryObj.getDate("enddate"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_alertdate", paramMap, new CloseCallBack(this, "alertDateAction"), ShowType.Modal));
    }

    /**
     * Starts another quote round for an opened (fully or partly) inquiry that has not reached
     * getMaxTurns. It gathers the material entry ids, asks CompareInfoHelper whether a round is
     * allowed, and passes bill data and the next round number to the turns dialog.
     */
    private void turnsQuote() {
        IFormView view = this.getView();
        List<String> entryKeyList = new ArrayList<>();
        entryKeyList.add("materialentry");
        // Material entries are loaded because their ids are needed for the round check below.
        DynamicObject inquiryObj = BillFormUtil.getSelectData(view, "sou_inquiry", entryKeyList);
        if (null == inquiryObj) {
            return;
        }
        String operateName = SouCommonUtil.getOperateName("sou_inquiry", "turns", "");
        String bizStatus = String.valueOf(inquiryObj.get("bizstatus"));
        if (null != bizStatus && !BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus) && !BizStatusEnum.PART_OPENEDTHEBID.getVal().equals(bizStatus)) {
            view.showMessage(MessageFormat.format(ResManager.loadKDString("询价单项目状态为已开标的才能{0}。", "SouInquiryList_14", "scm-sou-formplugin", new Object[0]), operateName));
            return;

        }

        String turns = inquiryObj.getString("turns");
        if (turns != null && turns.equals(getMaxTurns())) {
            view.showMessage(MessageFormat.format(ResManager.loadKDString("该询价单的报价轮次是第{0}轮，不允许再进行{1}。", "SouInquiryList_15", "scm-sou-formplugin", new Object[0]), getMaxTurns(), operateName));
            return;
        }
        String billNo = inquiryObj.getString("billno");
        DynamicObjectCollection entryObjColl = inquiryObj.getDynamicObjectCollection("materialentry");
        Set<Long> inquiryEntryIds = entryObjColl.stream().map((DynamicObject row) -> {
            return row.getLong("id");
        }).collect(Collectors.toSet());
        // The returned map carries "success" and, on failure, "message". Both are removed so only
        // form parameters remain when the dialog is opened.
        Map<String, Object> paramMap = CompareInfoHelper.wrapTurnParam(billNo, inquiryEntryIds, operateName);
        Object success = paramMap.remove("success");
        if ("true".equals(String.valueOf(success))) {
            // The entry id set is used only for the check and is not passed to the dialog.
            paramMap.remove("inquiryEntryIds");
            paramMap.put("org", inquiryObj.getLong("org.id"));
            paramMap.put("billid", inquiryObj.getPkValue());
            paramMap.put("billno", inquiryObj.getString("billno"));

            paramMap.put("enddate", inquiryObj.getDate("enddate"));
            paramMap.put("inquirytitle", inquiryObj.getString("inquirytitle"));
            paramMap.put("operateName", operateName);
            paramMap.put("curr", SrmCommonUtil.getPkValue(inquiryObj.getDynamicObject("curr")));
            // Next round number: "3" becomes "4", while a null or empty value is treated as round
            // 1 and becomes "2".
            if (turns != null && !turns.equals("")) {
                turns = String.valueOf(Integer.parseInt(turns) + 1);
            } else {
                turns = "2";
            }
            paramMap.put("turns", turns);
            view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns",
                    paramMap, new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
        } else {
            Object message = paramMap.remove("message");
            this.getView().showTipNotification(String.valueOf(message));
        }
    }

    /**
     * Any child form closing, whatever its callback id, refreshes the list so status changes made
     * there become visible.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().updateView("billlistap");
    }

    /**
     * Acts only on the compare prompt's id and a Yes answer. The selection is read again because
     * nothing from the prompt time is kept.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CONFIRMCOMPARE_ACTIONID, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject inquiryBill = BillFormUtil.getSelectData(this.getView(), "sou_inquiry");
                if (inquiryBill != null) {
                    this.openDealPage("sou_comparetool", inquiryBill.getPkValue(),inquiryBill.getString("billno"), ShowType.MainNewTabPage);
                }
            }
        }
    }

    /**
     * For the quote operation, a non-null selection gets the option variable quote_source="sou".
     * More than one row cancels with a tip; exactly one row is checked by the remote verifyQuote
     * service; an empty selection goes through unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        Object[] selectedRows = args.getListSelectedData().getPrimaryKeyValues();
        switch (operateKey) {
            case "quote":
                if (null != selectedRows) {
                    ((AbstractOperate) args.getSource()).getOption().setVariableValue("quote_source", "sou");
                    if (selectedRows.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一张询价单代理报价。", "SouInquiryList_31", "scm-sou-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    if (selectedRows.length == 1) {
                        Object pk = selectedRows[0];
                        // The remote service answers with a map whose "succed" string "false"
                        // cancels the operation and shows its "message".
                        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService", "verifyQuote", new Object[]{pk, null});
                        if ("false".equals(result.get("succed"))) {
                            this.getView().showTipNotification(result.get("message").toString());
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Empty body: no filter is added here and the inherited setFilter is not invoked.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

    }

}
