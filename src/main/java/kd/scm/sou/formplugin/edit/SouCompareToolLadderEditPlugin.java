/*
 * Form plugin for a price-comparison screen that shows tiered (ladder) prices. initialize ties the
 * operation columns of the quote and compare-price grids to the operation keys "ladderop" and
 * "ladder", and subscribes to bind events of the quote-header and quote grids. When the
 * quote-header grid binds, supplier rows that share an IP are styled. When quote rows bind, their
 * tiers are read from sou_quote and cached as JSON in ladderinfo2_tag. beforeDoOperation opens the
 * sou_inquiryladder_price dialog: for "ladderop" it uses that cached JSON, so the quote grid must
 * have been bound first, and for "ladder" it queries sou_compare on demand.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.soucore.entity.LadderPriceInfo;
import kd.scm.soucore.func.SouOperationUnVisiblePackDataListener;
import kd.scm.soucore.helper.LadderPriceHelper;

/**
 * @DESCRIPTION 做阶梯价界面插件
 */
public class SouCompareToolLadderEditPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = this.getControl("quote_entry");
        EntryGrid comparepriceEntry = this.getControl("compareprice_entry");

        // The keys "ladderop" and "ladder" given here are the operation keys that
        // beforeDoOperation branches on, so renaming one side requires renaming the other.
        SouOperationUnVisiblePackDataListener LadderOpListener = new SouOperationUnVisiblePackDataListener("operationcolumnap2", "ladderop", "1", "maintainladder2", null);
        SouOperationUnVisiblePackDataListener comparepriceOpListener = new SouOperationUnVisiblePackDataListener("operationcolumnap", "ladder", "1", "maintainladder5", null);
        entryGrid.addPackageDataListener(LadderOpListener);
        comparepriceEntry.addPackageDataListener(comparepriceOpListener);

        //渲染报价头报价Ip
        EntryGrid quoHeadyGrid = this.getControl("quohead_entry");
        // The compare-price grid is not registered for binding, so it never caches tiers, and the
        // "ladder" operation has to query them when clicked.
        quoHeadyGrid.addDataBindListener(this);
        entryGrid.addDataBindListener(this);

    }


    /**
     * 报价头列表标记重复ip，报价列表写入阶梯价
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        Object source = e.getSource();

        // Bind events can come from other control types, and only EntryGrid exposes the entry key
        // used for dispatch below.
        if(!(source instanceof EntryGrid))
            return;

        EntryGrid entryGrid=(EntryGrid) source;
        String entryKey=entryGrid.getEntryKey();

        if("quohead_entry".equals(entryKey)) {
            //报价准备下列表重复ip
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("quohead_entry");
            EntryGrid quoHeadyGrid = this.getControl("quohead_entry");
            // The whole quohead_entry collection is passed rather than only the bound rows, so a
            // repeated IP is found across every supplier row, not just the visible page.
            IPRepeatHelper.updateIPCellStyle(dynamicObjectCollection, quoHeadyGrid, "supplier4_id", "ipaddress4");
        }else if("quote_entry".equals(entryKey)){
            //阶梯价设置，更新ladderinfo2_tag字段暂存阶梯价JSON
            //entryid2为报价行的单据体ID标识,billid2为报价单的单据ID标识
            List<RowDataEntity> rows = e.getRows();

            // Sets drop duplicate IDs before they reach the IN filters. Blank IDs are skipped, but
            // a non-numeric ID makes Long.valueOf throw NumberFormatException and aborts the
            // binding.
            Set<Long> entryIds=new HashSet<>();
            Set<Long> billIds=new HashSet<>();
            for(RowDataEntity row:rows){
                DynamicObject dataEntity =row.getDataEntity();
                String entryId=  dataEntity.getString("entryid2");
                String billId=dataEntity.getString("billid2");
                if(StringUtils.isNotBlank(entryId)) {
                    entryIds.add(Long.valueOf(entryId));
                }
                if(StringUtils.isNotBlank(billId)) {
                    billIds.add(Long.valueOf(billId));
                }
            }
            // Both filters need at least one value, so without an entry ID or a bill ID no query
            // runs and no row gets a tag.
            if(entryIds.isEmpty() || billIds.isEmpty()) {
                return;
            }

            // Rows must match both ID sets, and at least one of the two tier prices must be
            // positive. Tiers where both the tax-exclusive and tax-inclusive price are zero or
            // empty are never returned.
            QFilter qFilter = new QFilter("materialentry.id", "in", entryIds);
            qFilter.and("id", "in", billIds);
            QFilter qFilter1 = new QFilter("materialentry.laddersubentry.ladderprice", ">", BigDecimal.ZERO);
            qFilter.and(qFilter1.or("materialentry.laddersubentry.laddertaxprice", ">", BigDecimal.ZERO));
            // The aliases flatten the sub-entry columns to plain names for the converter. Sorting
            // by the sub-entry seq keeps each row's tiers in the order they were entered.
            DynamicObjectCollection souQuote = QueryServiceHelper.query("sou_quote",
                    "materialentry.id,"
                            + "materialentry.laddersubentry.ladderqtyfrom ladderqtyfrom,"
                            + "materialentry.laddersubentry.ladderqtyto ladderqtyto,"
                            + "materialentry.laddersubentry.ladderunit ladderunit,"
                            + "materialentry.laddersubentry.ladderprice ladderprice,"
                            + "materialentry.laddersubentry.laddertaxprice laddertaxprice,"
                            + "materialentry.laddersubentry.laddercurr laddercurr,"
                            + "materialentry.laddersubentry.ladderremark ladderremark", new QFilter[]{qFilter}, "materialentry.laddersubentry.seq ASC");

            // Keyed by the entry ID as a string, so the lookup with getString("entryid2") below
            // hits the same key. For example, if rows 101 and 102 are bound and only 101 has three
            // priced tiers, the map becomes {"101": [t1, t2, t3]}.
            Map<String, List<LadderPriceInfo>> ladderPriceInfoMap = new HashMap<>(8);

            for (DynamicObject quote : souQuote) {
                // 以报价行ID为键，归集该行的阶梯价列表
                List<LadderPriceInfo> ladderPriceInfos = ladderPriceInfoMap.computeIfAbsent(quote.getString("materialentry.id"), k -> new LinkedList<>());
                LadderPriceInfo ladderPriceInfo = LadderPriceHelper.convertFromDynamicObject(quote);
                ladderPriceInfos.add(ladderPriceInfo);
            }


            if(!ladderPriceInfoMap.isEmpty()){
                //根据entryid2,更新ladderinfo2_tag字段
                 for(RowDataEntity row:rows) {
                    DynamicObject dataEntity = row.getDataEntity();
                    String entryId = dataEntity.getString("entryid2");
                    if(StringUtils.isNotBlank(entryId)) {
                        List<LadderPriceInfo> ladderPriceInfos = ladderPriceInfoMap.get(entryId);
                        // A row with no priced tiers, like 102 in the example above, is skipped,
                        // so any earlier ladderinfo2_tag value on it is kept rather than cleared.
                        if(ladderPriceInfos==null || ladderPriceInfos.isEmpty()) continue;

                        // The list is stored as a JSON string, and the "ladderop" branch later
                        // passes that string to the dialog unchanged.
                        dataEntity.set("ladderinfo2_tag", SerializationUtils.toJsonString(ladderPriceInfos));
                    }

                }

            }


        }
    }

    /**
     * 操作执行前触发事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast assumes the operation source is an AbstractOperate; any other source would
        // throw ClassCastException.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if ("ladderop".equalsIgnoreCase(operateKey)) {
            // The tier JSON cached during binding is read from the focused quote row; if none was
            // cached, the operation silently shows nothing.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("quote_entry");
            Object value = this.getModel().getValue("ladderinfo2_tag", currentRowIndex);
            if (value == null || value.toString().isEmpty())
                return;

            Map<String, Object> param = new HashMap<>();
            // Both branches send the same parameter keys, so the dialog always receives tiers as a
            // JSON string together with the header tax type.
            param.put("ladderPriceInfos", value);
            param.put("taxtype", this.getModel().getValue("taxtype"));
            OpenFormUtil.openDynamicPage(this.getView(), "sou_inquiryladder_price", ShowType.Modal, param, null);
        } else if ("ladder".equalsIgnoreCase(operateKey)){
            // The compare-price row only carries its entry ID in entryid5, and the tiers are
            // loaded live. A non-numeric value makes Long.valueOf throw NumberFormatException.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("compareprice_entry");
            Object value = this.getModel().getValue("entryid5", currentRowIndex);
            if (value == null || value.toString().isEmpty())
                return;

            // This filter is narrower than the quote query: a single entry, no bill filter, and
            // the same rule that at least one tier price must be positive.
            QFilter qFilter = new QFilter("materialentry.id", "=", Long.valueOf(value.toString()));
            QFilter qFilter1 = new QFilter("materialentry.laddersubentry.ladderprice", ">", BigDecimal.ZERO);
            qFilter.and(qFilter1.or("materialentry.laddersubentry.laddertaxprice", ">", BigDecimal.ZERO));
            DynamicObjectCollection ladderInfos = QueryServiceHelper.query("sou_compare",
                    "materialentry.id,materialentry.laddersubentry.ladderqtyfrom ladderqtyfrom,"
                            + "materialentry.laddersubentry.ladderqtyto ladderqtyto,"
                            + "materialentry.laddersubentry.ladderunit ladderunit,"
                            + "materialentry.laddersubentry.ladderprice ladderprice,"
                            + "materialentry.laddersubentry.laddertaxprice laddertaxprice,"
                            + "materialentry.laddersubentry.laddercurr laddercurr,"
                            + "materialentry.laddersubentry.ladderremark ladderremark", new QFilter[]{qFilter}, "materialentry.laddersubentry.seq asc");

            List<LadderPriceInfo> ladderPriceInfos = new LinkedList<>();
            for (DynamicObject ladderInfo : ladderInfos){
                LadderPriceInfo ladderPriceInfo = LadderPriceHelper.convertFromDynamicObject(ladderInfo);
                ladderPriceInfos.add(ladderPriceInfo);
            }
            // When no priced tier exists for the row, no dialog opens and the user gets no
            // message.
            if (!ladderPriceInfos.isEmpty()){
                Map<String, Object> param = new HashMap<>();
                param.put("ladderPriceInfos", SerializationUtils.toJsonString(ladderPriceInfos));
                param.put("taxtype", this.getModel().getValue("taxtype"));
                OpenFormUtil.openDynamicPage(this.getView(), "sou_inquiryladder_price", ShowType.Modal, param, null);
            }

        }

    }
}
