/*
 * Drives a live bidding hall for one bid bill, whose id comes in as the custom parameter
 * "bidBillId". Every redraw reloads the bill and rewrites the status label, the countdown labels,
 * the latest-quote grid, the supplier ranking grid and the trend chart. Two countdown controls
 * both end in onCountDownEnd. The one-second "autorefresh_cd" re-arms itself and redraws when
 * isRefresh agrees. The first time the remaining time reaches zero, a bill still bidding is moved
 * to evaluating and saved. State that must outlive a request sits in the page cache: the tick
 * counter, the last seen pause time, the "firstEnd" flag and the rule values.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.entity.QuoRankingInfo;
import kd.scm.sou.common.helper.IPRepeatHelper;

/**
 * 报价大厅插件
 */
public class SouBidHallPlugin extends AbstractFormPlugin implements CountDownListener {

    /**
     * Name of the supplier quote entry; it is used only to add that entry's fields to the select
     * list in getSouBidBill.
     */
    private static final String SUPQUOENTRY = "supquoentry";
    /**
     * 报价信息单据体
     */
    private final static String QUOENTRY = "quoentry";
    /**
     * 异常处理
     */
    private final static String DEALEXCEPTION = "dealexception";

    /**
     * 查看全部
     */
    private final static String VIEWALL = "viewall";
    /**
     * 刷新按钮
     */
    private final static String REFRESH = "refresh";
    /**
     * 开启投标按钮
     */
    private final static String BIDSTART = "bidstart";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both countdowns send their end events to this plugin; each is null-checked, so a layout
        // that lacks either control still opens.
        CountDown countdown = (CountDown) this.getControl("countdownap");
        if (countdown != null) {
            countdown.addCountDownListener(this);
        }

        CountDown autorefresh_cd = (CountDown) this.getControl("autorefresh_cd");
        if (autorefresh_cd != null) {
            autorefresh_cd.addCountDownListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object image = evt.getSource();
        if (image instanceof Image) {
            String key = ((Image) image).getKey();
            // The page cache, keyed by the image control's key, holds the image path to preview;
            // when nothing is cached under that key, the preview field keeps its value.
            String s = this.getView().getPageCache().get(key);
            if (StringUtils.isNotEmpty(s)) {
                this.getModel().setValue("imageap", UrlService.getImageFullUrl(s));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            // Switching the ranking type reloads the bill and rebuilds both grids and the chart,
            // so the ranking is re-sorted in the new direction.
            case "rangkingtype":
                this.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCountDownEnd(CountDownEvent countDownEvt) {
        IPageCache cache = this.getPageCache();
        CountDown countDown = (CountDown) countDownEvt.getSource();
        // Auto-refresh branch: it fires once per second because the duration is reset to one at
        // the end of the branch.
        if ("autorefresh_cd".equals(countDown.getKey())) {
            String bidStatus = (String) this.getModel().getValue("bidstatusval");
            // isRefresh is only evaluated when the status is bidding, paused, evaluating or ended,
            // because of the short-circuit &&, so its tick counter only advances in those states.
            if ((bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal())
                    || bidStatus.equals(BidStatusEnum.EVALUATING.getVal())
                    || bidStatus.equals(BidStatusEnum.END.getVal())) && this.isRefresh()) {
                this.refresh();
            }
            // Re-arming with one second keeps the loop going; without it, auto-refresh would stop
            // after its first end.
            countDown.setDuration(1);
        }

        // The "firstEnd" flag makes this settlement run at most once per page. Until the flag is
        // set, every countdown end reloads the bill to check the remaining time.
        String firstEnd = cache.get("firstEnd");
        if (firstEnd == null) {
            DynamicObject bidBill = this.getSouBidBill();
            if (bidBill != null && SouBidHallUtil.getRestOfTime(bidBill) <= 0) {
                String bidStatus = bidBill.getString("bidstatus");
                int bidNum = bidBill.getInt("bidnum"); // 已投标供应商数量
                // Settles when time runs out on a bill still bidding, or on one already evaluating
                // with zero counted suppliers. Example: a bill still in bidding at zero is set to
                // evaluating, suppliers that never quoted are marked, bidnum is recounted, and the
                // bill is saved. A bill already evaluating with bidnum 3 is not saved; it is only
                // redrawn.
                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())
                        || ((bidNum == 0) && (bidStatus.equals(BidStatusEnum.EVALUATING.getVal())))) { // 招标中
                    bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    bidBill.set("bidnum", SouBidBillUtil.countQuoSup(bidBill)); // 更新已投标供应商数量
                    SouBidBillUtil.updateSupplierInfo(bidBill);
                    SaveServiceHelper.save(new DynamicObject[]{bidBill});
                }
                // The redraw runs even when nothing was saved, so the page shows the final state
                // once time is up.
                this.setBidStatus(bidBill);
                Set<QuoRankingInfo> quoRankingInfos = this.setSupQuoInfo(bidBill);
                this.setSupRankingInfo(quoRankingInfos);
                cache.put("firstEnd", "1");
            }
        }

        // After any countdown end, the IP cell styling of the latest-quote grid is applied again,
        // comparing the supplier_id and quoteipaddress columns.
        DynamicObjectCollection quoentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        IPRepeatHelper.updateIPCellStyle(quoentry, entryGrid, "supplier_id", "quoteipaddress");
    }

    /**
     * Decides whether an auto-refresh tick should reload. It returns true every fourth tick, or
     * once for each new pause.
     */
    public boolean isRefresh() {
        DynamicObject bidBill = this.getSouBidBill();
        if (null == bidBill) {
            return false;
        }

        // Tick counter trace: no value stores "1". Then "1" becomes "2", "2" becomes "3" and "3"
        // becomes "4". On the next call "4" is divisible by 4, so the counter resets to "1" and
        // the method returns true. With one-second ticks, that is a full reload about every four
        // seconds.
        String curSecond = this.getPageCache().get("curSecond");
        if (null != curSecond) {
            int curSecondInt = Integer.parseInt(curSecond);
            if (curSecondInt % 4 == 0) {
                curSecondInt = 1;
                this.getPageCache().put("curSecond", String.valueOf(curSecondInt));
                return true;
            }
            this.getPageCache().put("curSecond", String.valueOf(curSecondInt + 1));
        } else {
            this.getPageCache().put("curSecond", "1");
        }

        String delaytimeStr = this.getPageCache().get("delaytime");
        long delaytime = delaytimeStr == null ? 0 : Long.parseLong(delaytimeStr);

        // A pause shows as pausetime equal to pausestarttime. The pause time is cached under
        // "delaytime", so each distinct pause forces exactly one extra reload between the regular
        // four-tick ones.
        Date pausetime = bidBill.getDate("pausetime");
        Date pausestarttime = bidBill.getDate("pausestarttime");
        if (null != pausetime && null != pausestarttime && pausetime.getTime() == pausestarttime.getTime() && delaytime != pausetime.getTime()) {
            this.getPageCache().put("delaytime", String.valueOf(pausetime.getTime()));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            String opKey = e.getOperateKey();
            // Only after a successful "getsigninfo" operation is the sign-in info form opened
            // modally, with the same bid bill id passed on.
            if ("getsigninfo".equals(opKey)) {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Map<String, Object> param = parameter.getCustomParams();
                Object bidBillId = param.get("bidBillId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sou_bidsign_info");
                showParameter.setCustomParam("bidBillId", bidBillId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the page once, then arms auto-refresh at one second; the countdown loop in
        // onCountDownEnd takes over from here.
        this.bindData();
        this.setAutoRefreshTime(1);
    }

    private void bindData() {
        // With no "bidBillId", or no bill found, the page stays empty. isRefresh then also returns
        // false, so auto-refresh ticks do nothing.
        DynamicObject souBidBill = this.getSouBidBill();
        if (souBidBill == null) {
            return;
        }
        this.setTitle(souBidBill);
        this.setBidStatus(souBidBill);
        this.setRestOfTime(souBidBill);
        this.setBidRuleInfo(souBidBill);
        Set<QuoRankingInfo> quoRankingInfos = this.setSupQuoInfo(souBidBill);
        this.setSupRankingInfo(quoRankingInfos);
        this.setTendencyChartData(souBidBill);
        DynamicObject org = souBidBill.getDynamicObject("org");
        // A bill without an organisation stores 0L in the org field.
        this.getModel().setValue("org", org != null ? org.getPkValue() : 0L);
    }

    /**
     * Rebuilds the ranking grid from one quote per supplier, as chosen by setSupQuoInfo.
     */
    private void setSupRankingInfo(Set<QuoRankingInfo> quoRankingInfos) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<QuoRankingInfo> quoRankingInfosList = new ArrayList<>(quoRankingInfos);
        String rangkingtype = this.getModel().getDataEntity(true).getString("rangkingtype");

        // Sorting by quote date first matters because Collections.sort is stable. Suppliers that
        // QuoRankingInfo's own ordering treats as equal then keep the earlier quote date first, in
        // either direction.
        Collections.sort(quoRankingInfosList, Comparator.comparing(QuoRankingInfo::getQuoteDate));
        // Ranking type "1" uses QuoRankingInfo's natural order; any other value uses the reverse.
        if ("1".equals(rangkingtype)) {
            Collections.sort(quoRankingInfosList);
        } else {
            Collections.sort(quoRankingInfosList, Collections.reverseOrder());
        }

        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // Old ranking rows are deleted first, so the grid holds only the current ranking; ranks
        // are numbered from 1 in sorted order.
        model.deleteEntryData("supplierrankentry");
        for (QuoRankingInfo quoRankingInfo : quoRankingInfosList) {
            ts.set("ranking", i + 1, i);
            ts.set("ranksupplier", quoRankingInfo.getSupplierId(), i);
            ts.set("rankquoteamount", quoRankingInfo.getQuoteAmount(), i);
            ts.set("reducepctamount", quoRankingInfo.getReduceamt(), i);
            ts.set("rankquotetime", quoRankingInfo.getQuoteDate(), i);
            i++;
        }

        // Rows are created in init mode, and updateView then pushes the rebuilt entry to the
        // client.
        model.beginInit();
        model.batchCreateNewEntryRow("supplierrankentry", ts);
        model.endInit();
        this.getView().updateView("supplierrankentry");
    }

    /**
     * 设置标题文字
     */
    private void setTitle(DynamicObject quoBidBill) {
        IFormView view = this.getView();
        DynamicObject org = quoBidBill.getDynamicObject("org");
        String name = quoBidBill.getString("name");
        Label titleLable = (Label) view.getControl("title");
        // The title shows the bill name followed by the initiating organisation's name.
        titleLable.setText(MessageFormat.format(ResManager.loadKDString("{0}（发起方：{1}）",
                "SouBidHallPlugin_0", "scm-sou-formplugin"), name, org.getString("name")));
    }

    /**
     * 获取招标单据
     */
    private DynamicObject getSouBidBill() {
        // Loads the bill fresh on each call, so every caller sees what was last saved. Returns
        // null without the parameter or when no bill matches.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if (bidBillIdObj == null) {
            return null;
        }
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        // The id parameter may arrive as a number or a string; both are turned into a Long via
        // String.valueOf.
        idMap.put("=", Long.valueOf(String.valueOf(bidBillIdObj)));
        params.put("id", idMap);

        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "quoentry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", SUPQUOENTRY, false);
        // The header fields and the material, quote and supplier-quote entries are selected, with
        // quotes ordered by quote date descending.
        DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params, "quoentry.quotedate desc");
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * 设置剩余时间
     */
    private void setRestOfTime(DynamicObject quoBidBill) {
        IFormView view = this.getView();
        String bidStatus = quoBidBill.getString("bidstatus");
        CountDown countdown = (CountDown) this.getControl("countdownap");

        long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill); // 距离招标结束时间
        // Splits the remaining milliseconds into parts. Example: 90,061,000 ms gives 1 day, then
        // 3,661,000 ms left gives 1 hour, then 61,000 ms gives 1 minute and 1 second. The labels
        // show only hours, minutes and seconds.
        long days = restOfTime / (24 * 60 * 60 * 1000);
        long hours = (restOfTime - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (restOfTime - days * (24 * 60 * 60 * 1000) - hours * (60 * 60 * 1000)) / (60 * 1000);
        long second = (restOfTime / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60);

        Label hoursLable = (Label) view.getControl("hours");
        if (hoursLable != null) {
            hoursLable.setText(String.valueOf(hours));
        }

        Label minutesLable = (Label) view.getControl("minutes");
        if (minutesLable != null) {
            minutesLable.setText(String.valueOf(minutes));
        }

        Label secondsLable = (Label) view.getControl("seconds");
        if (secondsLable != null) {
            secondsLable.setText(String.valueOf(second));
        }

        if (countdown != null) {
            // The countdown runs in whole seconds. It is paused when nothing remains, and also
            // whenever the bill is paused.
            countdown.setDuration((int) (restOfTime / 1000));
            if (restOfTime == 0) {
                countdown.pause();
            }
        }
        if (countdown != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) { //招标暂停，倒计时暂停
            countdown.pause();
        }
    }

    /**
     * 设置招标规则信息
     */
    private void setBidRuleInfo(DynamicObject quoBidBill) {
        IPageCache cache = this.getPageCache();
        IFormView view = this.getView();
        // Shows the bid rules on labels and model fields, then caches the values used to check
        // quotes.
        Date openDate = quoBidBill.getDate("opendate");
        this.getModel().setValue("opendate", openDate);

        int bidTime = quoBidBill.getInt("bidtime");
        Label bidtimeLable = (Label) view.getControl("bidtime");
        bidtimeLable.setText(
                MessageFormat.format(ResManager.loadKDString("{0}分钟", "SouBidHallPlugin_1", "scm-sou-formplugin"),
                        bidTime));

        int lasttime = quoBidBill.getInt("lasttime");
        // The delay panel, with last-time and delay-time labels, is shown only when lasttime is
        // positive.
        if (lasttime > 0) {
            Label lasttimeLabel = (Label) view.getControl("lasttime");
            lasttimeLabel.setText(String.valueOf(lasttime));

            Label delaytimeLable = (Label) view.getControl("delaytime");
            delaytimeLable.setText(quoBidBill.getString("delaytime"));

            this.getView().setVisible(Boolean.TRUE, "delayflexpanelap1");

        } else {
            this.getView().setVisible(Boolean.FALSE, "delayflexpanelap1");
        }

        DynamicObject curr = quoBidBill.getDynamicObject("curr");
        BigDecimal bid = BigDecimal.ZERO;
        String sign = "";
        if (curr != null) {
            sign = curr.getString("sign");
            this.getModel().setValue("currency", curr.getPkValue());
            int precision = (int) curr.get("amtprecision");
            // The amount is rounded half-up to the currency's precision. For example, 12.345 at
            // precision 2 becomes 12.35. Without a currency the amount keeps its stored scale.
            bid = new BigDecimal(String.valueOf(quoBidBill.get("sumtaxamount"))).setScale(precision, BigDecimal.ROUND_HALF_UP);
        } else {
            bid = new BigDecimal(String.valueOf(quoBidBill.get("sumtaxamount")));
        }
        // The model field gets the rounded amount, and the same value's text is cached as
        // "sumTaxamount".
        view.getModel().setValue("sumtaxamount", bid);
        String sumTaxamount = bid.toString();

        Label reducetypeLable = (Label) view.getControl("reducetype");
        String reduceType = quoBidBill.getString("reducetype");
        // Reduce type "A" is labelled as a percentage and "B" as an amount in the currency sign.
        // Any other value leaves the label as it was.
        if (reduceType.equals("A")) {
            reducetypeLable.setText(ResManager.loadKDString("按比例(%)", "SouBidHallPlugin_3", "scm-sou-formplugin"));
        } else if (reduceType.equals("B")) {
            reducetypeLable.setText(MessageFormat
                    .format(ResManager.loadKDString("按金额（{0}）", "SouBidHallPlugin_4", "scm-sou-formplugin"), sign));
        }

        DynamicProperty property = quoBidBill.getDynamicObjectType().getProperty("quotationtrend");
        // Applied only when quotationtrend is a combo field; the label shows the item name for the
        // stored value.
        if (property instanceof ComboProp) {
            String trend = quoBidBill.getString("quotationtrend");
            Label quotationtrend = (Label) view.getControl("quotationtrend");
            String itemByName = ((ComboProp) property).getItemByName(trend);
            if (quotationtrend != null) {
                quotationtrend.setText(itemByName);
            }
            // Trend "1" without auto-confirm lets the user pick the ranking type. Trend "3" forces
            // type "2" and trend "2" forces type "1", and both lock the field. Example: trend "2"
            // sets type "1", so setSupRankingInfo uses the natural order.
            if ("1".equals(trend) && !quoBidBill.getBoolean("autoconfirm")) {  //人工确定排名
                this.getView().setEnable(Boolean.TRUE, "rangkingtype");
            } else if ("3".equals(trend)) {//连续下降
                view.getModel().setValue("rangkingtype", "2");
                this.getView().setEnable(Boolean.FALSE, "rangkingtype");
            } else if ("2".equals(trend)) { //连续上升
                view.getModel().setValue("rangkingtype", "1");
                this.getView().setEnable(Boolean.FALSE, "rangkingtype");
            }
        }

        String reducePct = String.valueOf(quoBidBill.get("reducepct")); //降幅比例
        this.getModel().setValue("reducepct", quoBidBill.get("reducepct"));

        Label bidcountLable = (Label) view.getControl("bidcount");

        int bidCount = quoBidBill.getInt("bidcount");
        // A bid count of zero or less is shown as unlimited.
        if (bidCount > 0) {
            bidcountLable.setText(
                    MessageFormat.format(ResManager.loadKDString("{0}次", "SouBidHallPlugin_5", "scm-sou-formplugin"),
                            String.valueOf(quoBidBill.get("bidcount"))));
        } else {
            bidcountLable.setText(ResManager.loadKDString("不限", "SouBidHallPlugin_6", "scm-sou-formplugin"));
        }

        String minAmount = String.valueOf(quoBidBill.get("minamount")); // 最低报价金额
        this.getModel().setValue("minamount", quoBidBill.get("minamount"));
        Label open2Lable = (Label) view.getControl("open2");

        boolean isOpen = quoBidBill.getBoolean("open2");
        if (isOpen) {
            open2Lable.setText(ResManager.loadKDString("公开排名", "SouBidHallPlugin_8", "scm-sou-formplugin"));
        } else {
            open2Lable.setText(ResManager.loadKDString("不公开排名", "SouBidHallPlugin_9", "scm-sou-formplugin"));
        }

        // Rule values are stored as strings in the page cache, so they outlive this request.
        cache.put("reduceType", reduceType);
        cache.put("reducePct", reducePct);
        cache.put("bidCount", String.valueOf(bidCount));
        cache.put("sumTaxamount", sumTaxamount);
        cache.put("minAmount", minAmount);

        this.setIsLargeBaseInfo(quoBidBill);
        this.setDescInfo(quoBidBill);

    }

    /**
     * 设置是否为大基数
     */
    private void setIsLargeBaseInfo(DynamicObject quoBidBill) {
        // 大基数
        Label islargebaseLabel = (Label) this.getView().getControl("islargebase");
        boolean islargebase = quoBidBill.getBoolean("islargebase");
        if (islargebase) {
            islargebaseLabel.setText(ResManager.loadKDString("是", "SouBidHallPlugin_16", "scm-sou-formplugin"));
        } else {
            islargebaseLabel.setText(ResManager.loadKDString("否", "SouBidHallPlugin_17", "scm-sou-formplugin"));
        }
    }

    /**
     * Fills the latest-quote grid and collects one ranking item per supplier, walking the quote
     * entries backwards.
     */
    private Set<QuoRankingInfo> setSupQuoInfo(DynamicObject quoBidBill) {
        DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // The grid is emptied first, so each call replaces the rows instead of appending to them.
        model.deleteEntryData("entryentity");
        Set<QuoRankingInfo> quoRankingInfos = new HashSet<>(quoCols.size());
        Set<Long> supplierIds = new HashSet<>(quoCols.size());
        // Entries are walked from the last one to the first, so this direction decides which quote
        // each supplier keeps in the ranking and which five rows are listed. The rows keep their
        // stored order, oldest quote first, so the walk meets the newest quotes first.
        for (int j = quoCols.size() - 1; j >= 0; j--) {
            DynamicObject quoCol = quoCols.get(j);
            Object quoSupObj = quoCol.get("quotesupplier");
            Object quoSupplierPk = null;
            // The supplier may be loaded as an object or as a raw id; either way its key must be a
            // Long for the casts below.
            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = quoSupObj;
            }
            QuoRankingInfo quoRankingInfo = new QuoRankingInfo((Long) quoSupplierPk);
            quoRankingInfo.setQuoteAmount(quoCol.getBigDecimal("quoteamount"));
            quoRankingInfo.setQuoteDate(quoCol.getDate("quotedate"));
            quoRankingInfo.setReduceamt(quoCol.getBigDecimal("suppreduceamt"));
            // Only the first quote met for each supplier enters the ranking. Example: entries A,
            // B, A at indexes 0 to 2 are walked as 2, 1, 0. The ranking then keeps A from index 2
            // and B, while the grid lists all three rows.
            if (supplierIds.add((Long) quoSupplierPk)) {
                quoRankingInfos.add(quoRankingInfo);
            }
            // The grid keeps the first five entries met, whatever their supplier.
            if (i < 5) {
                ts.set("supplier", quoSupplierPk, i);
                ts.set("quoteamt", quoCol.get("quoteamount"), i);
                ts.set("reduceamt", quoCol.get("suppreduceamt"), i);
                ts.set("quotetime", quoCol.get("quotedate"), i);
                ts.set("quoteipaddress", quoCol.get("ipaddress"), i);
                i++;
            }
        }

        model.batchCreateNewEntryRow("entryentity", ts);
        return quoRankingInfos;
    }

    /**
     * 设置报价金额趋势图
     */
    private void setTendencyChartData(DynamicObject quoBidBill) {
        // Draws every quote entry as one point, in loaded order, with date strings on the x axis
        // and quote amounts on the y axis. Nothing is drawn when the control is missing or not a
        // point-line chart.
        Control pointlineChart = this.getControl("tendencychart");
        if (pointlineChart instanceof PointLineChart) {
            PointLineChart pieChart = (PointLineChart) pointlineChart;
            pieChart.setMargin(Position.left, "30");
            pieChart.setMargin(Position.right, "50");
            Axis chart = pieChart.createXAxis(ResManager.loadKDString("日期", "SouBidHallPlugin_10", "scm-sou-formplugin"),
                    AxisType.category);

            pieChart.setName(new LocaleString(ResManager.loadKDString("报价金额趋势图", "SouBidHallPlugin_11",
                    "scm-sou-formplugin")));
            LineSeries series = pieChart
                    .createSeries(ResManager.loadKDString("报价金额", "SouBidHallPlugin_12", "scm-sou-formplugin"));

            List<String> quoDateList = new ArrayList<>(6);
            List<Object> dataList = new ArrayList<>(6);
            DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);
            for (DynamicObject quoCol : quoCols) {
                quoDateList.add(DateUtil.date2str(quoCol.getDate("quotedate"), null));
                dataList.add(quoCol.get("quoteamount"));
            }
            chart.setCategorys(quoDateList.toArray(new String[0]));
            // The quote amounts must be Number values; any other type would make toArray throw
            // ArrayStoreException.
            series.setData(dataList.toArray(new Number[0]));

            DynamicObject currency = quoBidBill.getDynamicObject("curr");
            // Without a currency, the y-axis caption gets an empty sign.
            String currSign = currency != null ? currency.getString("sign") : "";

            pieChart.createYAxis(
                    MessageFormat.format(ResManager.loadKDString("金额（{0}）", "SouBidHallPlugin_13", "scm-sou-formplugin"),
                            currSign),
                    AxisType.value);
            pieChart.setShowTooltip(true);
            pieChart.bindData((BindingContext) null);
        }
    }

    /**
     * 设置招标状态
     */
    private void setBidStatus(DynamicObject quoBidBill) {
        // Shows the status name and mirrors the raw value into "bidstatusval", which
        // onCountDownEnd reads to decide on auto-refresh.
        String bidStatus = quoBidBill.getString("bidstatus");
        BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
        Label bidStatusLable = (Label) this.getView().getControl("bidstatus");
        bidStatusLable.setText(
                MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "SouBidHallPlugin_14", "scm-sou-formplugin"),
                        bidStatusEnum.getName()));
        this.getModel().setValue("bidstatusval", bidStatus);

        IFormView view = this.getView();
        // While bidding, only terminate is shown. While paused, both start and terminate are
        // shown. In every other status, both are hidden.
        if (bidStatusEnum.equals(BidStatusEnum.BIDDING)) {
            view.setVisible(Boolean.FALSE, "tblstart");
            view.setVisible(Boolean.TRUE, "tblterminate");
        } else if (bidStatusEnum.equals(BidStatusEnum.PAUSED)) {
            view.setVisible(Boolean.TRUE, "tblstart");
            view.setVisible(Boolean.TRUE, "tblterminate");
        } else {
            view.setVisible(Boolean.FALSE, "tblstart");
            view.setVisible(Boolean.FALSE, "tblterminate");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        // Handles the hall's toolbar keys before the operation runs; other keys pass through
        // unchanged.
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case VIEWALL:
                this.viewAllQuo();
                break;
            case DEALEXCEPTION:
                this.dealException();
                break;
            case REFRESH:
                this.refresh();
                break;
            case BIDSTART:
                this.bidStart();
                break;
            default:

                break;
        }
    }

    /**
     * 查看所有报价
     */
    private void viewAllQuo() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> paramMap = parameter.getCustomParams();
        // Opens the full quote list modally with the same custom parameters. Its close callback,
        // VIEWALL, triggers nothing in closedCallBack.
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_quoteview", paramMap, new CloseCallBack(this, VIEWALL),
                ShowType.Modal));
    }

    private void dealException() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> paramMap = parameter.getCustomParams();
        // Opens exception handling modally; when it closes, closedCallBack redraws the hall.
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_exception", paramMap, new CloseCallBack(this, DEALEXCEPTION),
                ShowType.Modal));
    }

    /**
     * 开启投标
     */
    private void bidStart() {
        // Reloads before checking, so the decision uses the saved status rather than the page's.
        DynamicObject bidBill = this.getSouBidBill();
        if (bidBill != null) {
            String bidStatus = bidBill.getString("bidstatus");
            if (!bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不是暂停状态的无需启动。", "SouBidHallPlugin_15", "scm-sou-formplugin"));
                return;
            }

            // Resuming sets the bill to bidding and stamps pausestarttime with the server time.
            // Once that differs from pausetime, isRefresh stops treating the bill as paused.
            bidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
            bidBill.set("pausestarttime", TimeServiceHelper.now());
            SaveServiceHelper.save(bidBill.getDataEntityType(), new Object[]{bidBill});
            this.setBidStatus(bidBill);
            // Only the status and the countdown are redrawn here; the grids and chart wait for the
            // next refresh.
            this.setRestOfTime(bidBill);

        }

    }

    /**
     * 刷新
     */
    private void refresh() {
        // Redraws everything that changes during bidding. The title, rule info and organisation
        // set by bindData are left as they are.
        DynamicObject bidBill = this.getSouBidBill();
        if (null != bidBill) {
            this.setBidStatus(bidBill);
            this.setRestOfTime(bidBill);
            Set<QuoRankingInfo> quoRankingInfos = this.setSupQuoInfo(bidBill);
            this.setSupRankingInfo(quoRankingInfos);
            this.setTendencyChartData(bidBill);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only closing the exception form redraws the page.
        switch (actionId) {
            case DEALEXCEPTION:
                this.refresh();
                break;
            case VIEWALL:
            default:
                break;
        }
    }

    /**
     * 设置自动刷新的时间，单位秒
     */
    protected void setAutoRefreshTime(int second) {
        CountDown autorefresh_cd = (CountDown) this.getControl("autorefresh_cd");
        // The control is used without a null check, so the form must contain "autorefresh_cd" when
        // this is called.
        autorefresh_cd.setDuration(second);
    }

    public void setDescInfo(DynamicObject bidBillInfo) {
        Label descInfoLabel = (Label) this.getView().getControl("desinfovalue");
        if (descInfoLabel != null) {
            // Shows the bill's additional remark when the description label exists.
            descInfoLabel.setText(bidBillInfo.getString("addremark"));
        }
    }
}
