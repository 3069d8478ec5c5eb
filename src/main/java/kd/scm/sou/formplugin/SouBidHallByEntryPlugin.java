/*
 * Runs the per-line bidding hall form: for each material line of a bid bill it fills a
 * current-quote grid with the latest, highest and lowest prices, draws a price-over-time line for
 * the selected line, and fills a past-quote grid and a supplier ranking grid. It overrides hooks
 * of the base hall class. refresh fetches the bill through needFresh and binds it. initCurrQuoInfo
 * first turns the date-sorted quote lines into a time axis and per-time price maps, and then feeds
 * both the grid and the chart. A page-cache key decides whether the current-quote grid is rebuilt
 * or updated in place. Selecting or clicking a current-quote row, or changing the ranking type,
 * forces a refresh.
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
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.entity.QuoRankingInfo;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.soucore.entity.BidInfo;
import kd.scm.soucore.entity.BidMatterPriceInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.helper.BidInfoHelper;
import kd.sdk.scm.common.extpoint.IBidHallByEntryPlugin;

/**
 *
 * <p>
 * <strong>标题：按分录大厅 插件类</strong>
 * </p>
 *
 */
public class SouBidHallByEntryPlugin extends AbstractSouBidHall implements SelectRowsEventListener ,RowClickEventListener{
	
	/**
     * 页面初始化行数为1行
     */
	private static final int INIT_LINE_COUNT = 1;
	/**
     * 关联物料行id 
     */
	private static final String MATERIAL_ROW_ID = "materialrowid";
	/**
	 * 物料分录字段标识
	 */
	private static final String QUOTE_MATERIAL = "quotematerial";

	/**
	 * Point-marker shapes for chart series, indexed by the chart loop counter; that counter stays
	 * 0, because a series is drawn only when exactly one row is selected, so only the first shape
	 * is reached.
	 */
	private static final String[] SYMBLE = new String[] { "circle", "rect", "roundRect", "diamond" };
	
	/**
	 * Both listeners are on the current-quote grid, and both handlers only force a refresh, so the
	 * chart and ranking follow the selected material line.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid eg = this.getControl("currquoentity");
		eg.addSelectRowsListener(this);
		eg.addRowClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	/**
	 * A change of ranking type forces a refresh, so setSupRankingInfo re-sorts the ranking grid in
	 * the new direction.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "rangkingtype":
                refresh(null,true);
                break;
            default:
        }
	}

	/**
	 * Putting a non-blank value under the cache key makes hasCache true, and initCurrQuoEntity
	 * then updates existing current-quote rows instead of deleting and re-inserting them. The
	 * past-quote grid is then styled by IPRepeatHelper from its supplier and IP address columns.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //进入单据时，是第一次操作给缓存赋值
        this.getPageCache().put("hashCache", "1");
        //标记重复IP的报价行样式
		DynamicObjectCollection quoentry = this.getModel().getDataEntity(true).
			    getDynamicObjectCollection("pastquoentity");
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("pastquoentity");
		IPRepeatHelper.updateIPCellStyle(quoentry,entryGrid, "pastsupplier_id", "pastipaddress");
    }

    /**
     * Acts only when the operation result is present and successful, and only for the getsigninfo
     * key; the sign-in form opens modally with the bidBillId that this hall itself received as a
     * custom parameter.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            String opKey = e.getOperateKey();
            if ("getsigninfo".equals(opKey)) {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Map<String, Object> param = parameter.getCustomParams();
                Object bidBillId = param.get("bidBillId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sou_bidsign_info");
                showParameter.setCustomParam("bidBillId", bidBillId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }

        }
    }

	/**
	 * Order matters here: the quote lines are sorted newest first before wrapNewEastPrice, which
	 * keeps the first price it meets per line as the latest. wrapNewEastPrice must also run before
	 * the grid and chart steps, because it fills the time set and per-time price map they read.
	 */
	@Override
	protected void initCurrQuoInfo(final DynamicObject souBidBill) {
		DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");
		DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
		//根据时间降序排序
		SouBidHallUtil.sortByQuoteDate(quoteCols,-1);
		// 用于存储 X 轴坐标，并保证有序
		TreeSet<String> treeSet = new TreeSet<>();
		// 用于存储 Y 轴坐标的值
		Map<String, Map<String, BigDecimal>> dataResultMap = new HashMap<String, Map<String, BigDecimal>>();

		// 用于最新报价的传入
		//quoentity下的materialrowid物料标识
		Map<String, BigDecimal> neweastPriceMap = wrapNewEastPrice(quoteCols, treeSet, dataResultMap);
		//初始化分录内容
		initCurrQuoEntity(souBidBill, neweastPriceMap);
		initEntryChartData(materialCols, treeSet, dataResultMap, souBidBill);
	}

	/**
	 * With a null bill the bill comes from needFresh(force), and binding is skipped when that
	 * returns null. The duplicate-IP styling of the past-quote grid is re-applied in either case.
	 */
	@Override
	protected void refresh(DynamicObject souBidBill,boolean force) {
		if(souBidBill == null){
			souBidBill = this.needFresh(force);
		}
		if(Objects.nonNull(souBidBill)){
			this.bindData(souBidBill);
		}
		
		//立即刷新一下ip重复的样式
		DynamicObjectCollection quoentry = this.getModel().getDataEntity(true).
			    getDynamicObjectCollection("pastquoentity");
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("pastquoentity");
		IPRepeatHelper.updateIPCellStyle(quoentry,entryGrid, "pastsupplier_id", "pastipaddress");
	}
	
	/*
	 * 简要说明一下quoentry下分录几个字段具体含义：
	 *             物料          报价时间          报价金额(总价)
	 *          1、可能是物料a     15：00，周一     1000元
	 *          2、可能是物料b      14：00，周一     800元
	 *          3、可能是物料a      16：00，周一     1200元
	 *                           
	 * */
	private Map<String, BigDecimal> wrapNewEastPrice(DynamicObjectCollection quoteCols, TreeSet<String> treeSet,
			Map<String, Map<String, BigDecimal>> dataResultMap) {
		// 报价时, map是为了获得最新单价 key：物料行id， value：quoteamount报价金额
		Map<String, BigDecimal> newEastPriceMap = new HashMap<String, BigDecimal>();
		
		//分录总行数
		int size = quoteCols.size();
		// Builds two outputs in one pass. treeSet gets each distinct quote time, and dataResultMap
		// maps time to (material line id to price). The returned map holds the first price met per
		// material line id.
		for (int i = 0; i < size; i++) {
			//拿到分录中那一行
			DynamicObject dynamicObject = quoteCols.get(i);
			//拿到物料报价时间
			Date quoteDate = dynamicObject.getDate("quotedate");
			//拿到物料标识（分录 - 物料行id）
			String rowKey = dynamicObject.getString(MATERIAL_ROW_ID);
			// The key has second precision, so quotes in the same second share one X point. In
			// this fixed-width format, lexical TreeSet order equals chronological order.
			String key = DateUtil.date2str(quoteDate, "yyyy-MM-dd HH:mm:ss");
			//避免报价时间不存在，就无法做Y轴坐标进行处理
			if (StringUtils.isBlank(key)) {
				// A quote without a date yields a blank key, so it is left out of the chart data
				// and also out of the latest-price map.
				continue;
			} else {
				// 处理X轴坐标 [为了去重处理]
				// 当周一15:00，如果有两个报价记录，就只会加入1条
				treeSet.add(key);
				// 为了处理Y轴的坐标数值，使得坐标上的点符合实际值
				Map<String, BigDecimal> valueMap = dataResultMap.get(key);
				// One inner map per time point; if a material line has two quotes in the same
				// second, the one iterated later replaces the earlier value.
				if (valueMap == null) {
					// 转换成key=物料行id；value=不同的报价金额的Map集合
					valueMap = new HashMap<>();
					dataResultMap.put(key, valueMap);
				}

				BigDecimal quoteamount;
				//获取表头，方便获取报价方式（quotemode）、计税类型（taxtype）
				DynamicObject parent = (DynamicObject) dynamicObject.getParent();
				
				// The price source depends on the bill header. Quote mode "2" takes a unit price:
				// the tax-excluded quoteprice when the tax type is TAXSEXPRICE_EXTAX, and
				// quotetaxprice for any other tax type. Any other mode takes the total
				// quoteamount.
				if(parent!=null){
					String taxtype = parent.getString("taxtype");
					String quotemode = parent.getString("quotemode");
					
					if ("2".equals(quotemode)) {
						if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
							quoteamount = dynamicObject.getBigDecimal("quoteprice");
						} else {
							quoteamount = dynamicObject.getBigDecimal("quotetaxprice");
						}
					} else{
						quoteamount = dynamicObject.getBigDecimal("quoteamount");
					}
				} else{
					//父节点为空，则以报价金额为主
					quoteamount = dynamicObject.getBigDecimal("quoteamount");
				}
				// key=物料行id；value=报价金额
				valueMap.put(rowKey, quoteamount);
				// Only the first price per material line id is kept. Because the lines arrive
				// newest first, quotes for line a at 16:00 for 1200 and at 15:00 for 1000 give a
				// latest price of 1200.
				BigDecimal bigDecimal = newEastPriceMap.get(rowKey);
				if (bigDecimal == null) {
					// key=物料行id；value=最新的报价的金额
					newEastPriceMap.put(rowKey, quoteamount);
				}
			}
		}
		return newEastPriceMap;
	}

	/**
	 * 初始化当前报价分录
	 * 
	 * @param souBidBill
	 */
	protected void initCurrQuoEntity(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap) {
		// BidInfo is built from the quote lines of the bill together with its quote mode, trend
		// and tax type. dealBidInfo yields per-line price statistics keyed by material line id as
		// a Long.
		String taxtype = souBidBill.getString("taxtype");
		String quotationtrend = souBidBill.getString("quotationtrend");
		String quotemode = souBidBill.getString("quotemode");
		List<SubjectMatterPriceInfo> subjectMatterPriceInfos =
				//quoentry字段报价物料标识拿到报价信息
				BidInfoHelper.convertToSubjectMatterPriceInfoByQuoBidBill(souBidBill);
		//计算每个物料的最高报价、最低报价
		BidInfo bidInfo = BidInfo.build(subjectMatterPriceInfos,quotemode,quotationtrend,taxtype);
		bidInfo.dealBidInfo();
		Map<Long, BidMatterPriceInfo> bidMatterPriceInfos = bidInfo.getBidMatterPriceInfos();
		
		// A non-blank cache key means rows already exist, so only their prices are rewritten;
		// otherwise the grid is rebuilt from the material lines.
		if (hasCache()) {
			updateCurrQuoEntity(neweastPriceMap, bidMatterPriceInfos);
		}else{
			insertCurrQuoInfo(souBidBill, neweastPriceMap, bidMatterPriceInfos);
		}
		//插件
		PluginProxy<IBidHallByEntryPlugin> pluginProxy = PluginProxy.create(new IBidHallByEntryPlugin() {
			// The default implementation does nothing, so the hall behaves the same when no
			// extension is registered for SCM_COMMON_BID_ENTRYHALL.
			@Override
			public void bidHallByEntry(IFormView view, DynamicObject bizbill, String source) {
			}
		}, IBidHallByEntryPlugin.class, "SCM_COMMON_BID_ENTRYHALL", null);
		
		// Registered extensions receive the view, the bill and the source tag "sou" after the grid
		// has been filled.
		pluginProxy.callReplace(plugin -> {
			plugin.bidHallByEntry(getView(), souBidBill, "sou");
			return null;
		});
	}
	/**
	 * 动态表单插入
	 *
	 * @param souBidBill 动态对象
	 * @param neweastPriceMap 最新价格集合
	 * @param bidMatterPriceInfos 报价集合
	 */
	private void insertCurrQuoInfo(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap, Map<Long, BidMatterPriceInfo> bidMatterPriceInfos) {
		// Grid row i is built from material line i, and that index alignment is what lets
		// initEntryChartData map a selected grid row back to materialCols.get(row).
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 批量插入行
		TableValueSetter ts = new TableValueSetter();
		// The old rows are removed first so that repeated rebuilds do not pile up rows.
		model.deleteEntryData("currquoentity");
		DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");
		DynamicObject curr = souBidBill.getDynamicObject("curr");
		String taxType = souBidBill.getString("taxtype");
		for (int i = 0; i < materialCols.size(); i++) {
			DynamicObject row = materialCols.get(i);
			DynamicObject material = row.getDynamicObject("material");
            ts.set("currmaterial", material, i);

            String materialnametext = row.getString("materialnametext");
            // When the line has no free-text name, the localized name of the material is used
            // instead, and this reads the material object of the line.
            if(StringUtils.isBlank(materialnametext)){
                ts.set("currmaterialnametext", material.getLocaleString("name").getLocaleValue(), i);
            }else{
                ts.set("currmaterialnametext", materialnametext, i);
            }
            ts.set("picture", row.getString("picture"), i);
            ts.set("currmaterial_id", row.getLong("material_id"), i);
            ts.set("currcurrency", curr, i);
            ts.set("currprice", row.getBigDecimal("price"), i);
            ts.set("currtaxprice", row.getBigDecimal("taxprice"), i);
            ts.set("currislarge", row.getBoolean("islarge"), i);
            ts.set("currdeliaddr", row.getString("deliaddr"), i);
            // materialrowid holds the primary key of the material line. It is the join key for the
            // statistics map (looked up by the line's id as a Long) and for the latest-price map
            // (looked up by its string form).
            ts.set("materialrowid", row.getPkValue(), i);
            //获取最高最低集合
            if (bidMatterPriceInfos != null) {
                BidMatterPriceInfo bidMatterPriceInfo = bidMatterPriceInfos.get(row.getLong("id"));
                if (bidMatterPriceInfo != null) {
                    ts.set("currmaxtaxprice", bidMatterPriceInfo.getHighestQuoteTaxPrice(), i);
                    ts.set("currmaxuntaxprice", bidMatterPriceInfo.getHighestQuotePrice(), i);
                    ts.set("currminiuntaxprice", bidMatterPriceInfo.getLowestQuotePrice(), i);
                    ts.set("currminitaxprice", bidMatterPriceInfo.getLowestQuoteTaxPrice(), i);
                }
            }
			// Lines with no dated quote get a null latest price, because wrapNewEastPrice never
			// put their id.
			ts.set("currlatestprice", neweastPriceMap.get(String.valueOf(row.getPkValue())), i);
		}
		model.batchCreateNewEntryRow("currquoentity", ts);
		
		// 隐藏列处理
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || 
				TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			// Both tax-inclusive types show the tax-included price column and hide the
			// tax-excluded one. TAXSEXPRICE_EXTAX does the opposite, and any other value leaves
			// the columns as they were.
			this.getView().setVisible(Boolean.FALSE, new String[] { "currprice" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "currtaxprice" });
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "currprice" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "currtaxprice" });
		}
	}
	/**
	 * 判断是否有缓存
	 *
	 * @return boolean
	 */
	private boolean hasCache() {
		// True whenever the key holds non-blank text, and afterCreateNewData puts "1" there.
		return StringUtils.isNotBlank(this.getPageCache().get("hashCache"));
	}
	/**
	 * 更新当前分录
	 *
	 * @param neweastPriceMap 改变的价格集合
	 * @param bidMatterPriceInfos 报价集合
	 */
	private void updateCurrQuoEntity(Map<String, BigDecimal> neweastPriceMap, Map<Long, BidMatterPriceInfo> bidMatterPriceInfos) {
		// Rewrites only the four price statistics and the latest price, matched by materialrowid.
		// Material, name and currency columns stay as inserted, and a line without statistics
		// keeps its previous max and min values.
		DynamicObjectCollection currquoentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("currquoentity");
		if (currquoentity != null) {
			for (int i = 0; i < currquoentity.size(); i++) {
				DynamicObject dynamicObject = currquoentity.get(i);
				long materialRowId = dynamicObject.getLong("materialrowid");
				//获取最高最低集合
				if (bidMatterPriceInfos != null) {
					BidMatterPriceInfo bidMatterPriceInfo = bidMatterPriceInfos.get(materialRowId);
					if (bidMatterPriceInfo != null) {
						this.getModel().setValue("currmaxtaxprice", bidMatterPriceInfo.getHighestQuoteTaxPrice(), i);
						this.getModel().setValue("currmaxuntaxprice", bidMatterPriceInfo.getHighestQuotePrice(), i);
						this.getModel().setValue("currminiuntaxprice", bidMatterPriceInfo.getLowestQuotePrice(), i);
						this.getModel().setValue("currminitaxprice", bidMatterPriceInfo.getLowestQuoteTaxPrice(), i);
					}
				}
				// Unlike the statistics, the latest price is always overwritten, so it becomes
				// null when the line has no dated quote.
				this.getModel().setValue("currlatestprice", neweastPriceMap.get(String.valueOf(materialRowId)), i);
			}
		}
	}

	/**
	 * 初始化图表
	 * 
	 * @param materialCols
	 *            物料分录
	 * @param treeSet
	 *            时间集合
	 * @param dataResultMap
	 *            返回的数据集合
	 * @param souBidBill 
	 */
	private void initEntryChartData(DynamicObjectCollection materialCols, TreeSet<String> treeSet,
			Map<String, Map<String, BigDecimal>> dataResultMap, DynamicObject souBidBill) {
		// 获取控件
		Control pointlineChart = this.getControl("entrychart");
		// Nothing is drawn if the entrychart control is not a point-line chart.
		if (pointlineChart instanceof PointLineChart) {
			// 将控件转换为折线图控件
			PointLineChart pieChart = (PointLineChart) pointlineChart;
			// 将图控件数据清空
			pieChart.clearGraphic();

			Axis xAxis = pieChart.createXAxis(ResManager.loadKDString("","SouBidHallPlugin_10", "scm-sou-formplugin", new Object[0]), AxisType.category);

			pieChart.getLegendXAlign();
			// The Y-axis title embeds the currency sign of the bill, so the bill's curr field is
			// read here.
			DynamicObject currency = souBidBill.getDynamicObject("curr");
			String currSign = currency.getString("sign");
			pieChart.createYAxis(
					MessageFormat.format(ResManager
							.loadKDString("金额（{0}）","SouBidHallPlugin_13", "scm-sou-formplugin", new Object[0]), currSign), AxisType.value);

			EntryGrid grid = (EntryGrid) this.getView().getControl("currquoentity");

			// 获取是否选中了行
			int[] rows = grid.getSelectRows();

			// Left and right margins in pixels as strings, set for every draw.
			pieChart.setMargin(Position.left, "30");
			pieChart.setMargin(Position.right, "50");

			// A line is drawn only when a row is selected and at least one quote time exists;
			// otherwise the chart panel is hidden.
			if (rows.length > 0 && treeSet.size() > 0) {

				for (int i = 0; i < rows.length; i++) {
					// 仅选中一行时才绘制折线
					if (rows.length > 1) {
						break;
					}
					// Grid row index equals material line index because insertCurrQuoInfo creates
					// grid rows in material-line order.
					DynamicObject dynamicObject = materialCols.get(rows[i]);
					String rowId = String.valueOf(dynamicObject.getPkValue());
					LineSeries series;
					String materialName = dynamicObject.getString("materialnametext");
					// The series is named by the line's free text, falling back to the material
					// name. A line with neither name nor material gets no series, but the panel
					// and X axis are still set.
					if (StringUtils.isBlank(materialName)) {
						// 获取物料名称
						DynamicObject material = dynamicObject.getDynamicObject("material");
						if(material==null){
							continue;//如果物料为空就跳出本次循环继续下一个循环
						}
						series = pieChart.createSeries(material.getString("name"));
					} else {
						series = pieChart.createSeries(materialName);
					}
					series.setSmooth(true);
					series.setPropValue("symbol", SYMBLE[i]);

					// 为了根据时间去查找
					for (String dateSet : treeSet) {
						Map<String, BigDecimal> valueMap = dataResultMap.get(dateSet);
						if (valueMap != null) {
							// 最终报价的金额
							BigDecimal bigDecimal = valueMap.get(rowId);
							List<Object> data = series.getData();
							if (data != null && bigDecimal == null) {
								Object object = data.get(data.size() - 1);
								series.addData((Number) object);
							} else {
								series.addData(bigDecimal);
							}
						}
					}
				}
				// The panel is shown and the categories are set from the same treeSet that drove
				// the point loop, so points and labels line up.
				this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap43" });
				// 设置X轴坐标点, 顺序与treeSet中的时间顺序一致
				xAxis.setCategorys(treeSet.toArray(new String[0]));

				pieChart.bindData(null);
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap43" });
			}
		}
	}

	/**
	 * 历史报价详情总数据
	 * 
	 * @param souBidBill
	 */
	@Override
	protected void setSupQuoInfo(DynamicObject souBidBill) {
		// Rebuilds the past-quote grid with one row per quote line, in the order quoentry
		// currently holds. The shown price is tax-inclusive unless the tax type is
		// TAXSEXPRICE_EXTAX.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 批量插入行
		TableValueSetter ts = new TableValueSetter();
		model.deleteEntryData("pastquoentity");
		DynamicObject curr = souBidBill.getDynamicObject("curr");
		DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
		String taxtype = souBidBill.getString("taxtype");
		boolean flag = true;// 默认为含税单价
		if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
			flag = false;
		}
		for (int i = 0; i < quoteCols.size(); i++) {
			DynamicObject object = quoteCols.get(i);
			//拿到对应行的物料
			DynamicObject material = object.getDynamicObject(QUOTE_MATERIAL);
			// A quote line without a material gets a null material and an empty name, but its
			// quotesupplier is read without a null check.
			ts.set("pastmaterial", material==null?null:material.getPkValue(), i);
			
			String nameText = object.getString("quotematerialnametext");
            if(StringUtils.isBlank(nameText)){
                ts.set("pastmaterialnametext",material==null?"":material.getLocaleString("name").getLocaleValue(), i);
            }else{
                ts.set("pastmaterialnametext", nameText, i);
            }
			ts.set("pastsupplier", object.getDynamicObject("quotesupplier").getPkValue(), i);
			// Currency is set only when the bill has one, so those cells stay empty otherwise.
			if (curr != null) {
				ts.set("passcurrency_id", curr.getPkValue(), i);
			}
			if (flag) {
				ts.set("pastlatestprice", object.getBigDecimal("quotetaxprice"), i);
			} else {
				ts.set("pastlatestprice", object.getBigDecimal("quoteprice"), i);
			}

			ts.set("pastquotetime", object.get("quotedate"), i);
			
			ts.set("taxrateid_id", object.get("quotaxrateid_id"), i);
			
			ts.set("taxrate", object.get("quotaxrate"), i);
			
			ts.set("passtaxprice", object.get("quotetaxprice"), i);
			ts.set("passprice", object.get("quoteprice"), i);
			ts.set("pastipaddress", object.get("ipaddress"), i);
		}
		// The batch insert is wrapped in beginInit/endInit and followed by updateView so the grid
		// is redrawn once with all rows; the ranking is rebuilt afterwards.
		model.beginInit();
		model.batchCreateNewEntryRow("pastquoentity", ts);
		model.endInit();
		this.getView().updateView("pastquoentity");
		setSupRankingInfo(souBidBill);
	}

	/**
	 * 供应商进展排名数据
	 * 
	 * @param souBidBill
	 */
	private void setSupRankingInfo(DynamicObject souBidBill) {
		EntryGrid currquoentity = (EntryGrid) getView().getControl("currquoentity");
		int[] rows = currquoentity.getSelectRows();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The ranking grid is cleared each time and refilled only when exactly one current-quote
		// row is selected, so selecting none or several rows leaves it empty.
		model.deleteEntryData("supplierrankentry");
		if (rows.length != 1) {
			return;
		} else {
			// 只选了一条物料记录时，取出对应materialrowid的报价记录，用于供应商进展排名
			DynamicObject row = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("currquoentity").get(rows[0]);
			String materialrowid = row.getString("materialrowid");
			DynamicObjectCollection quoentry = souBidBill.getDynamicObjectCollection("quoentry");
			//过滤出该物料的报价记录（可能是同一个供应商某个物料报多次，也可能是不同供应商针对同一物料进行报价）
			List<DynamicObject> selectMaterialRows = quoentry.stream().filter(quo -> {return quo.getString("materialrowid").equals(materialrowid);}).collect(Collectors.toList());
			Set<QuoRankingInfo> quoRankingInfos = new HashSet<>(selectMaterialRows.size());
			//这个是用于记录是不是根据供应商分组的，尤其是一个供应商对同一物料可能报多次价格。
			Set<Long> supplierIds = new HashSet<>(selectMaterialRows.size());
			for (DynamicObject quoCol: selectMaterialRows
					   ) {
					long supplierId = quoCol.getLong("quotesupplier_id");
					QuoRankingInfo quoRankingInfo = new QuoRankingInfo(supplierId);
					quoRankingInfo.setQuoteAmount(quoCol.getBigDecimal("quoteamount"));
                    quoRankingInfo.setQuoteDate(quoCol.getDate("quotedate"));
					quoRankingInfo.setPrice(quoCol.getBigDecimal("quoteprice"));
					quoRankingInfo.setTaxPrice(quoCol.getBigDecimal("quotetaxprice"));
					quoRankingInfo.setTaxRate(quoCol.getBigDecimal("quotaxrate"));
					quoRankingInfo.setReduceamt(quoCol.getBigDecimal("reduceamt"));
					quoRankingInfo.setMaterialId(quoCol.getLong("quotematerial_id"));
					quoRankingInfo.setCurr(quoCol.getLong("quocurrency_id"));
					// supplierIds.add returns false for a supplier already seen, so only the first
					// quote line met per supplier enters the ranking, taken in quoentry's current
					// order.
					if (supplierIds.add(supplierId))
            //报价集合根据供应商id去重
						quoRankingInfos.add(quoRankingInfo);
			}

			List<QuoRankingInfo> quoRankingInfosList = new ArrayList<QuoRankingInfo>(quoRankingInfos);
			String rangkingtype = this.getModel().getDataEntity(true).getString("rangkingtype");
			// 增加一个时间的排序的 先报价者排名靠前
			Collections.sort(quoRankingInfosList, Comparator.comparing(QuoRankingInfo::getQuoteDate));
			// Ranking type "1" sorts in the natural order of QuoRankingInfo; any other value,
			// including blank, sorts in reverse.
			if("1".equals(rangkingtype)){//升序排序
				Collections.sort(quoRankingInfosList);
			}else{
				Collections.sort(quoRankingInfosList, Collections.reverseOrder());
			}
			// 设置表格的行数据 quoRankingInfosList
			TableValueSetter ts = new TableValueSetter();
			int i = 0;
			for (QuoRankingInfo quoRankingInfo : quoRankingInfosList) {
				// Ranks are numbered from 1 in the final sorted order.
				ts.set("ranking", i + 1, i);
				ts.set("ranksupplier", quoRankingInfo.getSupplierId(), i);
				ts.set("rankquoteamount", quoRankingInfo.getQuoteAmount(), i);
				ts.set("rankquotetime", quoRankingInfo.getQuoteDate(), i);
				ts.set("rankprice", quoRankingInfo.getPrice(), i);
				ts.set("ranktaxprice", quoRankingInfo.getTaxPrice(), i);
				ts.set("ranktaxrate", quoRankingInfo.getTaxRate(), i);
				ts.set("rankmaterial", quoRankingInfo.getMaterialId(), i);
				ts.set("rankcurrency", quoRankingInfo.getCurr(), i);
				i++;
			}
			model.beginInit();
			model.batchCreateNewEntryRow("supplierrankentry", ts);
			model.endInit();
			this.getView().updateView("supplierrankentry");
		}
	}

	@Override
	protected void setBidRuleInfo(DynamicObject souBidBill) {
		super.setBidRuleInfo(souBidBill);
		// 延时规则
		IFormView view = this.getView();
		//延时最后时间
		int lastTime = souBidBill.getInt("lasttime");
		//延时顺延时间
		int delayTime = souBidBill.getInt("delaytime");
		// The delay rule comes from the bill's lasttime and delaytime integers.
		this.setDelayRuleInfo(lastTime, delayTime);

		Label quoteMode = this.getControl("quotemode");
		// Quote mode "1" is labelled as by total; any other value is labelled as by line item.
		if ("1".equals(souBidBill.getString("quotemode"))) {
			quoteMode.setText(
					ResManager.loadKDString("按总额","SouBidHallPlugin_19", "scm-sou-formplugin", new Object[0]));
		} else {
			quoteMode.setText(ResManager.loadKDString("按行项目","SouBidHallPlugin_18",
					"scm-sou-formplugin", new Object[0]));
		}
		Label addRemark = this.getControl("addremark");
		addRemark.setText(souBidBill.getString("addremark"));

		Label taxTypeLbl = this.getControl("taxtype");
		String taxType = souBidBill.getString("taxtype");
		// The tax type is copied into taxtype2 on the form model. The label is set only for the
		// three listed values, so any other value leaves the label text unchanged.
		getModel().setValue("taxtype2", taxType);
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
			taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_INTAX.getName());
		} else if(TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)){
			taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_EXTAX.getName());
		}
		else if(TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)){
			taxTypeLbl.setText(TaxTypeEnum.TAXSINPRICE_INTAX.getName());
		}
		String trend = souBidBill.getString("quotationtrend");
		getModel().setValue("quotationtrend2",trend);
		// 报价趋势为1且非自动确认时，才可以选择排名方式
		if("1".equals(trend)&&!souBidBill.getBoolean("autoconfirm")){
			this.getView().setEnable(Boolean.TRUE,new String[]{"rangkingtype"});
		}else if("3".equals(trend)){
			view.getModel().setValue("rangkingtype","2");
			this.getView().setEnable(Boolean.FALSE,new String[]{"rangkingtype"});
		}else if("2".equals(trend)){
			view.getModel().setValue("rangkingtype","1");
			this.getView().setEnable(Boolean.FALSE,new String[]{"rangkingtype"});
		}
	}

	/**
	 * 单据查看
	 */
	@Override
	protected void viewAllQuo() {
		// 弹出单据查看
		IFormView view = this.getView();
		// The quote view opens modally with the custom params this hall was opened with. Its close
		// comes back to this plugin under the "viewall" action id.
		FormShowParameter parameter = view.getFormShowParameter();
		Map<String, Object> paramMap = parameter.getCustomParams();
		view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_quoteview", paramMap,
				new CloseCallBack(this, "viewall"), ShowType.Modal));
	}
	/**
	 * 将最新报价更新到报价单.
	 */
	@Override
	protected void updateSupplierInfo(DynamicObject souBidBill) {
		// Delegates to SouBidBillUtil.confirmBidEntryQuote with true on the given bill.
		SouBidBillUtil.confirmBidEntryQuote(souBidBill, true);
	}
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		// The source is null-checked before its entry key is read; only the current-quote grid
		// triggers a forced refresh.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (entryGrid != null && entryGrid.getEntryKey().equals("currquoentity")) {
			refresh(null,true);
		}
	}
	/*
	 * 点击当前报价分录的行时，刷新折线图和供应商排名
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Same effect as a selection change, for a click on a row of the current-quote grid;
		// events from other sources are ignored.
		Object source = evt.getSource();
	    if (source instanceof EntryGrid) {
	    	EntryGrid gridSrc = (EntryGrid)source;
	    	String entryKey = gridSrc.getEntryKey();
	    	if("currquoentity".equals(entryKey)){
	    		refresh(null,true);
	    	}
	    }
	}
}
