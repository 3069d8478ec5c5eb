/*
 * Handles the list actions for bid bills (sou_bidbill): it turns toolbar operations into checks
 * and dialogs. afterDoOperation is the hub. After an operation succeeds, it sends each operation
 * key to a handler that loads the selected bill through getSelectData, checks status, deposit and
 * supplier entries, and opens a form. beforeItemClick and beforeDoOperation cancel actions early
 * when no single bill is selected or the bill is not audited. Forms opened with a CloseCallBack
 * return to closedCallBack, which pushes orders for the chosen conversion rule or updates the
 * view, and then refreshes the list.
 */
package kd.scm.sou.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouPermUtil;

import net.sf.json.JSONArray;

/**
 * sou竞价单列表
 */
public class SouBidBillList extends SouCoreBillListPlugin {
    //打开下游单据选择列表的唯一标识
    private static final String ACTION_BOTPLIST = "botpList";

    @Override
    public void registerListener(EventObject e) {
        // Only delegates to the parent, so this class adds no listeners of its own.
        super.registerListener(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The alert-date click is cancelled unless exactly one row is selected. getSelectData has
        // already shown its own message in that case, so no further text is needed here.
        if ("bidalertdate".equals(evt.getOperationKey())) {
            // 是否已选择数据
            DynamicObject bidBill = getSelectData();
            if (null == bidBill) {
                evt.setCancel(true);
                return;
            }
        }
    }

    private void trackDown() {
        // Works on every selected row, not just one. Empty selection is caught first because the
        // later steps read the first queried row.
        BillList list = this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();

        if (pks == null || pks.length <= 0) {
            this.getView()
                    .showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。",
                                            "SouBidBillList_21", "scm-sou-formplugin"));
            return;
        }

        //查询所有数据
        DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_bidbill", "soubidbillcfmparam,id",
                new QFilter[]{new QFilter("id", "in", pks)});
        // Collects the distinct values of the award-parameter flag across the selection. A set of
        // size 2 means both true and false occur, e.g. three bills flagged true, true, false.
        Set<Boolean> soubidbillcfmparams = new HashSet<>(16);
        for (DynamicObject row : selectDatas) {
            soubidbillcfmparams.add(row.getBoolean("soubidbillcfmparam"));
        }

        // The two flag values lead to different downstream bill types, so a mixed selection cannot
        // be traced in one tracker tab.
        if (soubidbillcfmparams.size() == 2) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                                        "不支持同时下查启用竞价定标参数和未启用竞价定标参数的数据，请重新选择数据。",
                                        "SouBidBillList_26", "scm-sou-formplugin"));
            return;
        }

        // Every row now shares the same flag, so the first row decides which branch runs for the
        // whole selection.
        DynamicObject first = selectDatas.get(0);
        if (first.getBoolean("soubidbillcfmparam")) {
            //查询竞价中标单
            QFilter qFilter = new QFilter("sourcebillid", "in", pks);
            DynamicObjectCollection souBidawards = QueryServiceHelper.query("sou_bidaward", "id",
                                                                            qFilter.toArray());
            StringBuilder errMsg = new StringBuilder();
            // The result maps an entity name to a set of bill ids. Here it holds at most the
            // sou_bidaward entry.
            Map<String, HashSet<Long>> result = new HashMap<>(16);
            if (souBidawards.size() > 0) {

                HashSet<Long> ids = new HashSet<Long>(16);
                for (DynamicObject row : souBidawards) {
                    ids.add(row.getLong("id"));
                }
                result.put("sou_bidaward", ids);
            } else {
                String msg = ResManager.loadKDString("竞价定标单不存在。", "SouBidBillEditPlugin_25",
                                                     "scm-sou-formplugin");
                errMsg.append(msg);
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            if (errMsg.length() > 0) {
                customParams.put("permMsg", errMsg);
            }
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        } else {
            // Both view rights are checked for every selected bill; a type is denied when any
            // bill lacks the right.
            Object[] billIds = selectDatas.stream().map(row -> row.getLong("id")).toArray();
            // noPermBill holds entity names whose entries are stripped from the result later.
            // errMsgList holds the matching messages, which are joined into one notice.
            List<String> errMsgList = new ArrayList<>();
            List<String> noPermBill = new ArrayList<>();
            if (!SouPermUtil.hasSouBillViewRightForOrg(billIds, "sou_bidbill",
                                                       "sou_bidbillcfm")) {
                noPermBill.add("sou_bidbillcfm");
                errMsgList.add(ResManager.loadKDString("您没有[竞价定标]的[查询]操作的功能权限。",
                                                       "SouBidBillList_23", "scm-sou-formplugin"));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(billIds, "sou_bidbill",
                                                       "sou_notice")) {
                noPermBill.add("sou_notice");
                errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。",
                                                       "SouBidBillList_22", "scm-sou-formplugin"));
            }
            // The selection is queried again for its status, because only audited bills have
            // downstream steps. Bills in other states are left out of the trace.
            DynamicObjectCollection query = QueryServiceHelper.query("sou_bidbill", "id,billstatus",
                                                                     new QFilter[]{new QFilter("id", "in", pks)});
            List<Long> ids = new ArrayList<Long>(1024);
            query.forEach(info -> {
                if (info != null && BillStatusEnum.AUDIT.getVal().equals(info.getString("billstatus"))) {
                    ids.add(info.getLong("id"));
                }
            });
            // If none of the selected bills is audited, nothing can be traced, so the method stops
            // before the permission messages are considered.
            if (ids.size() == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前竞价项目不是审核状态，无下游环节。",
                                                "SouBidBillEditPlugin_22", "scm-sou-formplugin"));
                return;
            }
            // From here on pks holds only the audited ids, as Long values, which getTrackDownBill
            // casts directly.
            pks = ids.toArray();
            // 查这单据的下游
            String errMsg = String.join("，", errMsgList);
            Map<String, HashSet<Long>> result = getTrackDownBill(pks);
            // Drops entries for bill types the user may not view. For example, missing notice
            // rights leave only the sou_bidbillcfm entry.
            result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
            // When some permission is denied and nothing remains to show, only the joined
            // permission errors appear. When something remains, the errors go to the tracker as
            // permMsg.
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                this.getView().showErrorNotification(errMsg);
                return;
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            if (!errMsgList.isEmpty()) {
                customParams.put("permMsg", errMsg);
            }
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        }
    }

    /**
     * 查找竞价单的下游单据（竞价定标确认单及公告）
     */
    private Map<String, HashSet<Long>> getTrackDownBill(Object[] pks) {
        // The result's keys are the entity names the tracker form receives under "param".
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        // 竞价定标确认单
        HashSet<Long> cfmPkSet = new HashSet<Long>(); // 存放用来做下游的单据ID
        for (Object pk : pks) {
            // The confirm entry holds the bid bill ids themselves, not the ids of separate confirm
            // bills. Each element must be a Long, or the cast fails.
            cfmPkSet.add((Long) pk);
        }
        resultMap.put("sou_bidbillcfm", cfmPkSet);

        // Notices are found through the BOTP tracker service. It is asked for target bills of the
        // bid bills, and only its sou_notice entry is copied.
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", cfmPkSet.toArray(new Long[0]));
        // If the tracker returns a map without sou_notice, the key is still added, with a null
        // value.
        if (noticeResult != null && !noticeResult.isEmpty()) {
            resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        }
        return resultMap;
    }

    /**
     * Opens pageKey as a modal form that receives the bill id as "bidBillId".
     */
    private void openDealPage(String pageKey, Object pkVale, String actionId) {
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("bidBillId", pkVale);
        // With a null actionId no CloseCallBack is registered, so closing the form does not reach
        // closedCallBack or its refresh.
        if (actionId == null) {
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.Modal));
        } else {
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), ShowType.Modal));
        }

    }

    /**
     * Unlike the shorter overload, this one always registers a callback, lets the caller pick the
     * show type, and also passes "curr".
     */
    private void openDealPage(String pageKey, Object pkVale, String actionId, Object obj, ShowType type) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bidBillId", pkVale);
        paramMap.put("curr", obj);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), type));
    }

    /**
     * Runs after the supaudit operation. It checks the qualification rules in order and opens the
     * qualification dialog only if every rule passes.
     */
    private void supQulify() {
        // 是否已选择数据
        DynamicObject souBillObj = this.getSelectData();
        if (souBillObj == null) {
            return;
        }
        IFormView view = this.getView();
        // 资格审查，无须审查的不允许操作。
        String checkType = souBillObj.getString("checktype");
        // Per its message, check type "3" means qualification is exempt, so there is nothing to
        // review.
        if (checkType != null && "3".equals(checkType)) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("资格免审，无须审查。",
                                                                              "SouBidBillList_5", "scm-sou-formplugin")).toString());
            return;
        }
        String bidStatus = souBillObj.getString("bidstatus");
        // Per its message, check type "2" is post-qualification. It is allowed only while the bid
        // is in progress or under evaluation. For example, a bill in DEADLINE status is refused
        // here.
        if ("2".equals(checkType)) {
            if (!BidStatusEnum.BIDDING.getVal().equals(bidStatus)
                    && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString(
                                                                                   "资格后审只能在“竞价中”或“评标中”进行。", "SouBidBillList_6",
                                                                                   "scm-sou-formplugin")).toString());
                return;
            }
        }

        // 是否已截止
        if ("1".equals(checkType) || "3".equals(checkType)) {
            // Refresh is requested before the deadline check. The check itself reads the status
            // already loaded into souBillObj.
            this.getView().invokeOperation("refresh");
            if (!bidStatus.equals(BidStatusEnum.DEADLINE.getVal())) {
                view.showTipNotification(new LocaleString(
                        ResManager
                                .loadKDString(
                                        "不是报名截止的竞价单不允许资审。",
                                        "SouBidBillList_8", "scm-sou-formplugin")).toString());
                return;
            }
        }

        // 是否有供应商报名
        DynamicObjectCollection col = souBillObj.getDynamicObjectCollection("supquoentry");
        // The supplier entries come from the fields getSelectData adds explicitly: supquoentry.id
        // and supquoentry.supentrystatus.
        if (col.isEmpty()) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("无供应商报名，不允许资审。",
                                                                              "SouBidBillList_9", "scm-sou-formplugin")).toString());
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = souBillObj.getDynamicObjectCollection("supquoentry");
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            int count = 0;
            // Counts suppliers still waiting for qualification review. The dialog only makes sense
            // if at least one supplier can be reviewed.
            for (DynamicObject bidBill : dynamicObjectCollection) {
                String supentrystatus = bidBill.getString("supentrystatus");
                if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)) {
                    count += 1;
                }
            }
            if (count == 0) {
                view.showTipNotification(
                        ResManager.loadKDString(
                                                "没有可资审的供应商，请检查参与供应商是否为待资审状态。",
                                                "SouBidBillList_24", "scm-sou-formplugin"));
                return;
            }

            // 打开弹出
            openDealPage("sou_qualify", souBillObj.getPkValue(), "comfirmaction");
            return;
        }

        view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商未报名，无法资审。",
                                                                          "SouBidBillList_10", "scm-sou-formplugin")).toString());
    }

    /**
     * Runs after the bidcash operation. It opens the deposit-receipt dialog only for a bill that
     * has enrolled suppliers, an allowed status, a non-zero deposit and at least one qualified
     * supplier.
     */
    private void recDeposit() {
        // 是否已选择数据
        DynamicObject souBillObj = this.getSelectData();
        if (souBillObj == null) {
            return;
        }
        IFormView view = this.getView();
        // 是否有供应商报名
        DynamicObjectCollection col = souBillObj.getDynamicObjectCollection("supquoentry");
        if (col.isEmpty()) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("请在供应商报名以后再收保证金。",
                                                                              "SouBidBillList_11", "scm-sou-formplugin")).toString());
            return;
        }

        // 是否报名中、报名截止、或已资审
        String bidStatus = souBillObj.getString("bidstatus");
        // Deposits can be collected only during enrolment, after the enrolment deadline, or after
        // qualification review.
        if (!(bidStatus.equals(BidStatusEnum.ENROLMENT.getVal())
                || bidStatus.equals(BidStatusEnum.DEADLINE.getVal())
                || bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal()))) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString(
                                                                              "不是报名中，报名截止和已资审的竞价单不允许收保证金。",
                                                                              "SouBidBillList_12", "scm-sou-formplugin")).toString());
            return;
        }

        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillObj.get("cashdeposit")); // 保证金
        // 保证金为零，无须收保证金
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须收保证金。",
                                                                              "SouBidBillList_13", "scm-sou-formplugin")).toString());
            return;
        }

        // 供应商是否至少一个已资审，没有就不允许收保证金。
        int count = 0;
        // At least one supplier must have passed qualification review, or the deposit dialog has
        // nobody to collect from.
        for (DynamicObject dyna : col) {
            String supentrystatus = dyna.getString("supentrystatus");
            if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                count += 1;
            }
        }
        if (count == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商当前状态不是资审通过，无法收保证金。",
                                                                              "SouBidBillList_14", "scm-sou-formplugin")).toString());
            return;
        }

        // 打开收保证金弹出
        openDealPage("sou_rcvdeposit", souBillObj.getPkValue(), null);

        return;
    }

    /**
     * Returns the fully loaded bill only when exactly one row is selected. On zero or several rows
     * it shows a message and returns null, and callers just stop.
     */
    protected DynamicObject getSelectData() {
        //获取行数据
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        if (objects == null || objects.length != 1) {
            this.getView()
                    .showMessage(ResManager.loadKDString("有且只能选择一行分录操作。",
                                                         "SouBidBillList_15", "scm-sou-formplugin"));
            return null;
        }
        DynamicObject[] objs = this.getSelectData(objects);
        // Guards against the load returning no row, for example when the selected bill no longer
        // exists.
        return objs.length > 0 ? objs[0] : null;
    }

    protected DynamicObject[] getSelectData(Object[] ids) {
        List<Object> idList = new ArrayList<Object>();
        // A null ids argument falls back to the current list selection.
        if (ids != null) {
            Collections.addAll(idList, ids);
        } else {
            //获取行数据
            BillList list = this.getView().getControl("billlistap");
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            Collections.addAll(idList, objects);
        }

        //获取字段过滤器
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);
        selectFields += ",supquoentry.id,supquoentry.supentrystatus";

        // Builds the nested filter form {"id": {"in": idList}} that ORMUtil.load expects,
        // selecting every requested bill in one call.
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);

        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idList);
        filterMap.put("id", idMap);
        return ORMUtil.load("sou_bidbill", selectFields, filterMap);
    }

    public void push1688(ItemClickEvent evt) {
    }

    /**
     * Runs after the toeasorder operation on all selected rows. It looks up conversion rules to
     * orders and opens a list where the user picks one.
     */
    protected void toOrder() {
        IFormView view = this.getView();
        // 是否已选择数据
        BillList list = this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dynamicObjs = this.getSelectData(pks);
        if (null == dynamicObjs) {
            view.showMessage(ResManager.loadKDString("选中的单据不符合要求。",
                                                     "SouBidBillList_16", "scm-sou-formplugin"));
            return;
        }
        // 查询下游
        String inwareRules = SouBidBillUtil.getBotpRule(dynamicObjs, "order");
        if (StringUtils.isEmpty(inwareRules)) {
            view.showMessage(ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。",
                                                     "SouBidBillList_17", "scm-sou-formplugin"));
            return;
        }
        List<Object> orderRuleList = JSONArray.fromObject(inwareRules);
        if (!orderRuleList.isEmpty()) {
            // The keys go through the dialog as one string. closedCallBack later splits it on
            // commas, so objs2str and str2objs must use the same separator.
            this.openBotpListPage(CommonUtil.objs2str(pks), orderRuleList, "order");
        }
    }

    /**
     * 打开下游单据选择列表
     *
     * @param pkStr 选中单据主键串
     * @param ruleList 转换规则
     * @param toBillType 目标单据类型
     */
    protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        // The botp list form reads these three keys. Its return data must carry "rule" and "pkstr"
        // for closedCallBack to push orders.
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr",pkStr);
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each branch matches an actionId given to a CloseCallBack opened from this plugin. The
        // deadline, deposit-refund and terminate callbacks go to default and only refresh.
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                Object botpListCondition = closedCallBackEvent.getReturnData();
                // Closing the rule list without a choice returns null. The early return also skips
                // the refresh below, as does a missing rule.
                if (botpListCondition == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) botpListCondition;
                Object ruleNumber = result.get("rule");
                if (ruleNumber == null) {
                    return;
                }
                // Rebuilds the original selection from the "pkstr" string passed in
                // openBotpListPage. The push then uses those bills, not whatever is selected when
                // the dialog closes.
                Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
                pushOrder(pks, String.valueOf(ruleNumber));
                break;
            case "comfirmaction":
                // The qualification dialog may have changed supplier statuses, so the view is
                // updated before the shared refresh.
                this.getView().updateView();
                break;
            default:
                break;
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Reloads the bills by id so the push works on full data, then delegates the conversion to
     * SouBidBillUtil with the chosen rule number.
     */
    private void pushOrder(Object[] pks, String botpNumber) {
        DynamicObject[] objs = this.getSelectData(pks);
        IFormView view = this.getView();
        SouBidBillUtil.toOrder(objs, botpNumber, view);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // Entering the bid hall is checked before the operation runs. The audit status is read
        // fresh from the database rather than trusted from the loaded bill.
        if ("bidhall".equals(operate)) {
            // 判断所选中的竟价定标单是否是审核状态
            DynamicObject bidBill = this.getSelectData();

            if (bidBill != null) {
                DynamicObject query = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus",
                        new QFilter[]{new QFilter("id", "=", bidBill.getLong("id"))});
                // If the bill is no longer found, query is null and the operation goes ahead. Only
                // a found bill that is not audited is blocked.
                if (query != null && !BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("审核状态的竞价发布单才能进入竞价大厅。",
                                                    "SouBidBillEditPlugin_23", "scm-sou-formplugin"));
                    args.setCancel(true);
                }
            } else {
                // No valid single selection also cancels; getSelectData has already told the user
                // why.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Handlers run when the operation succeeded or returned no result at all. A failed
        // operation skips every dispatch below.
        if (null == afterDoOperationEventArgs.getOperationResult() || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            switch (operateKey) {
                case "bidhall":
                    // The bill is selected again here. beforeDoOperation already made sure exactly
                    // one audited bill was chosen, so this call should return it.
                    SouBidBillUtil.openBidHall("sou_bidbill", getView(), this.getSelectData(), null);
                    break;
                case "bidalertdate":
                    // 是否已选择数据
                    DynamicObject bidBill = this.getSelectData();
                    if (null == bidBill) {
                        return;
                    }
                    // The "bidAlertDate" callback has no case of its own in closedCallBack, so
                    // closing this dialog only refreshes the list.
                    SouBidBillUtil.bidAlertDate(this.getView(), bidBill, new CloseCallBack(this, "bidAlertDate"));
                    break;
                case "supaudit":
                    supQulify();
                    break;
                case "bidcash":
                    recDeposit();
                    break;
                case "terminate":
                    terminate();
                    break;
                case "mytrackdown":
                    trackDown();
                    break;
                case "returncash":
                    retDeposit();
                    break;
                case "toeasorder":
                    toOrder();
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Runs after the returncash operation. The zero-deposit check comes before the status check,
     * so a bill with no deposit always gets the zero message, whatever its status.
     */
    private void retDeposit() {
        // 是否已选择数据
        DynamicObject souBillCfmObj = this.getSelectData();
        if (souBillCfmObj == null) {
            return;
        }
        IFormView view = this.getView();
        String bidStatus = souBillCfmObj.getString("bidstatus");
        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillCfmObj.get("cashdeposit")); // 保证金
        // 保证金为零，无须退保证金
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showErrorNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须退保证金。",
                                                                                "SouBidBillCfmList_3", "scm-sou-formplugin")).toString());
            return;
        }
        // Refunds are allowed only once the bid is confirmed, executed or ended. For example, a
        // bill still in ENROLMENT is refused.
        if (!(bidStatus.equals(BidStatusEnum.CONFIRMED.getVal())
                || bidStatus.equals(BidStatusEnum.EXECUTED.getVal())
                || bidStatus.equals(BidStatusEnum.END.getVal()))) {
            view.showErrorNotification(new LocaleString(
                    ResManager.loadKDString(
                                            "未定标或流标，无法退保证金。",
                                            "SouBidBillCfmList_4", "scm-sou-formplugin")).toString());
            return;
        }
        // Passes an empty "curr" and the "tblcashActionId" callback, which closedCallBack handles
        // only with its final refresh.
        openDealPage("sou_retdeposit", souBillCfmObj.getPkValue(), "tblcashActionId", "", ShowType.Modal);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind of the list, so bid statuses are recalculated before the user
        // acts on the displayed rows.
        SouBidBillUtil.updateBidStatus();
    }

    /**
     * Overrides the inherited filter hook with an empty body, so no filter is added to the list
     * query here.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

    }

    //终止(流标)
    private void terminate() {
        // 是否已选择数据
        DynamicObject souBillCfmObj = this.getSelectData();
        if (souBillCfmObj == null) {
            return;
        }
        // 是否流标了
        String bidStatus = souBillCfmObj.getString("bidstatus");
        // An ended bid cannot be paused, ended early or failed again, so the exception form is not
        // opened.
        if (bidStatus.equals(BidStatusEnum.END.getVal())) {
            this.getView().showErrorNotification(new LocaleString(
                    ResManager.loadKDString(
                                            "已流标的项目不允许再暂停、提前结束、项目流标。",
                                            "SouBidBillCfmList_1", "scm-sou-formplugin")).toString());
            return;
        }
        // The "tblterminateActionId" callback falls to the default case in closedCallBack, so
        // closing the form just refreshes the list.
        openDealPage("sou_exception", souBillCfmObj.getPkValue(), "tblterminateActionId", "", ShowType.Modal);
    }
}
