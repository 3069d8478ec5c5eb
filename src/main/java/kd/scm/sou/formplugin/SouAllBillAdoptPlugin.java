/*
 * Lets a user pick the supplier or suppliers whose audited quote is adopted for one inquiry. On
 * open, the dialog loads the quotes for the caller's inquiry number. It filters them by audited
 * bill status, entry status "A" and, when the page cache holds one, the org. It then fills the
 * grid with one row per distinct quote. In "adoptmultsupplier" mode the grid allows several rows
 * and shows win rate and auto-allocate. "autoallocate" splits 100 across the selected rows.
 * "confirm" checks that the rates add up to 100 and that the chosen supplier priced the caller's
 * source entries, then returns the supplier id and rate map to the parent.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.common.SouCompareToolUtil;

/**动态表单插件-全单采纳
 */
public class SouAllBillAdoptPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener {
    /**
     * Used both as the custom parameter key and as the quote filter field.
     */
    private static final String INQUIRY_NO = "inquiryno";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryNo = param.get(INQUIRY_NO);
        Object currId = param.get("currId");
        // Without an inquiry number, no header fields or rows are filled.
        if (inquiryNo != null) {
            String billno = inquiryNo.toString();
            Map<String, Object> quomap = this.getQuoteByInquiry(billno);
            DynamicObjectCollection quoteCollections = null;
            if (null != quomap.get("quote")) {
                quoteCollections = (DynamicObjectCollection) quomap.get("quote");
            }
            // A missing parameter becomes the text "null", which falls to the branch that hides
            // the win-rate controls.
            String adoptsuppliertype = String.valueOf(param.get("adoptsuppliertype"));
            this.getModel().setValue("billno", billno);
            this.getModel().setValue("inquirytitle", param.get("inquirytitle"));
            this.getModel().setValue("billdate", param.get("billDate"));
            this.getModel().setValue("adoptsuppliertype", adoptsuppliertype);
            if (quoteCollections != null) {
                setSupEntryByNo(quoteCollections);
            }

            if ("adoptmultsupplier".equals(adoptsuppliertype)) {
                // 分录设为多选
                Map<String, Object> ismul = new HashMap<>(1);
                ismul.put("ismul", true);
                // Setting "ismul" on the grid's metadata lets the user select several rows.
                this.getView().updateControlMetadata(ENTRY_ENTITY, ismul);
                getView().setVisible(Boolean.TRUE, new String[]{"autoallocate"});
                getView().setVisible(Boolean.TRUE, new String[]{"winrate"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"autoallocate"});
                getView().setVisible(Boolean.FALSE, new String[]{"winrate"});
            }
            setCurrencyInfo(currId);
        }
    }

    private void setCurrencyInfo(Object currId) {
        if (currId != null) {
            String curr = String.valueOf(currId);
            // An empty string is skipped; a non-numeric value throws NumberFormatException.
            if (StringUtils.isNotEmpty(curr)) {
                Long id = Long.valueOf(curr);
                this.getModel().setValue("curr", id);
            }
        }
    }

    /**
     * 获取报价单
     * @param inquiryNo
     * @return
     */
    protected Map<String, Object> getQuoteByInquiry(String inquiryNo) {
        // Conditions are keyed by field name, and each inner map holds an operator and its value.
        Map<String, Map<String, Object>> quoParams = this.buildCondition();
        Map<String, Object> inquiryNoMap = new HashMap<>(1);
        inquiryNoMap.put("=", inquiryNo);
        quoParams.put(INQUIRY_NO, inquiryNoMap);

        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", "A");
        quoParams.put("materialentry.entrystatus", statusMap);
        //排序字段：报价金额、单据日期
        String orderBys = "sumtaxamount,billdate";
        return SouCompareToolUtil.getQuoteByInquiry("sou_quote", quoParams, orderBys);
    }

    /*获取过滤条件*/
    private Map<String, Map<String, Object>> buildCondition() {
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        IPageCache cache = this.getPageCache();
        // 采购组织
        String org = cache.get("org");
        if (null != org) {
            Map<String, Object> orgMap = new HashMap<>(1);
            orgMap.put("=", Long.valueOf(org));
            paramMap.put("org", orgMap);
        }
        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        paramMap.put("billstatus", statusMap);
        return paramMap;
    }

    protected void setSupEntryByNo(DynamicObjectCollection quoteCollections) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object resultSupplier = param.get("resultSupplierIds");
        String adoptsuppliertype = String.valueOf(param.get("adoptsuppliertype"));
        Set<Long> supplierSets = new HashSet<>(1);
        if (resultSupplier != null) {
            String resultSupplierIds = String.valueOf(resultSupplier);
            // The parameter is a JSON list of supplier ids; with no parameter, the set stays empty
            // and no supplier filter applies.
            List<Long> supplierIds = SerializationUtils.fromJsonStringToList(resultSupplierIds, Long.class);
            supplierSets.addAll(supplierIds);
        }
        // The grid is cleared before refilling, so repeated calls do not duplicate rows.
        model.deleteEntryData(ENTRY_ENTITY);
        Set<Object> idset = new HashSet<>(supplierSets.size());
        if (quoteCollections.size() > 0) {
            int i = 0;
            TableValueSetter ts = new TableValueSetter();
            for (DynamicObject obj : quoteCollections) {
                // The first property of each row is the dedup key; only the first row with a given
                // key becomes a grid row.
                Object id = obj.get(0);
                // Because && binds tighter than ||, a row is skipped when the supplier filter is
                // non-empty, its supplier is outside it and the mode is multi-supplier, or when
                // its key was already seen. Example: with filter {5} in multi mode, a row from
                // supplier 7 is skipped without its key being recorded.
                if (supplierSets.size() > 0 && !supplierSets.contains(obj.getLong("supplier")) && "adoptmultsupplier".equals(adoptsuppliertype) || !idset.add(id)) {
                    continue;
                }

                // i counts only the rows written, so the new rows are numbered 0..n-1 with no
                // gaps.
                ts.set("number", obj.get("supplier"), i);
                ts.set("quobillno", obj.get("billno"), i);
                ts.set("quodate", obj.get("billdate"), i);
                ts.set("sumamount", obj.get("sumtaxamount"), i);
                i = i + 1;
            }
            // Rows are created in bulk inside init mode, and the grid is then refreshed on the
            // client.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRY_ENTITY, ts);
            model.endInit();
            getView().updateView(ENTRY_ENTITY);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IFormView view = this.getView();
        if ("confirm".equals(operateKey)) {
            EntryGrid grid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            //全部采纳，只能选一条
            if ("allbilladoptid".equals(view.getFormShowParameter().getCustomParams().get("adoptsuppliertype"))
                    && (selectRows == null || selectRows.length != 1)) {
                view.showMessage(ResManager.loadKDString("有且只能选择一条供应商。",
                        "SouAllBillAdoptPlugin_0", "scm-sou-formplugin"));
                args.setCancel(true);
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> param = parameter.getCustomParams();
            String adoptsuppliertype = String.valueOf(param.get("adoptsuppliertype"));

            BigDecimal sumWinRate = BigDecimal.ZERO;
            Map<String, String> supplierWindRateMap = new HashMap<>(1);

            for (int selectRow : selectRows) {
                DynamicObjectCollection scorerRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
                DynamicObject row = scorerRowObjs.get(selectRow);
                //如果是全部采纳，直接设置拟采纳标比例为100
                BigDecimal winrate = !"allbilladoptid".equals(adoptsuppliertype) ? row.getBigDecimal("winrate") : new BigDecimal("100.00");
                sumWinRate = sumWinRate.add(winrate);
                // Rates are keyed by supplier id as text, so a repeated supplier overwrites its
                // earlier rate.
                supplierWindRateMap.put(row.getString("number_id"), winrate.toPlainString());
            }

            // compareTo ignores scale, so 100 and 100.00 both pass. Example: 33.33 + 33.33 + 33.34
            // = 100.00 is accepted, while 33.33 × 3 = 99.99 is rejected.
            if (sumWinRate.compareTo(new BigDecimal("100.00")) != 0) {
                view.showMessage(ResManager.loadKDString("选中的供应商中标比例合计应等于100%。",
                        "SouAllBillAdoptPlugin_3", "scm-sou-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection scorerRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            // The supplier returned is taken from the first selected row.
            int index = selectRows[0];
            // Only this supplier is checked for missing prices and returned as "suppid".
            Object supid = scorerRowObjs.get(index).getDynamicObject("number").getPkValue();

            // The parameter is read as a JSON map from source entry id to zero-based row index; a
            // null or empty map skips the price check.
            String srcentryid = String.valueOf(param.get("srcentryid"));
            if (StringUtils.isNotEmpty(srcentryid)) {
                Map<String, Integer> srcEntryIdMap = (Map) SerializationUtils.fromJsonString(srcentryid, Map.class);
                List<Integer> errorSeqs = new ArrayList<>(selectRows.length);
                if (srcEntryIdMap != null && !srcEntryIdMap.isEmpty() && supid != null) {
                    String inquiryNo = (String) param.get("inquiryno");
                    Map<String, Object> quomap = this.getQuoteByInquiry(inquiryNo);
                    if (null != quomap.get("quote")) {
                        DynamicObjectCollection quoteCollections = (DynamicObjectCollection) quomap.get("quote");
                        for (DynamicObject quoteObj : quoteCollections) {
                            // A quote row counts as unpriced when it belongs to one of these
                            // source entries, comes from the chosen supplier, and its price is
                            // null or zero.
                            if (srcEntryIdMap.containsKey(quoteObj.getString("srcentryid")) &&
                                    supid.toString().equals(quoteObj.getString("supplier"))
                                    && (quoteObj.getBigDecimal("price") == null || quoteObj.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0)
                            ) {
                                // The zero-based index is shown as a one-based row number; for
                                // example, index 2 is reported as row 3.
                                errorSeqs.add(srcEntryIdMap.get(quoteObj.getString("srcentryid")) + 1);
                            }
                        }
                        if (errorSeqs.size() != 0) {
                            this.getView().showMessage(MessageFormat
                                    .format(ResManager.loadKDString("第{0}行此供应商无报价，请重新选择供应商。",
                                            "SouAllBillAdoptPlugin_1", "scm-sou-formplugin"),
                                            CommonUtil.integerList2str(errorSeqs)));
                            // The operation is not cancelled here, but the dialog stays open and
                            // nothing is returned.
                            return;
                        }

                    }
                }
            }
            HashMap<String, Object> returnData = new HashMap<>(supplierWindRateMap.size());
            String supplierParam = SerializationUtils.toJsonString(supplierWindRateMap);
            returnData.put("supplierWindRateMap", supplierParam);
            // Data goes back to the parent and the dialog closes only when the first selected row
            // has a supplier.
            if (supid != null) {
                returnData.put("suppid", supid);
                view.returnDataToParent(returnData);
                view.close();
            }
        } else if ("autoallocate".equals(operateKey)) {
            //grid面板
            EntryGrid grid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            //先判断是否选中数据
            if (selectRows == null || selectRows.length == 0) {
                view.showMessage(ResManager.loadKDString("请先选择供应商。",
                        "SouAllBillAdoptPlugin_2", "scm-sou-formplugin"));
                return;
            }
            // 100 at scale 2, divided with HALF_UP, keeps scale 2; for three rows each share is
            // 33.33.
            BigDecimal divide = BigDecimal.valueOf(100).setScale(2).divide(BigDecimal.valueOf(selectRows.length), BigDecimal.ROUND_HALF_UP);
            DynamicObjectCollection scorerRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            this.getModel().beginInit();
            for (int i = 0; i < selectRows.length; i++) {
                if (i == selectRows.length - 1) {
                    // The last selected row gets the remainder, here 100 − 33.33 × 2 = 33.34, so
                    // the total is exactly 100.
                    scorerRowObjs.get(selectRows[i]).set("winrate", BigDecimal.valueOf(100).subtract(divide.multiply(BigDecimal.valueOf(selectRows.length - 1))));
                } else {
                    scorerRowObjs.get(selectRows[i]).set("winrate", divide);
                }
            }
            // After the grid refresh, the same rows are selected again so that a following confirm
            // reads them.
            this.getModel().endInit();
            getView().updateView(ENTRY_ENTITY);
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Delegates to the listener interface's default handling.
        RowClickEventListener.super.entryRowClick(evt);
    }


}
