// Stand-in for the maker's batch fill of quote lines: the first selected line's quote copied to the others.
package kd.scm.soucore.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.scm.soucore.entity.QuoteMaterialBatchInfo;
import kd.scm.soucore.entity.ValidateInfo;

public class QuoteBatchFillQuoteInfoHelper {
    private static final String PROJECT = "scm-sou-formplugin";
    /** The price fields of a quote line, the rate before the prices. */
    private static final List<String> PRICE_FIELDS = Arrays.asList("taxrateid", "taxrate", "dctrate", "price", "taxprice");
    /** The other quote fields of a quote line. */
    private static final List<String> OTHER_FIELDS = Arrays.asList("delidate", "deliaddr");

    /**
     * At least two selected lines: the first selected is the reference and must carry a price. The others are
     * filled unless they have ladder prices or belong to another round (newestturns set and not the bill's
     * turns); lines that already have a price are named in the warnings to confirm.
     */
    public static ValidateInfo<QuoteMaterialBatchInfo> validateBatchFillQuoteInfo(AbstractFormDataModel model,
            EntryGrid grid, String entryKey) {
        ValidateInfo<QuoteMaterialBatchInfo> info = new ValidateInfo<>();
        int[] selected = grid == null ? new int[0] : grid.getSelectRows();
        Arrays.sort(selected);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (selected.length < 2 || selected[selected.length - 1] >= rows.size()) {
            return fail(info, ResManager.loadKDString("请至少选择两行分录，首行为参考行。",
                    "QuoteBatchFillQuoteInfoHelper_0", PROJECT));
        }
        DynamicObject reference = rows.get(selected[0]);
        if (!hasPrice(reference)) {
            return fail(info, String.format(ResManager.loadKDString("参考行（第%s行）未填写报价。",
                    "QuoteBatchFillQuoteInfoHelper_1", PROJECT), selected[0] + 1));
        }
        String turns = model.getDataEntity().getString("turns");
        List<Integer> targets = new ArrayList<>();
        for (int i = 1; i < selected.length; i++) {
            DynamicObject row = rows.get(selected[i]);
            String newestTurns = row.getString("newestturns");
            if (!row.getDynamicObjectCollection("laddersubentry").isEmpty()
                    || (StringUtils.isNotBlank(newestTurns) && !newestTurns.equals(turns))) {
                info.getMessage().add(String.format(ResManager.loadKDString("第%s行已维护阶梯价格或不属于本轮报价，不填写。",
                        "QuoteBatchFillQuoteInfoHelper_2", PROJECT), selected[i] + 1));
                continue;
            }
            if (hasPrice(row)) {
                info.getMessage().add(String.format(ResManager.loadKDString("第%s行已有报价，将按参考行覆盖。",
                        "QuoteBatchFillQuoteInfoHelper_3", PROJECT), selected[i] + 1));
            }
            targets.add(selected[i]);
        }
        if (targets.isEmpty()) {
            return fail(info, ResManager.loadKDString("所选分录均不能批量填写。", "QuoteBatchFillQuoteInfoHelper_4", PROJECT));
        }
        if (!info.getMessage().isEmpty()) {
            info.setMessageInfo(String.join(System.lineSeparator(), info.getMessage()) + System.lineSeparator()
                    + ResManager.loadKDString("是否继续？", "QuoteBatchFillQuoteInfoHelper_5", PROJECT));
        }
        info.setData(new QuoteMaterialBatchInfo(reference, targets));
        return info;
    }

    /** The quote fields the reference line has (declared or set): with withPrice the price fields, then the others. */
    public static List<IDataEntityProperty> collectBatchFillQuoteInfoProperties(DynamicObject referenceRow, boolean withPrice) {
        List<String> names = new ArrayList<>(OTHER_FIELDS);
        if (withPrice) {
            names.addAll(0, PRICE_FIELDS);
        }
        List<IDataEntityProperty> props = new ArrayList<>();
        for (String name : names) {
            IDataEntityProperty prop = referenceRow.getDynamicObjectType().getProperties().get(name);
            if (prop != null) {
                props.add(prop);
            } else if (referenceRow.values().containsKey(name)) {
                props.add(new DynamicProperty(name));
            }
        }
        return props;
    }

    /** Sets the reference line's values of the properties (field name + suffix) on every target line, as a user would. */
    public static void batchFillQuoteInfo(IDataModel model, List<IDataEntityProperty> props, String entryKey,
            QuoteMaterialBatchInfo info, String suffix) {
        DynamicObject reference = info.getReferenceRow();
        for (int row : info.getTargetRows()) {
            if (row >= model.getEntryRowCount(entryKey)) {
                continue;
            }
            for (IDataEntityProperty prop : props) {
                model.setValue(prop.getName() + suffix, reference.get(prop.getName()), row);
            }
        }
    }

    private static boolean hasPrice(DynamicObject row) {
        return row.getBigDecimal("price").signum() != 0 || row.getBigDecimal("taxprice").signum() != 0;
    }

    private static ValidateInfo<QuoteMaterialBatchInfo> fail(ValidateInfo<QuoteMaterialBatchInfo> info, String message) {
        info.setSuccess(false);
        info.setMessageInfo(message);
        return info;
    }
}
