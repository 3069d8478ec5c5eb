/*
 * Gives two grids, quote_entry and compareprice_entry, an operation-column listener each, driven
 * by a per-row cost-list flag. Before the matching operation runs, the selected row's entry id is
 * read and its cost list is opened. Field names are built from a base name plus a suffix.
 */
package kd.scm.sou.formplugin.edit;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.costmodel.CostModelUtils;
import kd.scm.soucore.func.SouOperationUnVisiblePackDataListener;

/**
 * 比价费用插件
 */
public class SouCompareToolCostItemEditPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();

		EntryGrid quoteentrgGrid = this.getControl("quote_entry");
		EntryGrid comparepriceEntryGrid = this.getControl("compareprice_entry");

		SouOperationUnVisiblePackDataListener LadderOpListener;
		// The predicate is true when the row's maintaincostlist2 flag is false. It is registered
		// for column operationcolumnap2 and operation showcostlist.
		LadderOpListener = new SouOperationUnVisiblePackDataListener("operationcolumnap2", "showcostlist", null,
				"maintaincostlist2", packDataRowData -> {
					return !packDataRowData.getBoolean("maintaincostlist2");
				});
		quoteentrgGrid.addPackageDataListener(LadderOpListener);

		SouOperationUnVisiblePackDataListener comparepriceOpListener;
		// Same pattern for the compare-price grid, using maintaincostlist5, column
		// operationcolumnap and operation showcostlist2.
		comparepriceOpListener = new SouOperationUnVisiblePackDataListener("operationcolumnap", "showcostlist2", null,
				"maintaincostlist5", packDataRowData -> {
					return !packDataRowData.getBoolean("maintaincostlist5");
				});
		comparepriceEntryGrid.addPackageDataListener(comparepriceOpListener);

	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		
		// Keys are compared case-insensitively. "showcostlist" reads entryid2 from quote_entry,
		// and "showcostlist2" reads srcentryid5 from compareprice_entry.
		if ("showcostlist".equalsIgnoreCase(operateKey)) {
			showcostlist2("2", "quote_entry", "entryid");
		} else if ("showcostlist2".equalsIgnoreCase(operateKey)) {
			showcostlist2("5", "compareprice_entry", "srcentryid");
		}
		
	}

	/**
	 * The field read is quoEntryidname + endstr, from the entry's current row; for example,
	 * "srcentryid" and "5" give srcentryid5.
	 */
	private void showcostlist2(String endstr, String entryname, String quoEntryidname) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entryname);
		String billentryid = null;
		Object billidObj = this.getModel().getValue(quoEntryidname  + endstr, rowIndex);
		if (billidObj != null && !billidObj.toString().isEmpty()) {
			billentryid = billidObj.toString();
		}

		// A null or empty id opens nothing and shows no message, and the operation is not
		// cancelled either way.
		if (billentryid == null) {
			return;
		}
		
		CostModelUtils.showcostlist(this.getView(), billentryid);
	}

}
