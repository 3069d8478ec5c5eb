/*
 * Hides the viewcostmodel operation on material rows whose maintaincostlist flag is off. After a
 * successful viewcostmodel operation, it opens the cost list for the current row's srcentryid.
 */
package kd.scm.sou.formplugin.edit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.costmodel.CostModelUtils;
import kd.scm.soucore.func.SouOperationUnVisiblePackDataListener;

/**
 * 询价成本结构，比价成本结构插件
 */
public class SouCompareCostmodelEditPlugin extends AbstractFormPlugin
{

    // 物料信息分录
    private static final String F_MATERIAL_ENTRY = "materialentry";
    // 维护成本清单
    private static final String F_MAINTAIN_COST_LIST = "maintaincostlist";
    //报价行id
    private static final String F_SRC_ENTRYID = "srcentryid";
    //查看成本结构
    private static final String OP_VIEWCOSTMODEL = "viewcostmodel";
	

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = this.getControl(F_MATERIAL_ENTRY);
		// The predicate is true for rows whose maintaincostlist is false. It is registered for the
		// operationcolumnap column and the viewcostmodel key.
		SouOperationUnVisiblePackDataListener souOperationUnVisiblePackDataListener = new SouOperationUnVisiblePackDataListener("operationcolumnap", OP_VIEWCOSTMODEL,null,null,packDataRowData->{return !packDataRowData.getBoolean(F_MAINTAIN_COST_LIST); });
		entryGrid.addPackageDataListener(souOperationUnVisiblePackDataListener);
	}


	/**
	 * @标题 操作后更新，按钮操作后走这里
	 * 
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 操作成功才执行，否则不执行
        AbstractOperate operate = (AbstractOperate) e.getSource();
        final String operateKey = operate.getOperateKey();
        // The cost list opens only when a result exists and reports success.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()
                && OP_VIEWCOSTMODEL.equals(operateKey)) {
        	showcostlist();
        }

    }


	private void showcostlist() {
		// Reads from the current material row, which is the row whose operation was clicked.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(F_MATERIAL_ENTRY);
        Object maintaincostlist = this.getModel().getValue(F_MAINTAIN_COST_LIST, rowIndex);
        Object quobillentryid = this.getModel().getValue(F_SRC_ENTRYID, rowIndex);
		// The flag may come back as a Boolean or a number, so text "false" or "0" counts as off.
		// For example, Boolean.FALSE gives "false" and shows the no-cost-structure message.
		if (maintaincostlist != null && !"false".equals(maintaincostlist.toString()) && !"0".equals(maintaincostlist.toString())) {
			// When the flag is on but srcentryid is empty, nothing opens and no message is shown.
			if (quobillentryid != null) {
				CostModelUtils.showcostlist(this.getView(), quobillentryid.toString());
			}
			return;
		} else {
			this.getView().showMessage(ResManager.loadKDString("所选择的数据没有找到成本结构报价，请重新选择。", "SouCompareToolCostItemEditPlugin_0", "scm-sou-formplugin", new Object[0]));
		}

    }

}
