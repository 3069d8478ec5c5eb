/*
 * Edits an electronic bidding notice and keeps the rich-text editor in step with the content
 * field: content is loaded into the editor after binding and after most operations, and copied
 * back from the editor before save or submit. Choosing a notice template fills the editor, either
 * with the template's stored text or with text a template plugin generates from the source bill.
 * The supply scope shows or hides the supplier panel, and for scopes 1 and 3 it deletes the
 * supplier rows. The supplier selector hides suppliers already listed and fills each chosen row
 * with that supplier's default contact. The opening app id sets defaults and hides controls, and a
 * related-notice action lists other notices raised from the same source bill.
 */
package kd.scm.sou.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;

/**
 * 电子招投标公告编辑插件
 */
public class SouNoticeEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = this.getControl("supplier");
        BasedataEdit noticetpl = this.getControl("noticetpl");
        supplier.addBeforeF7SelectListener(this::beforeF7Select);
        supplier.addAfterF7SelectListener(this::afterF7Select);
        // The template control may be absent from the layout, so its listener is added only when
        // it exists; the supplier control is used without that check and must be present.
        if (noticetpl != null) {
        noticetpl.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    /**
     * 新增情况下，设置默认值
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // supscope must already hold a default value, because toString on null would throw;
        // applying it here sets the supplier panel before the user changes anything.
        String supscope = getModel().getValue("supscope").toString();
        SupScopeChanged(supscope);
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        richTextEditor.setText(" ");
        this.getModel().setValue("content", "");
        this.getModel().setValue("duedate", null);
		String appId = this.getView().getFormShowParameter().getAppId();
		// Notices opened from the mal app default to business type M and supply scope 3, and
		// afterBindData hides both fields for that app.
		if ("mal".equals(appId)) {
			this.getModel().setValue("biztype", "M");
			this.getModel().setValue("supscope", "3");
		}
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = getModel();
        if (dataModel.getValue("content") != null) {
            RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            richTextEditor.setText(dataModel.getValue("content").toString());
        }

        // The opening app decides which controls are hidden: the template for srm, the new button
        // for src, and business type and supply scope for mal.
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("srm".equals(appId)) {
            this.getView().setVisible(false, new String[] { "noticetpl" });
        }
        if ("src".equals(appId)) {
            this.getView().setVisible(false, new String[] { "bar_new" });
        }
        if ("mal".equals(appId)) {
            this.getView().setVisible(false, new String[] { "biztype", "supscope" });
        }
        Boolean iscopy = (Boolean)this.getView().getFormShowParameter().getCustomParam("iscopy");
        // The null check avoids unboxing a missing flag; a copy drops all reply entries, so
        // replies to the source notice are not carried into the new one.
        if ((null != iscopy) && iscopy) {
            this.getModel().deleteEntryData("replyentity");
        }
        //  前台默认设置相关联公告为不可见
        this.getView().setVisible(false, new String[]{"relatednotice"});
        long srcbillid = getModel().getDataEntity().getLong("srcbillid");
        // The related-notice button stays hidden unless there is a source bill and more than one
        // notice shares its srcbillid; for example, two notices raised from the same bill make the
        // button visible on both.
        if (srcbillid>0) {
        	QFilter qfilters = new QFilter("srcbillid", "=", srcbillid);
            DynamicObjectCollection rows = QueryServiceHelper.query("sou_notice", "id", qfilters.toArray());
            if(rows.size() > 1) {
            	 // 根据相关联公告数量，显示相关按钮
                this.getView().setVisible(Boolean.TRUE, new String[] { "relatednotice" });
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel Model = getModel();
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Copies the editor text into content before save or submit runs, so the persisted
                // content matches what is shown in the editor.
                RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                String text = richTextEditor.getText();
                Model.setValue("content", text);
                break;
        	// 相关联公告点击事件，打开相关联的公告
        	case "relatednotice":
        		long srcbillid = getModel().getDataEntity().getLong("srcbillid");
        		// Opens the notice list in a new main tab, filtered to notices that share this
        		// notice's source bill; with no source bill, nothing opens.
        		if (srcbillid > 0) {
        			QFilter qfilters = new QFilter("srcbillid", "=", srcbillid);
        			OpenFormUtil.openListPage(getView(), "sou_notice", ShowType.MainNewTabPage, null, qfilters, null);
        		}
        		break ;
            default :
        }
    }

    /**
     * 界面中按钮操作实现方法
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "preview":
                // 打开公告预览页面
                Long id = (Long) this.getModel().getValue("id");
                showDetailPage(id);
                break;
            default :
        }
    }

    private void showDetailPage(Long id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("quo_notice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("公告预览", "SouNoticeEdit_0", "scm-sou-formplugin", new Object[0]));
        showParameter.setPkId(id);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 重写父类操作后事件，刷新公告内容
     *
     * @param afterDoOperationEventArgs 事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        IDataModel model = getModel();
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // After any operation other than adding or deleting entry rows, the editor is reloaded
        // from content; a null content leaves the editor's current text unchanged.
        if (!operateKey.equals("newentry") && (!operateKey.equals("deleteentry"))) {
            String text = (String) model.getValue("content");
            RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            if (null != text) {
                richTextEditor.setText(text);
            }
        }
        if ("copy".equals(operateKey)) {
            // 复制场景清空截止时间
            this.getModel().setValue("duedate", null);
            // Clearing duedate marks the model as changed, so the dirty flag is reset to keep a
            // fresh copy from counting as edited.
            model.setDataChanged(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        // Only supply scope, notice template and business type are handled, and their new value is
        // read from the data entity rather than from the change set.
        if (!"supscope".equals(name) && !"noticetpl".equals(name) && !"biztype".equals(name)) {
            return;
        }
        Object value = dataEntity.get(name);
        switch (name) {
            case "supscope":
                // A null supply scope would make toString throw, so this field is expected to
                // always hold a value.
                SupScopeChanged(value.toString());
                break;
            case "noticetpl":
                noticeTplChanged(value);
                break;
            case "biztype":
            	// Clears the chosen template whenever the business type changes, so a template
            	// picked under the old type is not kept.
            	this.getModel().setValue("noticetpl", null);
                break;
            default :
        }
    }

    /**
     * 公告模板的属性变化
     *
     * @param noticeTpl 公告模板
     */
    public void noticeTplChanged(Object noticeTpl) {
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        String content = "";
        // A cleared or non-object template leaves content as the empty string, so the editor is
        // blanked at the end.
        if (null != noticeTpl && noticeTpl instanceof DynamicObject) {
            DynamicObject noticeTplObj = (DynamicObject) noticeTpl;
            DynamicObject dataEntity = getModel().getDataEntity();
            String srcBillId = dataEntity.getString("srcbillid");
            String srcBillType = dataEntity.getString("srcbilltype");
            // Without both a source bill id and a source bill type, the template's content_tag is
            // shown as stored and no plugin runs.
            if (StringUtils.isEmpty(srcBillId) || StringUtils.isEmpty(srcBillType)) {
                QFilter contentFilter = new QFilter("id", "=", noticeTplObj.getPkValue());
                DynamicObject noticeQOBj = QueryServiceHelper.queryOne("pds_noticetpl", "id,content,content_tag",
                        contentFilter.toArray());
                richTextEditor.setText(noticeQOBj.getString("content_tag"));
                return;
            }
            // With a source bill, the bill is loaded and paired with the template in a context;
            // the plugin the factory selects for that context then builds the notice text from
            // both.
            DynamicObject srcBillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillId), srcBillType);
            PdsNoticeTplContext noticeContext = (PdsNoticeTplContext) TypesContainer
                    .createInstance(PdsNoticeTplContext.class);
            noticeContext.setNoticeTpl(noticeTplObj).setBillObj(srcBillObj);
            IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);
            content = pdsNoticePlugin.decorateContent(noticeContext);
        }
        richTextEditor.setText(content);
    }

    /**
     * 推送范围的属性变化
     *
     * @param supScope 推送范围
     */
    public void SupScopeChanged(String supScope) {

        // A null supScope would throw in this switch. Scopes 1 and 3 hide the supplier panel and
        // delete every supplier row, discarding suppliers entered earlier; scope 2 shows the
        // panel; any other value changes nothing except the refresh below.
        switch (supScope) {
            case "3":
            case "1":
                this.getView().setVisible(Boolean.FALSE, new String[]{"pl_supinfo"});
                getModel().deleteEntryData("entryentity");
                break;
            case "2":
                this.getView().setVisible(Boolean.TRUE, new String[]{"pl_supinfo"});
                break;
            default :
        }
        // The panel is refreshed in every case, so the visibility change reaches the view.
        this.getView().updateView("pl_supinfo");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("supplier".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Applies the supplier group standard to the list before suppliers that are already
            // listed are excluded.
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            DynamicObject newObject = getModel().getDataEntity(true);
            DynamicObjectCollection col = newObject.getDynamicObjectCollection("entryentity");
            // Collects the ids of suppliers already in entry rows so the list excludes them; for
            // example, rows holding suppliers 101 and 102 add the filter id not in [101, 102], and
            // rows without a supplier add nothing.
            List<Long> selectedList = new ArrayList<>();
            for (DynamicObject row : col) {
                DynamicObject supplier = row.getDynamicObject("supplier");
                if (supplier != null) {
                    selectedList.add(supplier.getLong("id"));
                }
            }
            if (!selectedList.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedList));
            }
        } else if ("noticetpl".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billtype = (String)this.getModel().getValue("srcbilltype");
            // With a source bill type, only templates whose bizobject equals that type are listed;
            // otherwise the app id of this bill's entity type is passed to the list as
            // filterAppNumber.
            if (StringUtils.isNotBlank(billtype)) {
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                QFilter qFilter = new QFilter("bizobject", "=", billtype);
                qFilters.add(qFilter);
            } else {
                showParameter.setCustomParam("filterAppNumber", ((BillEntityType) getModel().getDataEntity().getDataEntityType()).getAppId());
            }
        }
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit) (afterF7SelectEvent.getSource());
        String fieldKey = source.getFieldKey();
        if ("supplier".equals(fieldKey)) {
            IDataModel dataModel = getModel();
            // Picked suppliers come from one of three sources, tried in order: typed numbers, rows
            // chosen in the list, then input ids. Only the first non-empty source is handled.
            int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
            List<String> inputTexts = afterF7SelectEvent.getInputTexts();
            if (inputTexts != null && inputTexts.size() > 0) {
                // Typed texts are supplier numbers, so contacts are looked up and keyed by number.
                Map<Object, Map<String, String>> dataMap = queryLinkMans(inputTexts, "number");
                setLinkManValues(inputTexts, dataMap, currentRowIndex);
                return;
            }
            ListSelectedRowCollection rows = afterF7SelectEvent.getListSelectedRowCollection();
            ArrayList<Object> supplierPks = new ArrayList<>();
            if (rows != null && rows.size() > 0) {
                // List rows supply primary keys; contacts are keyed by supplier id text, which is
                // matched against each key's toString.
                rows.forEach(row -> supplierPks.add(row.getPrimaryKeyValue()));
                Map<Object, Map<String, String>> dataMap = queryLinkMans(supplierPks, "id");

                setLinkManValues(supplierPks, dataMap, currentRowIndex);
                return;
            }
            ArrayList<Object> inputValues = (ArrayList<Object>)afterF7SelectEvent.getInputValues();
            if (inputValues != null && inputValues.size() > 0) {
                // inputValue会以id形式返回
                Map<Object, Map<String, String>> dataMap = queryLinkMans(CommonUtil.stringObjList2longObjList(inputValues), "id");
                // 循环赋值
                int rowIndex = dataModel.getEntryCurrentRowIndex("entryentity");
                setLinkManValues(inputValues, dataMap, rowIndex);
            }
        }
    }


    private void setLinkManValues(List inputList, Map<Object, Map<String, String>> dataMap, int rowIndex) {
        IDataModel dataModel = getModel();
        // Each input fills one row, starting at rowIndex and moving down; for example, two
        // suppliers with rowIndex 2 fill rows 2 and 3.
        for (Object input : inputList) {
            Map<String, String> linkMan = dataMap.get(input.toString());
            // An input with no default contact has its three contact fields cleared instead of
            // keeping old values.
            if (linkMan != null && linkMan.size() > 0) {
                dataModel.setValue("supcontacter", linkMan.get("contactperson"), rowIndex);
                dataModel.setValue("supemail", linkMan.get("email"), rowIndex);
                dataModel.setValue("supphone", linkMan.get("phone"), rowIndex);
            } else {
                dataModel.setValue("supcontacter", null, rowIndex);
                dataModel.setValue("supemail", null, rowIndex);
                dataModel.setValue("supphone", null, rowIndex);
            }
            rowIndex++;
        }
    }

    /**
     * 查询供应商联系人通用方法
     *
     * @param pks       参数
     * @param paramType 参数类型
     * @return 结果
     */
    private HashMap<Object, Map<String, String>> queryLinkMans(Object pks, String paramType) {
        // supMap maps supplier id to supplier number and is filled only on the number path, so
        // results can be keyed by the number the caller passed.
        Map<Object, String> supMap = new HashMap<>(20);
        QFilter qFilter1;
        // On the id path, pks are used directly as supplier ids; on the number path they are first
        // resolved through bd_supplier, and unknown numbers simply find no contact.
        if ("id".equals(paramType)) {
            qFilter1 = new QFilter("supplierid", "in", pks);
        } else {
            DynamicObjectCollection sups = QueryServiceHelper.query("bd_supplier", "id, number", new QFilter[]{new QFilter("number", "in", pks)});
            sups.forEach(sup -> {
            	supMap.put(sup.get("id"), sup.getString("number"));
            });
            qFilter1 = new QFilter("supplierid", "in", supMap.keySet());
        }
        // Only contacts flagged as the supplier's default contact are fetched.
        DynamicObjectCollection linkedMans = QueryServiceHelper.query("bd_supplierlinkman", "supplierid, contactperson, phone, email,isdefault_linkman", new QFilter[]{qFilter1.and("isdefault_linkman", "=", "1")});
        HashMap<Object, Map<String, String>> dataMap = new HashMap<>();
        for (DynamicObject dyn : linkedMans) {
            Map<String, String> info = new HashMap<>();
            info.put("contactperson", (String) dyn.get("contactperson"));
            info.put("phone", (String) dyn.get("phone"));
            info.put("email", (String) dyn.get("email"));
            // Keys follow paramType: supplier id text for id, supplier number otherwise. If a
            // supplier has several default contacts, the last one read overwrites the others.
            dataMap.put(paramType.equals("id") ? dyn.get("supplierid").toString() : supMap.get(dyn.get("supplierid")), info);
        }
        return dataMap;
    }
}
