/*
 * Base form plugin for a bid hall. It reloads the bill from the bidBillId custom parameter each
 * time it needs it. bindData fills the title, status, remaining time, rules, current quotes and
 * quote records; subclasses supply the last two. A one-second auto-refresh countdown drives
 * refresh, which redraws only when needFresh allows. The same countdown callback moves an expired
 * bid into evaluation once per page. Toolbar operations open modal forms, reload the hall or
 * resume a paused bid.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;

/**
 * 竞价大厅基类：按自定义参数 bidBillId 加载竞价单，绑定标题、状态、剩余时间、竞价规则、当前报价与报价记录，
 * 自动刷新倒计时，竞价结束时转入评标，以及查看全部报价、异常处理、刷新、开启竞价操作。
 */
public abstract class AbstractSouBidHall extends AbstractFormPlugin implements CountDownListener {

    /**
     * 竞价剩余时间倒计时
     */
    private static final String COUNTDOWN = "countdownap";
    /**
     * 自动刷新倒计时（每秒一次）
     */
    private static final String AUTOREFRESH = "autorefresh_cd";

    private static final String VIEWALL = "viewall";
    private static final String DEALEXCEPTION = "dealexception";
    private static final String REFRESH = "refresh";
    private static final String BIDSTART = "bidstart";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both countdowns report to onCountDownEnd; a control the form lacks is skipped.
        for (String key : new String[]{COUNTDOWN, AUTOREFRESH}) {
            CountDown countDown = this.getControl(key);
            if (countDown != null) {
                countDown.addCountDownListener(this);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without bidBillId nothing is bound, but the auto-refresh countdown is still started.
        DynamicObject souBidBill = this.getSouBidBill();
        if (souBidBill != null) {
            this.bindData(souBidBill);
        }
        CountDown autoRefresh = this.getControl(AUTOREFRESH);
        if (autoRefresh != null) {
            // A one-second duration makes onCountDownEnd fire every second, and that callback
            // re-arms the same duration each time.
            autoRefresh.setDuration(1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Handlers run only after a successful operation; a null result counts as failure.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        switch (e.getOperateKey()) {
            case VIEWALL:
                this.viewAllQuo();
                break;
            case DEALEXCEPTION:
                this.dealException();
                break;
            case REFRESH:
                // Forced, so the bill is redrawn whatever needFresh's counter says.
                this.refresh(null, true);
                break;
            case BIDSTART:
                this.bidStart();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 异常处理关闭后重新加载大厅
        if (DEALEXCEPTION.equals(e.getActionId())) {
            this.refresh(null, true);
        }
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDown countDown = (CountDown) evt.getSource();
        if (AUTOREFRESH.equals(countDown.getKey())) {
            // Not forced, so needFresh decides whether this tick redraws.
            this.refresh(null, false);
            // Re-armed here; without this line, auto-refresh would stop after one tick.
            countDown.setDuration(1);
        }
        // 竞价时间结束后（每个页面只处理一次）：竞价中的单据转入评标，更新未投标供应商、投标供应商数及报价信息
        IPageCache cache = this.getPageCache();
        // Because auto-refresh ticks every second, this block is reached on every tick until the
        // flag is set; the flag lives in the page cache, so each page checks on its own.
        if (cache.get("firstEnd") != null) {
            return;
        }
        DynamicObject souBidBill = this.getSouBidBill();
        // Nothing happens while time remains; the bill is reloaded on every tick so the current
        // end time is read.
        if (souBidBill == null || SouBidHallUtil.getRestOfTime(souBidBill) > 0) {
            return;
        }
        String bidStatus = souBidBill.getString("bidstatus");
        // A bidding bill, or an evaluating bill whose bid count is still 0, is recalculated and
        // saved; a bill in any other state is only redrawn.
        if (BidStatusEnum.BIDDING.getVal().equals(bidStatus)
                || (souBidBill.getInt("bidnum") == 0 && BidStatusEnum.EVALUATING.getVal().equals(bidStatus))) {
            // Status, not-bidding flags, bidder count and supplier info are all set before the
            // single save.
            souBidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
            SouBidBillUtil.updateSupEntryNotBiddingStatus(souBidBill);
            souBidBill.set("bidnum", SouBidBillUtil.countQuoSup(souBidBill));
            this.updateSupplierInfo(souBidBill);
            SaveServiceHelper.save(new DynamicObject[]{souBidBill});
        }
        this.bindData(souBidBill);
        // Set after binding, so later ticks skip this block.
        cache.put("firstEnd", "1");
    }

    /**
     * 需要重绘时返回重新加载的竞价单，否则返回 null：强制时总是重绘；否则竞价中、暂停、评标中、已流标的单据
     * 每 4 个刷新周期重绘一次，暂停时（暂停时间等于暂停开始时间）每次暂停立即重绘一次。
     */
    protected DynamicObject needFresh(boolean force) {
        DynamicObject souBidBill = this.getSouBidBill();
        // A null bill, meaning no bidBillId or nothing loaded, is returned as is.
        if (souBidBill == null || force) {
            return souBidBill;
        }
        String bidStatus = souBidBill.getString("bidstatus");
        // Any other status never redraws unless the call is forced.
        if (!BidStatusEnum.BIDDING.getVal().equals(bidStatus) && !BidStatusEnum.PAUSED.getVal().equals(bidStatus)
                && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus) && !BidStatusEnum.END.getVal().equals(bidStatus)) {
            return null;
        }
        IPageCache cache = this.getPageCache();
        // curSecond counts calls: null→1, then 1→2, 2→3, 3→4, and at 4 it resets to 1 and redraws.
        // So after the first call, every fourth call redraws.
        String curSecond = cache.get("curSecond");
        if (curSecond != null) {
            int second = Integer.parseInt(curSecond);
            if (second % 4 == 0) {
                cache.put("curSecond", "1");
                return souBidBill;
            }
            cache.put("curSecond", String.valueOf(second + 1));
        } else {
            cache.put("curSecond", "1");
        }
        // "delaytime" 缓存最近一次已重绘的暂停时间
        String delaytimeStr = cache.get("delaytime");
        long delaytime = delaytimeStr == null ? 0L : Long.parseLong(delaytimeStr);
        Date pausetime = souBidBill.getDate("pausetime");
        Date pausestarttime = souBidBill.getDate("pausestarttime");
        // Otherwise, a pause whose time equals its start redraws once per pause. Its time is
        // cached in delaytime, so later ticks of the same pause return null.
        if (pausetime != null && pausestarttime != null && pausetime.getTime() == pausestarttime.getTime()
                && delaytime != pausetime.getTime()) {
            cache.put("delaytime", String.valueOf(pausetime.getTime()));
            return souBidBill;
        }
        return null;
    }

    /**
     * 绑定大厅数据；当前报价（initCurrQuoInfo）先于报价记录（setSupQuoInfo）绑定
     */
    protected void bindData(DynamicObject souBidBill) {
        this.setTitle(souBidBill);
        this.setBidStatus(souBidBill);
        this.setRestOfTime(souBidBill);
        this.setBidRuleInfo(souBidBill);
        this.initCurrQuoInfo(souBidBill);
        this.setSupQuoInfo(souBidBill);
        // The org field gets the org's primary key, or 0 when the bill has no org.
        DynamicObject org = souBidBill.getDynamicObject("org");
        this.getModel().setValue("org", org != null ? org.getPkValue() : 0L);
    }

    /**
     * 设置竞价规则信息
     */
    protected void setBidRuleInfo(DynamicObject souBidBill) {
        this.getModel().setValue("opendate", souBidBill.getDate("opendate"));
        this.setText("bidtime", MessageFormat.format(ResManager.loadKDString("{0}分钟", "SouBidHallPlugin_1", "scm-sou-formplugin"),
                souBidBill.getInt("bidtime")));

        // Without a currency, the sign stays empty and the total keeps its stored scale. With a
        // currency, the total is rounded half-up to the currency's amount precision, e.g.
        // 1234.5678 at precision 2 gives 1234.57.
        DynamicObject curr = souBidBill.getDynamicObject("curr");
        BigDecimal sumTaxAmount = souBidBill.getBigDecimal("sumtaxamount");
        String sign = "";
        if (curr != null) {
            sign = curr.getString("sign");
            this.getModel().setValue("currency", curr.getPkValue());
            sumTaxAmount = sumTaxAmount.setScale(curr.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
        }
        this.getModel().setValue("sumtaxamount", sumTaxAmount);

        String reduceType = souBidBill.getString("reducetype");
        // Reduce type A is by percentage and B is by amount with the currency sign; any other
        // value leaves the label as it was.
        if ("A".equals(reduceType)) {
            this.setText("reducetype", ResManager.loadKDString("按比例(%)", "SouBidHallPlugin_3", "scm-sou-formplugin"));
        } else if ("B".equals(reduceType)) {
            this.setText("reducetype", MessageFormat.format(ResManager.loadKDString("按金额（{0}）", "SouBidHallPlugin_4",
                    "scm-sou-formplugin"), sign));
        }
        this.getModel().setValue("reducepct", souBidBill.get("reducepct"));

        int bidCount = souBidBill.getInt("bidcount");
        // A bid count of 0 or less is shown as unlimited.
        this.setText("bidcount", bidCount > 0
                ? MessageFormat.format(ResManager.loadKDString("{0}次", "SouBidHallPlugin_5", "scm-sou-formplugin"), String.valueOf(bidCount))
                : ResManager.loadKDString("不限", "SouBidHallPlugin_6", "scm-sou-formplugin"));
        this.getModel().setValue("minamount", souBidBill.get("minamount"));
        this.setText("open2", souBidBill.getBoolean("open2")
                ? ResManager.loadKDString("公开排名", "SouBidHallPlugin_8", "scm-sou-formplugin")
                : ResManager.loadKDString("不公开排名", "SouBidHallPlugin_9", "scm-sou-formplugin"));
        this.setText("islargebase", souBidBill.getBoolean("islargebase")
                ? ResManager.loadKDString("是", "SouBidHallPlugin_16", "scm-sou-formplugin")
                : ResManager.loadKDString("否", "SouBidHallPlugin_17", "scm-sou-formplugin"));
        this.setText("desinfovalue", souBidBill.getString("addremark"));
    }

    /**
     * 设置延时规则：最后 lastTime 分钟内有报价时顺延 delayTime 分钟；无延时规则时隐藏延时面板
     */
    protected void setDelayRuleInfo(int lastTime, int delayTime) {
        // The labels are filled only when a last-minutes window exists.
        if (lastTime > 0) {
            this.setText("lasttime", String.valueOf(lastTime));
            this.setText("delaytime", String.valueOf(delayTime));
        }
        this.getView().setVisible(lastTime > 0, "delayflexpanelap1");
    }

    /**
     * 绑定当前报价（各物料的最新、最高、最低报价）
     */
    protected abstract void initCurrQuoInfo(DynamicObject souBidBill);

    /**
     * 绑定报价记录及供应商排名
     */
    protected abstract void setSupQuoInfo(DynamicObject souBidBill);

    /**
     * 刷新：未传入单据时由 needFresh 判断是否重绘
     */
    protected void refresh(DynamicObject souBidBill, boolean force) {
        // A bill passed in is bound directly, so needFresh's cycle counter does not advance.
        if (souBidBill == null) {
            souBidBill = this.needFresh(force);
        }
        if (souBidBill != null) {
            this.bindData(souBidBill);
        }
    }

    /**
     * 查看全部报价
     */
    protected void viewAllQuo() {
        this.showModal("sou_quoteview", VIEWALL);
    }

    /**
     * 竞价结束时更新供应商的报价信息（调用方随后保存单据）
     */
    protected void updateSupplierInfo(DynamicObject souBidBill) {
        SouBidBillUtil.updateSupplierInfo(souBidBill);
    }

    private void dealException() {
        this.showModal("sou_exception", DEALEXCEPTION);
    }

    private void showModal(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Copying the custom params passes bidBillId on to the child form.
        parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        // The action id comes back in closedCallBack, where only the exception form triggers a
        // reload.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 开启竞价：仅暂停状态的竞价单可开启
     */
    private void bidStart() {
        DynamicObject souBidBill = this.getSouBidBill();
        if (souBidBill == null) {
            return;
        }
        if (!BidStatusEnum.PAUSED.getVal().equals(souBidBill.getString("bidstatus"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("不是暂停状态的无需启动。", "SouBidHallPlugin_15",
                    "scm-sou-formplugin"));
            return;
        }
        souBidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
        // Resuming stamps pausestarttime with the current server time before saving.
        souBidBill.set("pausestarttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{souBidBill});
        // Only status and remaining time are redrawn here; the other sections wait for the next
        // refresh.
        this.setBidStatus(souBidBill);
        this.setRestOfTime(souBidBill);
    }

    private DynamicObject getSouBidBill() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The id may arrive as any type; it is converted through its string form to a Long.
        Object bidBillId = params.get("bidBillId");
        if (bidBillId == null) {
            return null;
        }
        // Each call loads the bill again from storage, so every caller reads the saved state at
        // that moment.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(bidBillId)), "sou_bidbill");
    }

    private void setTitle(DynamicObject souBidBill) {
        DynamicObject org = souBidBill.getDynamicObject("org");
        this.setText("title", MessageFormat.format(ResManager.loadKDString("{0}（发起方：{1}）", "SouBidHallPlugin_0", "scm-sou-formplugin"),
                souBidBill.getString("name"), org == null ? "" : org.getString("name")));
    }

    /**
     * 设置招标状态：竞价中可终止，暂停可开启、终止，其他状态均不可
     */
    private void setBidStatus(DynamicObject souBidBill) {
        String bidStatus = souBidBill.getString("bidstatus");
        BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
        this.setText("bidstatus", MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "SouBidHallPlugin_14", "scm-sou-formplugin"),
                bidStatusEnum.getName()));
        // The raw status value is kept in bidstatusval alongside the display text.
        this.getModel().setValue("bidstatusval", bidStatus);
        IFormView view = this.getView();
        view.setVisible(bidStatusEnum == BidStatusEnum.PAUSED, "tblstart");
        view.setVisible(bidStatusEnum == BidStatusEnum.BIDDING || bidStatusEnum == BidStatusEnum.PAUSED, "tblterminate");
    }

    /**
     * 设置剩余时间（时、分、秒），剩余时间为 0 或暂停时倒计时暂停
     */
    private void setRestOfTime(DynamicObject souBidBill) {
        // Negative remaining time is clamped to 0; e.g. 3725000 ms gives 3725 s, shown as 1 h, 2
        // min, 5 s.
        long restOfTime = Math.max(SouBidHallUtil.getRestOfTime(souBidBill), 0L);
        long seconds = restOfTime / 1000;
        this.setText("hours", String.valueOf(seconds % (24 * 60 * 60) / (60 * 60)));
        this.setText("minutes", String.valueOf(seconds % (60 * 60) / 60));
        this.setText("seconds", String.valueOf(seconds % 60));
        CountDown countDown = this.getControl(COUNTDOWN);
        if (countDown != null) {
            countDown.setDuration((int) seconds);
            // The countdown is reset to the remaining seconds on every bind, and paused at zero or
            // while the bid is paused.
            if (restOfTime == 0 || BidStatusEnum.PAUSED.getVal().equals(souBidBill.getString("bidstatus"))) {
                countDown.pause();
            }
        }
    }

    private void setText(String labelKey, String text) {
        // Missing labels are skipped, so a form that lacks one of these controls still binds.
        Label label = this.getControl(labelKey);
        if (label != null) {
            label.setText(text);
        }
    }
}
