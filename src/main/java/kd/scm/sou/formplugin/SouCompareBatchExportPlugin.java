/*
 * After a successful "quoexport" operation, gathers the quote entries under every inquiry row into
 * one collection and exports them to an .xlsx file. It also registers itself as an upload listener
 * on the toolbar. `afterDoOperation` shows a loading indicator, calls `export`, and passes the
 * result to `ExcelUtil`. `export` chooses the price precision and which columns to drop from the
 * tax type. It then lets a service build the workbook, using a callback that filters, renames and
 * reorders the column controls. The file is named after a tab of the comparison tool form.
 */
package kd.scm.sou.formplugin;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.sou.formplugin.service.impl.SouCompareExcelServiceImp;

/**
 * 比价工具->批量导出报价
 */
public class SouCompareBatchExportPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin only receives upload events once it is added as a listener on the "tbmain"
        // toolbar.
        Toolbar toolBar = this.getControl("tbmain");
        toolBar.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A null or failed operation result ends the method, so no export is attempted.
        if (result == null || !result.isSuccess()) {
            return;
        }

        if ("quoexport".equals(afterDoOperationEventArgs.getOperateKey())) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在引出中。", "SouCompareBatchExportPlugin_0", "scm-sou-formplugin")));
                DynamicObjectCollection rows = this.getModel().getEntryEntity("inquiry_entry");
                ExcelDataEntity entity = this.export(rows);
                // `export` returns null when the inquiry entry has no rows, so the failure message
                // is shown with an empty detail.
                if (entity == null) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("导出失败。%1$s。", "SouCompareBatchExportPlugin_3", "scm-sou-formplugin"), ""));
                    return;
                }
                ExcelUtil.exportExcel(this.getView(), entity);
            } catch (Exception e) {
                this.getView().showMessage(String.format(ResManager.loadKDString("导出失败。%1$s。", "SouCompareBatchExportPlugin_3", "scm-sou-formplugin"), e.getMessage()));
            } finally {
                // Runs on success, on the early return and on an exception, so the loading
                // indicator never stays open.
                this.getView().hideLoading();
            }
        }
    }

    /**
     * export包装
     *
     * @param rows 行
     * @return {@link ExcelDataEntity}
     * @throws Exception 异常
     */
    public ExcelDataEntity export(DynamicObjectCollection rows) throws Exception {
        /*
         * 自定义的不可为空的属性
         */
        Map<String, String> mustInputPro = new HashMap<>();
        // Columns with these keys get a leading "*" in their header to mark them as required.
        mustInputPro.put("result2", "");
        mustInputPro.put("cfmqty2", "");
        mustInputPro.put("cfmtaxprice2", "");
        mustInputPro.put("cfmprice2", "");
        ExcelDataEntity excelDataEntity = null;

        if (rows != null && rows.size() >= 1) {
            // 设置含税单价，未税单价的精度
            String taxType = (String) this.getModel().getValue("taxtype");
            DynamicObject currency = (DynamicObject) this.getModel().getDataEntity(true).get("curr");

            // 价格精度，默认为6，币别有价格精度时取币别的
            int settleScale = 6;
            if (currency != null && currency.getDynamicObjectType().getProperty("priceprecision") != null) {
                settleScale = currency.getInt("priceprecision");
            }

            // 汇总所有询价分录下的报价分录
            DynamicObjectCollection quoteEntry = rows.get(0).getDynamicObjectCollection("quote_entry");
            // Starts from a copy of the first row's quote entries, then appends the others. Two
            // rows with 3 and 2 quotes give 5 entries.
            DynamicObjectCollection infos = new DynamicObjectCollection(quoteEntry.getDynamicObjectType(), quoteEntry.getParent(), quoteEntry);

            for (int i = 1; i < rows.size(); i++) {
                infos.addAll(rows.get(i).getDynamicObjectCollection("quote_entry"));
            }

            Set<String> noNeedExportProps = this.getNoNeedExportProps();

            // Tax types "1" and "3" drop the untaxed price column and "2" drops the taxed one. Any
            // other value keeps both.
            if ("1".equals(taxType) || "3".equals(taxType)) {
                noNeedExportProps.add("cfmprice2");
            }

            if ("2".equals(taxType)) {
                noNeedExportProps.add("cfmtaxprice2");
            }

            IExcelDataEntityService service = this.getExcelDataEntityService(taxType, settleScale);
            // The callback edits the column control list in place, and its return value is null.
            excelDataEntity = service.wrapExcelDataEntity(infos, controls -> {
                Iterator<ControlAp<?>> iterator = controls.iterator();
                // A one-element array lets the lambda hold the entry id control while still
                // capturing an effectively final local.
                ControlAp<?>[] endList = new ControlAp[1]; // 存储key为entryid的字段，便于最后放置最后一个字段
                while (iterator.hasNext()) {
                    ControlAp<?> control = iterator.next();
                    // 物料列不可见时，需要去除物料字段
                    if (StringUtils.isBlank(control.getVisible()) && "material2".equals(control.getKey())) {
                        iterator.remove();
                    } else if (noNeedExportProps.contains(control.getKey())
                        || control.getKey() == null
                        || control.getKey().split("_").length > 1 && "id".equals(control.getKey().split("_")[1])) {
                        // "entryid2" is in the excluded set, so it is removed here too, but it is
                        // kept aside to be added again at the end. A header "Entry ID" becomes
                        // "Entry ID(不允许修改)#entryid2".
                        if ("entryid2".equals(control.getKey())) {
                            // 这个EntryId只用于关联单据，标题加上#key和不允许修改的提示
                            endList[0] = control;
                            endList[0].setName(new LocaleString(MessageFormat.format("{0}{1}#{2}", control.getName().getLocaleValue(), ResManager.loadKDString("(不允许修改)", "SouCompareBatchExportPlugin_4", "scm-sou-formplugin"), control.getKey())));
                        }
                        iterator.remove();
                    } else {
                        if ("cfmtaxrate2".equals(control.getKey()) || "taxrate2".equals(control.getKey()) || "note2".equals(control.getKey())) {
                            // Assumes these three keys are entry field controls, because the cast
                            // would fail otherwise. Their fields are marked as required input.
                            Field<?> field = ((EntryFieldAp) control).getField();
                            field.setMustInput(true);
                        }
                        if (mustInputPro.containsKey(control.getKey())) {
                            // Headers take the form "name#key", for example "*Confirmed
                            // qty#cfmqty2" for a required column. The second placeholder is always
                            // empty.
                            control.setName(new LocaleString(MessageFormat.format("*{0}{1}#{2}", control.getName().getLocaleValue(), "", control.getKey())));
                        } else {
                            control.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}", control.getName().getLocaleValue(), "", control.getKey())));
                        }
                    }
                }
                // 将key为entryid的字段设置成最后一个
                for (ControlAp<?> entityItem : endList) {
                    if (entityItem != null) {
                        controls.add(entityItem);
                    }
                }
                return null;
            });

            String fileName = ResManager.loadKDString("我要比价", "SouCompareBatchExportPlugin_2", "scm-sou-formplugin");
            // The localized name of tab page "tabpageap1" in the "sou_comparetool" form metadata
            // replaces the default file name when that name is not null.
            FormMetadata formMetaData = MetaDataUtil.getFormMetaData("sou_comparetool");
            List<ControlAp<?>> items = formMetaData.getItems();
            for (ControlAp<?> item : items) {
                if (item.getKey().equals("tabpageap1")) {
                    fileName = null != item.getName() ? item.getName().getLocaleValue() : fileName;
                    break;
                }
            }
            excelDataEntity.setFileName(fileName + ".xlsx");

        }
        // Returns null when the rows are null or empty.
        return excelDataEntity;
    }

    /**
     * 不需要导出的属性
     *
     * @return {@link Set}<{@link String}>
     */
    private Set<String> getNoNeedExportProps() {
        // A new set is built on each call, so the tax-type columns added in `export` do not carry
        // over to later exports.
        Set<String> noNeedExportProps = new HashSet<>(32);
        noNeedExportProps.add("prbillid2");
        noNeedExportProps.add("prentryid2");
        noNeedExportProps.add("billid2");
        noNeedExportProps.add("curr2");
        noNeedExportProps.add("supname2");
        noNeedExportProps.add("purleadday2");
        noNeedExportProps.add("minorderqty2");
        noNeedExportProps.add("basicunit2");
        noNeedExportProps.add("basicqty2");
        noNeedExportProps.add("cfmtaxrateid2");
        noNeedExportProps.add("entryid2");
        noNeedExportProps.add("operationcolumnap2");
        noNeedExportProps.add("maintainladder2");
        noNeedExportProps.add("tax");
        return noNeedExportProps;
    }

    private IExcelDataEntityService getExcelDataEntityService(String taxType, int settleScale) {
        // Each export gets a new service that holds the tax type and price scale for formatting
        // the values.
        return new SouCompareExcelServiceImp(taxType, settleScale);
    }
}
