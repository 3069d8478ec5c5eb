// Stand-in for the maker's multi-currency bill plug-in base: a row's quote currency (quotecurr) gets its rate to the
// target currency into exrate and entryquotation, and changes of currency, rate, qty, prices or tax rate recalculate
// the row in its quote currency and the header currency (MultCurrencyCalImpl).
package kd.scm.common.parent;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.cal.MultCurrencyCalImpl;

public abstract class AbstractMultCurrencyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private final MultCurrencyCalImpl cal = new MultCurrencyCalImpl();

    /** The entry whose rows carry the currencies and amounts. */
    protected abstract String getEntryEntity();

    /** Prefix of the currency fields quotecurr, exrate and entryquotation. */
    protected String getPreTag() {
        return "";
    }

    /** The currency the rows' rates convert to: the header curr. */
    protected long getTargetCurr() {
        return getModel().getDataEntity().getLong("curr_id");
    }

    /** Whether a change of the field recalculates the row. */
    protected boolean validateChangedKey(String key) {
        switch (key) {
            case "qty":
            case "price":
            case "taxprice":
            case "taxrate":
            case "taxrateid":
                return true;
            default:
                return (getPreTag() + "exrate").equals(key) || (getPreTag() + "entryquotation").equals(key);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit quoteCurr = getControl(getPreTag() + "quotecurr");
        if (quoteCurr != null) {
            quoteCurr.addBeforeF7SelectListener(this);
        }
    }

    /** The quote currency lists enabled currencies only. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ((getPreTag() + "quotecurr").equals(e.getProperty().getName())) {
            e.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    /** Rows with a quote currency but no rate get their rate. */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = getModel();
        for (int row = 0; row < model.getEntryRowCount(getEntryEntity()); row++) {
            DynamicObject line = model.getEntryRowEntity(getEntryEntity(), row);
            if (line.getDynamicObject(getPreTag() + "quotecurr") != null
                    && line.getBigDecimal(getPreTag() + "exrate").signum() == 0) {
                setExRate(row);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        boolean currency = (getPreTag() + "quotecurr").equals(key);
        if (!currency && !validateChangedKey(key)) {
            return;
        }
        IDataModel model = getModel();
        for (ChangeData change : e.getChangeSet()) {
            int first = change.getRowIndex() < 0 ? 0 : change.getRowIndex();
            int last = change.getRowIndex() < 0 ? model.getEntryRowCount(getEntryEntity()) - 1 : change.getRowIndex();
            for (int row = first; row <= last; row++) {
                if (currency) {
                    setExRate(row);
                }
                model.setEntryCurrentRowIndex(getEntryEntity(), row);
                cal.proChanged(model, getEntryEntity(), currency ? "quotecurr" : key);
            }
        }
    }

    /**
     * The row's rate from its quote currency to the target currency, from the header's rate table (exchtype) on
     * its rate date (ratedate, else today): 1 and direct quotation for the same currency.
     */
    private void setExRate(int row) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        DynamicObject quoteCurr = model.getEntryRowEntity(getEntryEntity(), row).getDynamicObject(getPreTag() + "quotecurr");
        long from = quoteCurr == null ? 0L : quoteCurr.getLong("id");
        long to = getTargetCurr();
        BigDecimal rate = BigDecimal.ONE;
        String quotation = "0";
        if (from != 0L && to != 0L && from != to) {
            Date date = bill.getDate("ratedate") == null ? TimeServiceHelper.now() : bill.getDate("ratedate");
            Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(to, from, bill.getLong("exchtype_id"), date);
            if (rateMap == null || rateMap.get("exchangeRate") == null) {
                getView().showTipNotification(ResManager.loadKDString("没有找到报价币别到结算币别的汇率。",
                        "AbstractMultCurrencyPlugin_0", "scm-sou-formplugin"));
                return;
            }
            rate = (BigDecimal) rateMap.get("exchangeRate");
            quotation = Boolean.TRUE.equals(rateMap.get("quoteType")) ? "1" : "0";
        }
        model.setValue(getPreTag() + "exrate", rate, row);
        model.setValue(getPreTag() + "entryquotation", quotation, row);
    }
}
