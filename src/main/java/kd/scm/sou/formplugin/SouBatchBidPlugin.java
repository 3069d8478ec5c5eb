/*
 * Builds and runs the batch bid-award dialog. On new data, it fills the entry grid with one row
 * per quoting supplier, using the supplier ids, quote amounts and bid id passed in the custom
 * params, and copies bill header fields from the bid's quote data. The adoptsuppliertype param
 * picks one of two modes: multi-supplier, where suppliers share win rates, or whole-bill adoption,
 * where exactly one supplier wins 100%. Before the "ack" and "autoallocate" operations the form
 * checks the selection or the win-rate total. After each succeeds, it either splits 100 evenly
 * across the selected rows or sends a JSON supplier-to-rate map to the parent form and closes.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.sou.business.bid.SouBidToolService;

/**
 * 批量定标表单插件
 */
public class SouBatchBidPlugin extends AbstractFormPlugin {
	/**
	 * Key of the supplier entry grid, used both as the control key and as the data collection key.
	 */
	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Value of adoptsuppliertype for multi-supplier mode, where each row carries its own win rate.
	 */
	private static final String ADOPTMUL = "adoptmultsupplier";

    /**
     * Value of adoptsuppliertype for whole-bill mode, which requires exactly one selected row.
     */
    private static final String ADOPT = "allbilladopt";//全单采纳

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //构造界面参数，供应商信息
        initEntry();
    }   

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //供应商数据采纳操作
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object adoptSupplierType = customParams.get("adoptsuppliertype");
        // Multi-supplier mode sets ismul to true in the grid's control metadata and shows the
        // allocate button and win-rate column. Any other value, including a missing one, hides
        // both.
        if (ADOPTMUL.equals(adoptSupplierType)) {
            Map<String, Object> ismul = new HashMap<>(1);
            ismul.put("ismul", Boolean.TRUE);
            this.getView().updateControlMetadata(ENTRY_ENTITY, ismul);
            this.getView().setVisible(Boolean.TRUE, new String[]{"autoallocate"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"winrate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"autoallocate"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"winrate"});
        }
    }

    /**
     * 构造供应商界面
     */
    private void initEntry() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object soubid = customParams.get("soubid");
        // Without quoSupplierIds the grid stays empty and the header fields are not filled.
        if (null == customParams.get("quoSupplierIds")) {
            return;
        }
        
        Set<Long> quoSupplierIds = SerializationUtils.fromJsonString(customParams.get("quoSupplierIds").toString(), Set.class);
        // The amount map comes from JSON, so its keys are strings, which is why the lookup below
        // uses String.valueOf(supplierId).
        Map<String, BigDecimal> supplierQuoAmountMap = SerializationUtils.fromJsonString(customParams.get("supplierQuoAmountMap").toString(), Map.class);
        SouBidToolService service = new SouBidToolService();
        DynamicObjectCollection bidEntryData = service.getQuoEntryData(Long.parseLong(soubid.toString()));
        //批量获取报价详情数据用于设置报价日期
        TableValueSetter vs = new TableValueSetter();
        int indexCount = 0;
        // Each supplier gets one row, and indexCount is that row's index in the batch. If several
        // quote rows belong to the same supplier, the last one's date wins. If none do, quodate
        // stays unset.
        for (Long supplierId : quoSupplierIds) {
            for (DynamicObject row : bidEntryData) {
                if (row.getLong("quotesupplier") == supplierId) {
                    vs.set("quodate", row.getDate("quotedate"), indexCount);
                }
            }
            vs.set("supplier_id", supplierId, indexCount);
            // A supplier missing from the amount map gets a null sum amount.
            vs.set("sumamount", supplierQuoAmountMap.get(String.valueOf(supplierId)), indexCount);
            indexCount++;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch insert runs between beginInit and endInit on the model, and updateView then
        // redraws the grid so the new rows show.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);

        // Header values come from the first quote row; with no quote data the header is left
        // blank.
        if (bidEntryData.size() > 0) {
            this.getModel().setValue("billno", bidEntryData.get(0).getString("billno"));
            this.getModel().setValue("name", bidEntryData.get(0).getString("name"));
            this.getModel().setValue("billdate", bidEntryData.get(0).getDate("billdate"));
            this.getModel().setValue("curr", bidEntryData.get(0).getLong("curr"));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        //定标
        if ("ack".equals(operateKey)) {
            checkComfirm(args);
        }
        //自动分配标比
        if ("autoallocate".equals(operateKey)) {
            checkAutoAllocate(args);
        }
    }

    /**
     * 自动分配标比
     * @param args
     */
    private void checkAutoAllocate(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl(ENTRY_ENTITY);
        // Blocks allocation when nothing is selected, because doAutoAllocate divides 100 by the
        // number of selected rows.
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showMessage(ResManager.loadKDString("请先选择供应商。", "SouBatchBidPlugin_2", "scm-sou-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //定标操作
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Both follow-up actions run only when the operation itself succeeded.
        if ("ack".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            doConfirm();
        }
        //自动分配标比
        if ("autoallocate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            doAutoAllocate();
        }
    }

    /**
     * 根据选择的供应商，自动分配标比
     */
    private void doAutoAllocate() {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        //平均标比为百分比
        BigDecimal divide = BigDecimal.valueOf(100).setScale(2).divide(BigDecimal.valueOf(selectRows.length), BigDecimal.ROUND_HALF_UP);
        // Selected row indexes are used directly as positions in the entry data collection.
        DynamicObjectCollection scorerRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        this.getModel().beginInit();
        for (int i = 0; i < selectRows.length; i++) {
            // The last selected row absorbs the rounding remainder so the total is exactly 100.
            // With 3 rows, that is 100 − 33.33 × 2 = 33.34.
            if (i == selectRows.length - 1) {
                //最后一个元素存放100-33.33*（n-1）
                scorerRowObjs.get(selectRows[i]).set("winrate", BigDecimal.valueOf(100).subtract(divide.multiply(BigDecimal.valueOf(selectRows.length - 1))));
            } else {//其余设置平均标比
                scorerRowObjs.get(selectRows[i]).set("winrate", divide);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        // After the refresh, the same rows are selected again with focus on the first, so a
        // following "ack" sees the same selection.
        grid.selectRows(selectRows,selectRows[0]);

    }


    /**
     * 定标
     */
    private void doConfirm() {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();

        // Maps supplier id (as a string) to its win rate as a plain decimal string.
        Map<String, String> supplierWindRateMap = new HashMap(16);

        Object adoptsuppliertype = view.getFormShowParameter().getCustomParams().get("adoptsuppliertype");
        // Multi-supplier mode ignores the grid selection and takes every row whose win rate is
        // above zero.
        if (ADOPTMUL.equals(adoptsuppliertype)) {//多供应商采纳
            //存放id和标比的map
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject row : entrys) {
                BigDecimal winrate = row.getBigDecimal("winrate");
                //排除不为空且大于0标比
                if (null != winrate && winrate.compareTo(BigDecimal.ZERO) > 0) {
                    supplierWindRateMap.put(row.getString("supplier_id"), winrate.toPlainString());
                }
            }

        } else {//全单采纳
            // In whole-bill mode checkComfirm has already required exactly one selected row, and
            // that supplier gets 100.00.
            for (int selectRow : selectRows) {
                DynamicObjectCollection scorerRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
                DynamicObject row = scorerRowObjs.get(selectRow);
                //全局只有一个供应商中标，标比为100%
                BigDecimal winrate = new BigDecimal("100.00");
                supplierWindRateMap.put(row.getString("supplier_id"), winrate.toPlainString());

            }
        }

        Map<String, Object> returnData = new HashMap(supplierWindRateMap.size());
        // The parent receives the map as a single JSON string under the key supplierWindRateMap.
        // The dialog closes afterward.
        String supplierParam = SerializationUtils.toJsonString(supplierWindRateMap);
        returnData.put("supplierWindRateMap", supplierParam);

        //向上一界面返回参数
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    /**
     * 验证方法
     *
     * @param args
     */
    private void checkComfirm(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();

        Object adoptsuppliertype = view.getFormShowParameter().getCustomParams().get("adoptsuppliertype");
        // Whole-bill adoption cancels the operation unless exactly one row is selected.
        if (ADOPT.equals(adoptsuppliertype) && (selectRows == null || selectRows.length != 1)) {
            view.showMessage(ResManager.loadKDString("有且只能选择一条供应商。", "SouBatchBidPlugin_0", "scm-sou-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Multi-supplier mode adds up only positive, non-null win rates, and the total must equal
        // 100. compareTo ignores scale, so 100 and 100.00 both pass, while 99.99 cancels. Any
        // other adoptsuppliertype value is not checked.
        if (ADOPTMUL.equals(adoptsuppliertype)) {
            //累计标比
            BigDecimal sumWinRate = BigDecimal.ZERO;
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject row : entrys) {
                BigDecimal winrate = row.getBigDecimal("winrate");
                //标比不为空且大于0
                if (null != winrate && winrate.compareTo(BigDecimal.ZERO) > 0) {
                    sumWinRate = sumWinRate.add(row.getBigDecimal("winrate"));
                }
            }

            if (sumWinRate.compareTo(new BigDecimal("100.00")) != 0) {
                view.showMessage(ResManager.loadKDString("选中的供应商中标比例合计应等于100%。", "SouBatchBidPlugin_1", "scm-sou-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }


}
