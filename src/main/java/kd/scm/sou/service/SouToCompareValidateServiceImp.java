/*
 * Checks whether the requested lines of one inquiry can go to price comparison. It first looks up
 * the inquiry by bill number and may reject the whole inquiry with a message. Otherwise it reads
 * the inquiry's compare bills, which gives it the status "A" compare number and the requested
 * lines held by any other compare bill. It then scans the requested lines and records each blocked
 * line in the result's entry map. Success depends only on that map being empty.
 */
package kd.scm.sou.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;

/**
 * 询价分录有效性校验。
 * 询价单不存在、已终止（E），或除发起新一轮报价外仍在报价中（A）时整单无效，不登记分录结果；
 * 分录已终止（E）、已进入已提交/已审核的比价单，或除发起新一轮报价外尚未开标（A 报价中、F 已截止）时，该分录登记为无效分录。
 * 询价单存在保存状态的比价单时返回其单号，供比价时在其上改单。
 */
public class SouToCompareValidateServiceImp implements ISouToCompareValidateService {

    /** 发起新一轮报价 */
    private static final String SCENE_TURNS = "1";

    @Override
    public SouInquiryValidateInfo effectiveInquiryEntry(String inquiryBillNo, Set<Long> inquiryEntryIds, String scene) {
        // The bill number is set before any check, so a failed result still names the inquiry it
        // refers to.
        SouInquiryValidateInfo info = new SouInquiryValidateInfo();
        info.setInquiryNo(inquiryBillNo);
        QFilter billnoFilter = new QFilter("billno", "=", inquiryBillNo);
        // queryOne returns null when no bill has this number. The same filter is reused in the
        // line query further down.
        DynamicObject inquiry = QueryServiceHelper.queryOne("sou_inquiry", "id,bizstatus", new QFilter[]{billnoFilter});
        if (inquiry == null) {
            return fail(info, ResManager.loadKDString("询价单（编号：{0}）不存在。", "SouToCompareValidateServiceImp_0",
                    "scm-sou-formplugin", inquiryBillNo));
        }
        String bizStatus = inquiry.getString("bizstatus");
        if ("E".equals(bizStatus)) {
            return fail(info, ResManager.loadKDString("询价单（编号：{0}）的项目已终止。", "SouToCompareValidateServiceImp_1",
                    "scm-sou-formplugin", inquiryBillNo));
        }
        // Scene "1" lets a still-quoting inquiry through. Any other scene, null included, fails an
        // inquiry in status "A".
        if (!SCENE_TURNS.equals(scene) && "A".equals(bizStatus)) {
            return fail(info, ResManager.loadKDString("询价单（编号：{0}）的项目状态为“报价中”。", "SouToCompareValidateServiceImp_2",
                    "scm-sou-formplugin", inquiryBillNo));
        }

        // 比价单：保存状态的供改单，已提交/已审核的锁定其分录
        Map<Long, String> lockedEntries = new HashMap<>();
        // Each result row is one compare-bill line, so a bill appears once per line. Rows come in
        // ascending id order, so with several status "A" bills the last one's number is the one
        // kept. A line held by several other bills keeps the number of the highest id.
        for (DynamicObject row : QueryServiceHelper.query("sou_compare", "billno,billstatus,materialentry.inquiryentryid inquiryentryid",
                new QFilter[]{new QFilter("inquiryno", "=", inquiryBillNo)}, "id asc")) {
            if ("A".equals(row.getString("billstatus"))) {
                info.setCompareNo(row.getString("billno"));
            } else if (inquiryEntryIds.contains(row.getLong("inquiryentryid"))) {
                lockedEntries.put(row.getLong("inquiryentryid"), row.getString("billno"));
            }
        }

        Map<Long, SouEntryValidateInfo> entryInfos = info.getSouEntryValidateInfoMap();
        // The filter limits the query to the requested lines of this inquiry. A requested id that
        // isn't found gets no record and so does not block success.
        for (DynamicObject row : QueryServiceHelper.query("sou_inquiry", "materialentry.id entryid,materialentry.entrybizstatus entrybizstatus",
                new QFilter[]{billnoFilter, new QFilter("materialentry.id", "in", inquiryEntryIds)})) {
            long entryId = row.getLong("entryid");
            String entryBizStatus = row.getString("entrybizstatus");
            String compareNo = lockedEntries.get(entryId);
            // An empty line status counts like "A" or "F". Scene "1" never marks a line as not
            // opened.
            boolean notOpened = !SCENE_TURNS.equals(scene)
                    && ("A".equals(entryBizStatus) || "F".equals(entryBizStatus) || entryBizStatus.isEmpty());
            // Example: a line in status "F" with no compare bill is recorded with a null compare
            // number under scene "2", but it passes under scene "1".
            if (compareNo != null || notOpened || "E".equals(entryBizStatus)) {
                entryInfos.put(entryId, new SouEntryValidateInfo(entryId, compareNo));
            }
        }
        // A status "A" compare number found above never affects success.
        info.setSuccess(entryInfos.isEmpty());
        return info;
    }

    /**
     * On an early failure the entry map stays empty and the same info object comes back.
     */
    private SouInquiryValidateInfo fail(SouInquiryValidateInfo info, String message) {
        info.setSuccess(false);
        info.setMessage(message);
        return info;
    }
}
