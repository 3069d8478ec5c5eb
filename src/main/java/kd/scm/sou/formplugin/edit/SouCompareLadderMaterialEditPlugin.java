/*
 * Handles ladder pricing on the comparison bill's material rows. After binding, quote rows are
 * styled by supplier and IP address. When a ladder price changes, the new value is validated, a
 * confirm dialog may be raised, and both price fields of that ladder row are recomputed. A
 * tax-rate change instead recomputes every ladder row of the changed material row. After any of
 * these changes, the material grid is refreshed and its first selected row is reselected. The
 * parent plugin is given "materialentry" through getMaterialEntry.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.scm.soucore.helper.SubjectMatterCalculateHelper;

public class SouCompareLadderMaterialEditPlugin extends SouBillMaterialReplaceEditPlugin{

    @Override
    public void afterBindData(EventObject eventObject){
        DynamicObjectCollection quoentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("quoentry");
        EntryGrid quoentryEntryGrid = this.getControl("quoentry");
        // Passes every quote row with the supplier and IP field names, so the helper styles cells
        // across the whole quote grid.
        IPRepeatHelper.updateIPCellStyle(quoentrys, quoentryEntryGrid, "entrysupplier_id",  "ipaddress");
    }
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		// The parent plugin handles the change first, so this plugin's price updates come after
		// its work.
		super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
        	if("ladderprice".equalsIgnoreCase(iDataEntityProperty.getName()) || "laddertaxprice".equals(iDataEntityProperty.getName())){
                DynamicObjectCollection materialEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
                // The edited ladder subentry belongs to the current material row, so that row is
                // the one recalculated.
                int rowIndex=this.getModel().getEntryCurrentRowIndex("materialentry");
	        	String taxtype = String.valueOf(this.getModel().getValue("taxtype"));
	        	// When taxtype is "2", validation uses the ladderprice field; any other value uses
	        	// laddertaxprice.
	        	String priceType = "2".equals(taxtype) ? "ladderprice" : "laddertaxprice";
                DynamicObject materialEntryRow = materialEntry.get(rowIndex);
                DynamicObjectCollection laddersubentry = materialEntryRow.getDynamicObjectCollection("laddersubentry");
                int rowid = changeData.getRowIndex();
                String mes = LadderPriceHelper.validateLadderPricingUpdate(priceType, changeData, laddersubentry, this.getView());
                // The confirm dialog does not stop this call, so the recomputation below still
                // runs. The user's answer arrives later in confirmCallBack under id
                // LadderPricingUpdate. The changed ladder row index is kept in the page cache as
                // deleteRow, next to isDealed.
                if(StringUtils.isNotEmpty(mes)){
                	//创建确认回调监听器,第一个参数为自定义回调标识
                	ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("LadderPricingUpdate", this);
                	this.getView().showConfirm(mes, MessageBoxOptions.OKCancel, confirmCallBackListener);
                	this.getView().getPageCache().put("isDealed", "true");
            		this.getView().getPageCache().put("deleteRow", String.valueOf(rowid));
                }
                if(rowIndex >= 0 && materialEntry.size() > rowIndex) {
                	DynamicObject materialEntryRow2 = materialEntry.get(rowIndex);
                	//阶梯价格行
                	setLadderRowPriceInfo(changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue(), changeData.getRowIndex(), materialEntryRow2.getBigDecimal("taxrate"), taxtype);
                }
                DynamicObject dataEntity = changeData.getDataEntity();
                //校验数量、计算计算四舍五入    展示金额
    	        LadderPriceHelper.ladderPriceChange(changeData.getNewValue(), dataEntity,this.getView(),"qty");
            } else if("taxrate".equalsIgnoreCase(iDataEntityProperty.getName())) {
            	//更新税率后，也更新价格
            	//获取物料信息分录
            	DynamicObjectCollection materialEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
            	//变更行在物料信息分录范围内
            	if(changeData.getRowIndex() < materialEntry.size() && changeData.getRowIndex() >= 0) {
            		DynamicObject materialEntryRow = materialEntry.get(changeData.getRowIndex());
                	DynamicObjectCollection laddersubentry = materialEntryRow.getDynamicObjectCollection("laddersubentry");
            		String taxtype = String.valueOf(this.getModel().getValue("taxtype"));
            		for(int j = 0; j < laddersubentry.size(); j++) {
                		DynamicObject laddersubentryRow = laddersubentry.get(j);
                		if(laddersubentryRow != null) {
                			BigDecimal orignPrice = laddersubentryRow.getBigDecimal("ladderprice");
                			BigDecimal orignTaxPrice = laddersubentryRow.getBigDecimal("laddertaxprice");
                			// When taxtype is neither "1" nor "3", the stored ladderprice is the
                			// base value, else laddertaxprice. For example, taxtype "2" uses
                			// ladderprice. The changed material row is passed explicitly because
                			// it need not be the current row.
                			setLadderRowPriceInfo(!"1".equals(taxtype) && !"3".equals(taxtype) ? orignPrice : orignTaxPrice, j, materialEntryRow.getBigDecimal("taxrate"), taxtype, changeData.getRowIndex());
                		}
                	}
            	}
            }
        }
        // This runs once after all changes are handled, for any of the three price or rate fields.
        if("ladderprice".equalsIgnoreCase(iDataEntityProperty.getName()) || "laddertaxprice".equalsIgnoreCase(iDataEntityProperty.getName()) || "taxrate".equalsIgnoreCase(iDataEntityProperty.getName())) {
        	EntryGrid materialEntryGrid = (EntryGrid)this.getView().getControl("materialentry");
        	// The selection is read before updateView and the first selected row is restored
        	// afterwards, so the user keeps their place.
        	int[] selectRows = materialEntryGrid.getSelectRows();
        	this.getView().updateView("materialentry");
        	if(materialEntryGrid != null && selectRows.length>0) {
    			materialEntryGrid.selectRows(selectRows[0]);
    		}
        }
    }


	
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    	super.confirmCallBack(messageBoxClosedEvent);
		//判断自定义回调标识
		if ("LadderPricingUpdate".equals(messageBoxClosedEvent.getCallBackId())) {
			LadderPriceHelper.handleConfirmCallback(messageBoxClosedEvent, this.getView());  
		}
    }
    /**
     * 根据数量和询价价格，给价格分录中含税价和不含税价赋值
     * @param price
     * @param j
     */
    private  void setLadderRowPriceInfo(BigDecimal price, int j, BigDecimal taxrate, String taxtype) {
    	// j indexes the ladder sub-entry. The material row is the current row of
    	// materialentry.
    	setLadderRowPriceInfo(price, j, taxrate, taxtype, this.getModel().getEntryCurrentRowIndex("materialentry"));
    }

    /**
     * The same value goes in as both price and taxPrice. calculatePrice then derives the pair from
     * taxtype, taxrate and the quote currency's price precision. The writes sit between beginInit
     * and endInit, the model's init mode, so they are not treated as user edits that would rerun
     * this plugin's ladder price logic.
     */
    private void setLadderRowPriceInfo(BigDecimal price, int j, BigDecimal taxrate, String taxtype, int rowIndex) {
    	DynamicObjectCollection materialEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
    	DynamicObject materialEntryRow = materialEntry.get(rowIndex);
    	SubjectMatterPriceInfo priceInfo = SubjectMatterPriceInfo.builder().price(price).taxPrice(price).taxType(taxtype).taxRate(taxrate).priceScale(materialEntryRow.getInt("quotecurr.priceprecision")).build();
    	SubjectMatterCalculateHelper.calculatePrice(priceInfo);
    	this.getModel().beginInit();
    	this.getModel().setValue("ladderprice", priceInfo.getPrice(), j, rowIndex);
    	this.getModel().setValue("laddertaxprice", priceInfo.getTaxPrice(), j, rowIndex);
    	this.getModel().endInit();
    }

	/**
	 * Gives the parent plugin materialentry as the material entry key.
	 */
	@Override
	protected String getMaterialEntry() {
		return "materialentry";
	}
}
