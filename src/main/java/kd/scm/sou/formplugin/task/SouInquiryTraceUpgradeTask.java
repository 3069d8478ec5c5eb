/*
 * Back-fills the inquiry trace columns (finquiryid, finquiryentryid) on quote and compare material
 * entries whose inquiryentryid is still 0. execute runs the quote pass first and the compare pass
 * second, and that order matters: the compare pass only copies values from quote entries that
 * already hold a non-zero inquiryentryid. Each pass pages through entries by ascending entry id
 * with a cursor, resolves the inquiry source for the page, and writes it with a batch UPDATE on
 * the pur route. A pass stops when a page comes back empty, after MAX_ITERATIONS pages, or after
 * MAX_IDLE_BATCHES pages in a row with nothing to write.
 */
package kd.scm.sou.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 询价追溯字段数据升级定时任务
 *
 * 目前历史数据 询价id=0,询价分录id=0
 *
 * 目标：将报价单(sou_quote)和比价单(sou_compare)分录的询价追溯字段填充完整。
 * - 报价单分录：finquiryid 和 finquiryentryid 关联寻源询价单
 * - 比价单分录：finquiryid 和 finquiryentryid 关联寻源询价单（通过报价单追溯）
 */
public class SouInquiryTraceUpgradeTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(SouInquiryTraceUpgradeTask.class);
    /**
     * Page size for both entry queries; it also caps how many bill and entry ids go into one BOTP
     * lookup.
     */
    private static final int BATCH_SIZE = 500;
    /** 数据库路由键 */
    private static final String DB_KEY = "pur";

    /** 最大迭代轮次，防止数据异常导致死循环 */
    private static final int MAX_ITERATIONS = 10000;

    /**
     * 连续空转轮次上限
     * 当 cursor 推进但当前批无实际可更新数据（query返回有数据但BOTP全lost等），
     * 连续 MAX_IDLE_BATCHES 轮无任何更新，强制中断防止死循环。
     */
    private static final int MAX_IDLE_BATCHES = 10;
    private static final String SOU_QUOTE = "sou_quote";
    private static final String SOU_COMPARE = "sou_compare";

    /**
     * The two counts reported here are numbers of rows submitted to the batch UPDATE, not rows the
     * database reports as changed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        log.info("===== 询价追溯字段数据升级任务开始 =====");
        int quoteUpdated = upgradeQuoteEntries();
        log.info("报价单分录升级完成，共处理 {} 条", quoteUpdated);
        int compareUpdated = upgradeCompareEntries();
        log.info("比价单分录升级完成，共处理 {} 条", compareUpdated);
        log.info("===== 数据升级完成：报价单 {} 条, 比价单 {} 条 =====", quoteUpdated, compareUpdated);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(ResManager.loadKDString("报价单升级条数", "SouInquiryTraceUpgrade_1", "scm-sou-formplugin"), quoteUpdated);
        customParams.put(ResManager.loadKDString("比价单升级条数", "SouInquiryTraceUpgrade_2", "scm-sou-formplugin"), compareUpdated);
        feedbackCustomdata(customParams);
    }

    /**
     * 升级报价单分录
     * 通过BOTP查找源单追溯链路，回填 finquiryid 和 finquiryentryid
     *
     * 使用 cursor 分页只查一遍数据，内存分批查BOTP 和 更新
     *
     * @return 更新条数
     */
    private int upgradeQuoteEntries() {
        int totalUpdated = 0;
        long lastEntryId = 0L;
        int iterations = 0; int idleBatches = 0;

        while (true) {
            if (++iterations > MAX_ITERATIONS) {
                log.warn("报价单升级：已达最大迭代次数 {}，强制中断，cursor={}", MAX_ITERATIONS, lastEntryId);
                break;
            }

            // 使用 cursor 分页查询一批报价单分录，只查这一次
            Map<Long, Set<Long>> billToEntryIds = new LinkedHashMap<>();
            // Returns the highest entry id read, or the old cursor unchanged when no row matched,
            // so an empty map is the only end signal needed here.
            lastEntryId = queryQuoteEntryBatch(lastEntryId, billToEntryIds);

            if (billToEntryIds.isEmpty()) {
                // 查询返回 0 条，确认没有更多待升级数据，结束循环
                break;
            }

            // 使用本批次 billToEntryIds 查询 BOTP 追溯链路
            Set<Long> allBillIds = billToEntryIds.keySet();
            Set<Long> allEntryIds = billToEntryIds.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toSet());

            // An empty result here can mean no links were found or that the BOTP call failed,
            // since resolveByBotp swallows its exception; both cases count as idle.
            Map<Long, long[]> botpResults = resolveByBotp(allBillIds, allEntryIds);

            if (!botpResults.isEmpty()) {
                // 构建本批次批量更新参数
                List<Object[]> updateParams = new ArrayList<>(botpResults.size());
                // Parameter order must match the placeholders: inquiry bill id, inquiry entry id,
                // then the quote entry id for the WHERE clause.
                botpResults.forEach((quoteEntryId, inquiryInfo) ->
                        updateParams.add(new Object[]{inquiryInfo[0], inquiryInfo[1], quoteEntryId}));

                executeBatchUpdate("UPDATE T_PUR_QUOTENTRY SET finquiryid = ?, finquiryentryid = ? WHERE fentryid = ?", updateParams);
                totalUpdated += updateParams.size();
                idleBatches = 0;
            } else {
                // 本批次虽有待处理数据但BOTP无结果 → 连续空转计数
                if (++idleBatches >= MAX_IDLE_BATCHES) {
                    log.warn("报价单升级：连续 {} 批次无实际更新，疑似异常，强制中断，cursor={}", idleBatches, lastEntryId);
                    break;
                }
            }

            log.info("报价单阶段进度：已处理 {} 条（第 {} 轮）", totalUpdated, iterations);
            // Progress stays fixed at 0 during the quote pass; only the message text changes.
            feedbackProgress(0, String.format(ResManager.loadKDString("报价单：已升级 %d 条。", "SouInquiryTraceUpgrade_3", "scm-sou-formplugin"), totalUpdated), null);
        }

        return totalUpdated;
    }

    /**
     * 分页查询报价单分录（cursor分页），每次最多 BATCH_SIZE 条
     * 同时填充 bill→entryIds 映射（用于BOTP批量追溯），返回下一批的 cursor（last entryId）
     */
    private long queryQuoteEntryBatch(long cursor, Map<Long, Set<Long>> billToEntryIds) {
        long lastEntryId = cursor;

        // Rows updated in earlier pages no longer match this filter, while the id > cursor
        // condition keeps unresolved rows from being fetched again.
        QFilter filter = new QFilter("materialentry.inquiryentryid", "=", 0L);
        if (cursor > 0) {
            filter = filter.and("materialentry.id", ">", cursor);
        }
        // Quote bills whose inquiryno equals a single space are left out of the upgrade.
        filter = filter.and("inquiryno", "!=", " ");

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                SOU_QUOTE,
                "id,materialentry.id",
                new QFilter[]{filter},
                "materialentry.id asc", BATCH_SIZE)) {
            for (Row row : ds) {
                long billId = row.getLong("id");
                long entryId = row.getLong("materialentry.id");
                // One bill can have several matching entries in a page, so each bill maps to a set
                // of entry ids, which is the shape loadLinkUpNodes expects.
                billToEntryIds.computeIfAbsent(billId, k -> new HashSet<>()).add(entryId);
                // Rows arrive sorted by entry id ascending, so this keeps the last id read as the
                // next cursor.
                if (entryId > lastEntryId) {
                    lastEntryId = entryId;
                }
            }
        }

        return lastEntryId;
    }

    /**
     * 批量 BOTP 追溯：传入批次 billIds 和 entryIds，返回 quoteEntryId -> [srcBillId, srcEntryId]
     */
    private Map<Long, long[]> resolveByBotp(Set<Long> billIds, Set<Long> entryIds) {
        Map<Long, long[]> resultMap = new HashMap<>();
        try {
            OperateOption optionSS = OperateOption.create();
            // The option name and value are passed to the BOTP tracker as given.
            optionSS.setVariableValue("botp_track_only_dirt_link", "true");

            List<BFRowLinkUpNode> srcList = BFTrackerServiceHelper.loadLinkUpNodes(
                    SOU_QUOTE, "materialentry",
                    billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), optionSS);

            for (BFRowLinkUpNode node : srcList) {
                // Each link-up node stands for one quote entry; its source nodes are the upstream
                // rows linked to it.
                long quoteEntryId = node.getRowId().getEntryId();
                node.getSNodes().forEach((k, v) -> {
                    long srcBillId = v.getRowId().getBillId();
                    long srcEntryId = v.getRowId().getEntryId();
                    // Sources with entry id 0 are skipped; if a quote entry has several non-zero
                    // sources, the last one visited overwrites the earlier ones.
                    if (srcEntryId != 0) {
                        resultMap.put(quoteEntryId, new long[]{srcBillId, srcEntryId});
                    }
                });
            }
        } catch (Exception e) {
            // The error is logged and the map is returned as far as it was filled, so a failure in
            // the middle of the loop can still give a partial result.
            log.error("BOTP 回溯失败，billIds.size={}, entryIds.size={}", billIds.size(), entryIds.size(), e);
        }
        return resultMap;
    }

    /**
     * 升级比价单分录
     * 比价单追溯链路：比价单分录 → 报价单分录（srcentryid） → 寻源询价单（通过finquiryid/finquiryentryid）
     *
     */
    private int upgradeCompareEntries() {
        int totalUpdated = 0;
        long lastEntryId = 0L;
        int iterations = 0; int idleBatches = 0;

        while (true) {
            if (++iterations > MAX_ITERATIONS) {
                log.warn("比价单升级：已达最大迭代次数 {}，强制中断，cursor={}", MAX_ITERATIONS, lastEntryId);
                break;
            }

            // 查询比价单分录（cursor分页），获取 entryId → srcEntryId
            Map<Long, Long> entryToQuoteEntryId = new LinkedHashMap<>();
            long previousCursor = lastEntryId;
            lastEntryId = queryCompareEntryBatch(lastEntryId, entryToQuoteEntryId);
            // Entry ids are positive, so an unchanged cursor means the page returned no rows at
            // all, including rows that were dropped for a zero srcentryid.
            if (lastEntryId == previousCursor) {
                // cursor 未推进，说明查询返回 0 条，没有更多待升级数据
                break;
            }

            // 批量查询这些 srcEntryId 对应的报价单分录是否已追溯到寻源询价单
            Set<Long> srcQuoteEntryIds = new HashSet<>(entryToQuoteEntryId.values());
            srcQuoteEntryIds.remove(0L);

            // Only quote entries upgraded by the first pass, or earlier, come back, so the quote
            // pass has to finish before this step runs.
            Map<Long, long[]> quoteTraceMap = queryUpgradedQuoteEntries(srcQuoteEntryIds);

            // 构建本批次比价单批量更新参数
            List<Object[]> updateParams = new ArrayList<>();
            for (Map.Entry<Long, Long> entry : entryToQuoteEntryId.entrySet()) {
                long compareEntryId = entry.getKey();
                Long srcQuoteEntryId = entry.getValue();
                // Compare entries whose source quote entry is still unresolved are skipped and,
                // with the cursor already past them, are not revisited in this run.
                long[] inquiryInfo = quoteTraceMap.get(srcQuoteEntryId);
                if (inquiryInfo != null) {
                    updateParams.add(new Object[]{inquiryInfo[0], inquiryInfo[1], compareEntryId});
                }
            }

            if (!updateParams.isEmpty()) {
                executeBatchUpdate("UPDATE T_PUR_COMPARENTRY SET finquiryid = ?, finquiryentryid = ? WHERE fentryid = ?", updateParams);
                totalUpdated += updateParams.size();
                idleBatches = 0;
            } else {
                // 本批次虽有待处理数据但quoteTraceMap无结果 → 连续空转计数
                if (++idleBatches >= MAX_IDLE_BATCHES) {
                    log.warn("比价单升级：连续 {} 批次无实际更新，疑似异常，强制中断，cursor={}", idleBatches, lastEntryId);
                    break;
                }
            }

            log.info("比价单阶段进度：已处理 {} 条（第 {} 轮）", totalUpdated, iterations);
            // Progress is fixed at 50 for the whole compare pass.
            feedbackProgress(50, String.format(ResManager.loadKDString("比价单：已升级 %d 条。", "SouInquiryTraceUpgrade_4", "scm-sou-formplugin"), totalUpdated), null);
        }

        return totalUpdated;
    }

    /**
     * 分页查询比价单分录（entryId > cursor），返回 entryId→srcEntryId 映射，并返回下一批的 cursor
     */
    private long queryCompareEntryBatch(long cursor, Map<Long, Long> entryToQuoteEntryId) {
        long lastEntryId = cursor;

        QFilter filter = new QFilter("materialentry.inquiryentryid", "=", 0L);
        if (cursor > 0) {
            filter = filter.and("materialentry.id", ">", cursor);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                SOU_COMPARE,
                "materialentry.id,materialentry.srcentryid",
                new QFilter[]{filter},
                "materialentry.id asc", BATCH_SIZE)) {
            for (Row row : ds) {
                long entryId = row.getLong("materialentry.id");
                String srcEntryIdStr = row.getString("materialentry.srcentryid");
                // For example, a blank value, null, or a non-numeric value gives 0, so that row is
                // not mapped but still moves the cursor forward.
                long srcEntryId = parseLongSafe(srcEntryIdStr);
                if (srcEntryId != 0) {
                    entryToQuoteEntryId.put(entryId, srcEntryId);
                }
                if (entryId > lastEntryId) {
                    lastEntryId = entryId;
                }
            }
        }

        return lastEntryId;
    }

    /**
     * 批量查询报价单分录中已升级（inquiryentryid != 0）的记录
     * @return 报价单分录id -> [inquiryid, inquiryentryid]
     */
    private Map<Long, long[]> queryUpgradedQuoteEntries(Set<Long> quoteEntryIds) {
        Map<Long, long[]> resultMap = new HashMap<>();
        // Skips the query when every compare row in the page lacked a usable srcentryid.
        if (quoteEntryIds.isEmpty()) {
            return resultMap;
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                SOU_QUOTE,
                "materialentry.id,materialentry.inquiryid,materialentry.inquiryentryid",
                new QFilter[]{
                        new QFilter("materialentry.id", "in", quoteEntryIds)
                                .and("materialentry.inquiryentryid", "!=", 0L)
                },
                null, -1)) {
            for (Row row : ds) {
                long entryId = row.getLong("materialentry.id");
                long inquiryId = row.getLong("materialentry.inquiryid");
                long inquiryEntryId = row.getLong("materialentry.inquiryentryid");
                resultMap.put(entryId, new long[]{inquiryId, inquiryEntryId});
            }
        }

        return resultMap;
    }

    /**
     * 使用 DBRoute.of(DB_KEY) 指定的库执行批量更新。
     */
    protected void executeBatchUpdate(String sql, List<Object[]> params) {
        // Protected so that the write path can be replaced; every update in both passes goes
        // through here to the route named by DB_KEY.
        DB.executeBatch(DBRoute.of(DB_KEY), sql, params);
    }

    /**
     * Returns 0 for null, blank or unparseable text; surrounding whitespace is trimmed, so " 123 "
     * gives 123.
     */
    private static long parseLongSafe(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
