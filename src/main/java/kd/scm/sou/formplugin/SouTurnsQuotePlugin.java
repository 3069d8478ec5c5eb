/*
 * Drives a dialog that opens a new quotation round on an existing sourcing inquiry. When the form
 * is created, the inquiry named by the "billid" show parameter is loaded, its header is copied and
 * the round number is raised by one, and "entryspecify" rows are seeded from the entry ids that
 * were passed in. Uploaded files are held as JSON in the page cache under "tempuploadurl" until
 * confirmation. The confirm button is checked in beforeItemClick, and the actual work runs only
 * after the "confirm" operation returns no message. That work resets the inquiry and its material
 * entries, marks linked comparison entries as negotiable, saves the comparisons, attaches the
 * cached files and notifies the selected suppliers.
 */
package kd.scm.sou.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.common.helper.SouInquiryValidateInfoHelper;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.SouEntryPairInfo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 询价重新报价插件：
 * 1.设置报价截止时间
 * 2.选择重新报价供应商
 * 3.填写重新报价原因
 * 4.自动覆盖报价设置
 */
public class SouTurnsQuotePlugin extends AbstractFormPlugin implements UploadListener {

    /*询价最大报价轮次*/
    protected int getMaxTurns() {
        // Upper bound on quotation rounds. It is handed to SouCommonUtil.dealQuoteSupplier
        // together with the new round, and subclasses may override it.
        return Integer.parseInt("100");
    }

    @Override
    public void registerListener(EventObject e) {
        // Click events from the "toolbarap" toolbar reach beforeItemClick. Upload and remove
        // events from the attachment panel reach this plugin through its UploadListener methods.
        super.registerListener(e);

        this.addItemClickListeners("toolbarap");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Appends the new uploads to the JSON array already cached, so files from several uploads
        // build up until createAttachment reads them on confirm.
        JSONArray urls = new JSONArray();
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                // Each url entry is a map of file attributes. It is copied key by key into a
                // JSONObject so the array can be written back to the cache as a string.
                Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[i];
                JSONObject map = new JSONObject();
                for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                urls.add(map);
            }
        }
        this.getPageCache().put("tempuploadurl", urls.toString());
    }

    public void remove(UploadEvent evt) {
        // Only the first url in the event is matched. Every cached entry whose non-blank "uid"
        // equals that url's uid is dropped, so duplicates with the same uid all go.
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            JSONArray urls = new JSONArray();
            String tempUploadUrl = this.getPageCache().get("tempuploadurl");
            if (StringUtils.isNotBlank(tempUploadUrl)) {
                urls = JSONArray.fromObject(tempUploadUrl);
            }

            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[0];
            // The entries are removed through the iterator because removing from the array during
            // the loop would otherwise break the iteration.
            Iterator<JSONObject> urlItr = urls.iterator();
            while (urlItr.hasNext()) {
                JSONObject jo = urlItr.next();
                if (StringUtils.isNotBlank(jo.getString("uid"))
                        && StringUtils.equals(jo.getString("uid"), String.valueOf(urlMsg.get("uid")))) {
                    urlItr.remove();
                }
            }
            this.getPageCache().put("tempuploadurl", urls.toString());
        }
    }

    /**
     * 创建新的询价表单后 自动处理相关信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Does nothing when the form was opened without a "billid" parameter, which leaves the
        // header and entries empty.
        DynamicObject inquiry = getSouInquiryBill();
        if (inquiry != null) {
            setInquiryBaseInfo(inquiry);
            doCreateMaterialEntryInfo(inquiry);
        }
    }

    private void doCreateMaterialEntryInfo(DynamicObject inquiry) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // "inquiryEntryIds" is expected as a JSON list of longs. When it is absent, no
        // "entryspecify" rows are created.
        Object inquiryEntryIds = param.get("inquiryEntryIds");
        Object source = param.get("source");
        if (inquiryEntryIds != null) {
            TableValueSetter ts = new TableValueSetter(new String[0]);
            List<Long> entryIds = SerializationUtils.fromJsonStringToList(String.valueOf(inquiryEntryIds), Long.class);
            DynamicObjectCollection materialentry = inquiry.getDynamicObjectCollection("materialentry");
            // i counts only the matching material rows, so the new rows are numbered densely from
            // 0. For example, if entries 2 and 4 of five match, they fill rows 0 and 1.
            int i = 0;
            for (DynamicObject row : materialentry) {
                if (entryIds.contains(row.getLong("id"))) {
                    ts.set("inquiryentry_id", row.getLong("id"), i);
                    ts.set("materialno_id", row.getLong("material_id"), i);
                    if (source != null) {
                        this.getView().setEnable(false, i, "inquiryentry");
                    }
                    i++;
                }
            }
            // A "source" parameter locks the specified-entry grid and hides its toolbar, so the
            // caller's choice of entries cannot be changed here.
            if (source != null) {
                this.getView().setVisible(false, "adspecifytoolbarap");
                this.getView().setEnable(false, "inquiryentry");
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // The rows are batch-created inside the model's begin/end init bracket instead of
            // being set one field at a time.
            model.beginInit();
            model.batchCreateNewEntryRow("entryspecify", ts);
            model.endInit();
        }
    }

    private void setInquiryBaseInfo(DynamicObject inquiry) {
        IDataModel model = this.getModel();
        String turns = inquiry.getString("turns");
        model.setValue("billno", inquiry.get("billno"));
        model.setValue("inquirytitle", inquiry.get("inquirytitle"));
        model.setValue("enddate", inquiry.get("enddate"));
        model.setValue("curr", inquiry.get("curr"));
        // The new round is the stored round plus one. For example, "3" becomes "4", and a null or
        // empty round becomes "2". A non-numeric value makes parseInt throw.
        if (turns != null && !turns.equals("")) {
            turns = String.valueOf(Integer.parseInt(turns) + 1);
        } else {
            turns = "2";
        }
        model.setValue("turns", turns);
        model.setValue("org", inquiry.get("org"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The checks run in order, and each failing check shows a tip, cancels the click and
        // returns. The order is: end date later than now, at least one selected supplier row, a
        // non-empty reason, the rules for the selected rows, and then partner permission.
        if (StringUtils.equals(key, "bar_confirm")) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            Date endDate = model.getDataEntity().getDate("enddate");
            Date currDate = TimeServiceHelper.now();
            String note = model.getValue("note").toString();
            if (endDate == null || !endDate.after(currDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("报价截止时间必须大于当前时间。", "SouTurnsQuotePlugin_1",
                        "scm-sou-formplugin", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("entrysupplier");
            if (entryGrid == null || entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择供应商进行重新报价。", "SouTurnsQuotePlugin_6",
                        "scm-sou-formplugin", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            if (note == null || note.trim().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("原因说明不能为空。", "SouTurnsQuotePlugin_2",
                        "scm-sou-formplugin", new Object[] {}));
                evt.setCancel(true);
                return;
            } else {
                // The rule check gets an empty entry-info map and the model's entity with its
                // entries.
                boolean hasRule = validateRule(new HashMap<>(), model.getDataEntity(true));
                if (!hasRule) {
                    evt.setCancel(true);
                    return;
                }
            }
            if (!SouPermUtil.validateBizpartner(getModel().getDataEntity(true), getView())) {
                evt.setCancel(true);
            }

            IFormView view = getView();
            // The inquiry is read fresh from the database for this check. confirmTurns later loads
            // its own copy.
            DynamicObject inquiryBill = getSouInquiryBill();
            if (null == inquiryBill) {
                view.showTipNotification(ResManager.loadKDString("未找到询价单。", "SouTurnsQuotePlugin_0",
                        "scm-sou-formplugin", new Object[] {}));
                return;
            }
            Set<Long> materialentryIds = getMaterialEntryIds(inquiryBill);
            // 校验有效性
            ISouToCompareValidateService service = (ISouToCompareValidateService) ServiceFactory
                    .getService(ISouToCompareValidateService.class);
            // The validity service checks the inquiry's bill number against the chosen entry ids,
            // with the mode argument "1". Its result object then collects the outcome of the
            // entry-level parsing.
            SouInquiryValidateInfo souInquiryValidateInfo =
                    service.effectiveInquiryEntry(inquiryBill.getString("billno"),
                            new HashSet<>(materialentryIds), "1");

            // 为物料分录设置不同属性名
            DynamicObjectCollection entryspecify = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryspecify");
            // The specified rows count only if at least one of them references an inquiry entry.
            // Otherwise the inquiry's own material entries are validated, read through their plain
            // property names.
            boolean isEffective = false;
            for (DynamicObject row : entryspecify) {
                if (row.get("inquiryentry") != null) {
                    isEffective = true;
                }
            }
            if (entryspecify.isEmpty() || !isEffective) {
                entryspecify = inquiryBill.getDynamicObjectCollection("materialentry");
                souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext");
                souInquiryValidateInfo.setEntryIdPropertyName("id");
            } else {
                // When specified rows are used, names and ids are read through the "inquiryentry"
                // reference on each row. This is why the property paths differ between the two
                // branches.
                souInquiryValidateInfo.setMaterialNamePropertyName("inquiryentry.materialnametext");
                souInquiryValidateInfo.setEntryIdPropertyName("inquiryentry.id");
            }
            // 设置单据页面传来的操作
            Object operateName = this.getView().getFormShowParameter().getCustomParams().get("operateName");
            // The operation name passed in by the calling page is used in the failure text. If no
            // name was passed, String.valueOf yields "null".
            souInquiryValidateInfo.setOperationName(String.valueOf(operateName));
            SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(entryspecify, materialentryIds,
                    souInquiryValidateInfo);
            // A failure shows the service's own message when it has one. Otherwise a generic text
            // is built with the operation name filled into both placeholders.
            if (!souInquiryValidateInfo.getSuccess()) {
                if (StringUtils.isNotBlank(souInquiryValidateInfo.getMessage())) {
                    view.showTipNotification(souInquiryValidateInfo.getMessage());
                    evt.setCancel(true);
                } else {
                    view.showTipNotification(
                            ResManager.loadKDString("当前询价单不能进行{0}，请确认所选物料分录是否符合{1}要求。",
                                    "SouTurnsQuotePlugin_7", "scm-sou-formplugin", new Object[] {operateName, operateName}));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 按所选供应商行校验规则
     *
     * @param infoMap 传给规则校验的物料分录信息
     * @return 校验是否通过
     */
    protected boolean validateRule(Map<Long, Integer> infoMap, DynamicObject inquiry) {
        EntryGrid grid = this.getControl("entrysupplier");
        // Each selected row index is mapped to itself, so the rule check receives the selected
        // rows as a map keyed by row index.
        int[] selectRows = grid.getSelectRows();
        Map<Integer, Integer> map = new HashMap<>(selectRows.length);
        for (int selectRow : selectRows) {
            map.put(selectRow, selectRow);
        }
        return SouPermUtil.validateRule(this.getView(), inquiry, map, infoMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        AbstractOperate operate = (AbstractOperate) event.getSource();
        String operateKey = operate.getOperateKey();
        // Any message in the operation result means the confirm did not go through cleanly, so the
        // round is only applied when the message is null.
        if (operateKey.equals("confirm")) {
            String msg = event.getOperationResult().getMessage();
            if (null != msg) {
                return;
            }
            confirmTurns();
        }

    }

    private void confirmTurns() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = getSouInquiryBill();
        if (null == inquiryBill) {
            view.showMessage(ResManager.loadKDString("未找到询价单。", "SouTurnsQuotePlugin_0", "scm-sou-formplugin", new Object[] {}));
            return;
        }
        // The entry ids come from the specified rows, or from every inquiry material entry when
        // none were specified. The same set is later used to find linked comparison entries.
        Set<Long> materialentryIds = getMaterialEntryIds(inquiryBill);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        Date endDate = model.getDataEntity().getDate("enddate");
        String turns = model.getValue("turns").toString();
        String note = model.getValue("note").toString();
        // 设置询价单数据

        Set<Long> billIds = new HashSet<>();
        billIds.add(inquiryBill.getLong("id"));
        // Returns the inquiry to the enrolment status with the new end date and round. Opener and
        // open date are cleared so that opening happens again for the new round.
        inquiryBill.set("bizstatus", BizStatusEnum.ENROLMENT.getVal());
        inquiryBill.set("enddate", endDate);
        inquiryBill.set("turns", turns);

        inquiryBill.set("opener", null);
        inquiryBill.set("opendate", null);
        EntryGrid entryGrid = this.getView().getControl("entrysupplier");
        // Only the supplier rows selected in the grid take part. The map that dealQuoteSupplier
        // returns is keyed by supplier id string, and beforeSendMessage uses it to choose whom to
        // notify.
        int[] rows = entryGrid.getSelectRows();
        List<DynamicObject> entrysupplier = new ArrayList<>(rows.length);
        for (int row : rows) {
            entrysupplier.add(getModel().getEntryRowEntity("entrysupplier", row));
        }
        Map<String, DynamicObject> selectSupplierMap = SouCommonUtil.dealQuoteSupplier(inquiryBill, entrysupplier, turns,
                getMaxTurns());

        // 设置是否自动覆盖报价设置
        inquiryBill.set("isautofillprice", model.getValue("isautofillprice"));
        // 设置报价轮次相关字段
        setMaterialEntryInfo(inquiryBill);
        // 设置比价单数据
        DynamicObject[] soucompares = setCompareEntryInfo(billIds, materialentryIds);
        // 记录日志
        InquiryUtil.logTurnsQuote(new DynamicObject[] {inquiryBill}, note);
        // 保存比价单
        if (soucompares != null && soucompares.length > 0) {
            // Comparisons are saved through the "savebackend" operation. The options mark the
            // caller as having rights, skip warnings and interaction, refresh the modify date and
            // turn off strict mode.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            option.setVariableValue("updateModifyDate", "true");
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("savebackend", "sou_compare", soucompares, option);
        }
        // 创建附件
        this.createAttachment(inquiryBill);
        // 设置消息属性
        beforeSendMessage(inquiryBill, selectSupplierMap);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        // The inquiry, carrying all the changes above, is passed to the "sendmsgforturns"
        // operation with strict mode off.
        OperationServiceHelper.executeOperate("sendmsgforturns", "sou_inquiry",
                new DynamicObject[] {inquiryBill}, option);
    }

    private DynamicObject[] setCompareEntryInfo(Set<Long> billIds, Set<Long> materialentryIds) {
        ISouInquiryRelationService service = (ISouInquiryRelationService) ServiceFactory
                .getService(ISouInquiryRelationService.class);
        // Builds a map from each inquiry to its entry pairs. Each pair's target is a comparison
        // bill and entry linked to one of the chosen inquiry entries.
        Map<Long, List<SouEntryPairInfo>> relationInfoMap =
                service.getCompareInquiryRelation(billIds, materialentryIds);
        // 比价分录id
        Set<Long> compareEntryIds = new HashSet<>();
        Set<Long> compareBills = new HashSet<>();
        // Lists that are null or empty are skipped. The target entry ids and bill ids are gathered
        // into sets, so a bill linked through several entries loads once.
        for (Map.Entry<Long, List<SouEntryPairInfo>> next : relationInfoMap.entrySet()) {
            List<SouEntryPairInfo> value = next.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            for (SouEntryPairInfo info : value) {
                compareEntryIds.add(info.getTargetEntryId());
                compareBills.add(info.getTargetBillId());
            }
        }
        // Stays null when no comparison entry is linked, and confirmTurns then skips the save.
        DynamicObject[] soucompares = null;
        if (!compareEntryIds.isEmpty()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("sou_compare");
            soucompares = BusinessDataServiceHelper.load(compareBills.toArray(new Object[] {}), type);
            for (DynamicObject soucompare : soucompares) {
                DynamicObjectCollection entrys = soucompare.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entrys) {
                    // Within each loaded comparison, only entries linked to the chosen inquiry
                    // entries are flagged negotiable. Other entries on the same bill are
                    // unchanged.
                    if (compareEntryIds.contains(entry.getLong("id"))) {
                        entry.set("negotiable", true);
                    }
                }
            }
        }
        return soucompares;
    }

    private Set<Long> getMaterialEntryIds(DynamicObject inquiryBill) {
        // Reads the specified rows from the form model, not from the loaded inquiry. A row with an
        // empty inquiry entry adds 0 to the set.
        DynamicObjectCollection materialentry = getModel().getEntryEntity("entryspecify");
        Set<Long> materialentryIds = new HashSet<>();

        if (!materialentry.isEmpty()) {
            materialentry.forEach(info -> {
                materialentryIds.add(info.getLong("inquiryentry_id"));
            });
        } else {
            DynamicObjectCollection materialentrys = inquiryBill.getDynamicObjectCollection("materialentry");
            materialentrys.forEach(info -> {
                materialentryIds.add(info.getLong("id"));
            });
        }

        return materialentryIds;
    }

    private void setMaterialEntryInfo(DynamicObject inquiryBill) {
        DynamicObjectCollection entrysupplier = getModel().getEntryEntity("entryspecify");
        // Despite its name, this map holds specified rows keyed by the string form of their
        // inquiry entry id, and rows with id 0 are skipped. The capacity size/0.75 avoids
        // rehashing at the default load factor.
        Map<String, DynamicObject> selectSupplierMap = new HashMap<>((int) (entrysupplier.size() / 0.75));
        entrysupplier.forEach(info -> {
            long inquiryEntryId = info.getLong("inquiryentry_id");
            if (inquiryEntryId != 0) {
                selectSupplierMap.put(info.getString("inquiryentry_id"), info);
            }
        });

        String turns = inquiryBill.getString("turns");
        // 设置各轮次相关字段信息
        DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
        materialentry.forEach(info -> {
            String materialentryId = info.getString("id");
            String entrybizstatus = info.getString("entrybizstatus");
            // Only entries in status "B" are reopened to "A". With no specified rows, every "B"
            // entry is reopened; otherwise only those whose id appears in the map.
            if ("B".equals(entrybizstatus)) {
                if (selectSupplierMap.isEmpty() || selectSupplierMap.containsKey(materialentryId)) {
                    DynamicObject dynamicObject = selectSupplierMap.get(materialentryId);
                    info.set("newestturns", turns);
                    info.set("entrybizstatus", "A");
                    // Pricing notes are copied from the specified row only when that row exists
                    // and carries a "latestpricingnotes" property.
                    if (dynamicObject != null && dynamicObject.containsProperty("latestpricingnotes")) {
                        info.set("latestpricingnotes", dynamicObject.get("latestpricingnotes"));
                    }
                }
            }
            // Any entry not on the new round loses its pricing notes. For example, with turns "4",
            // a reopened entry now at "4" keeps its notes, while an untouched entry at "3" has
            // them cleared.
            if (turns != null && !turns.equals(info.getString("newestturns"))) {
                info.set("latestpricingnotes", null);
            }
        });
    }

    public void createAttachment(DynamicObject inquiryBill) {
        // 创建重新报价附件
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
            // Each cached upload is reduced to seven attributes, and the list is saved as
            // temporary attachments of the inquiry under the "attachmentpanel" key with app "pur".
            if (urlMsgs != null && urlMsgs.size() > 0) {

                List<Map<String, Object>> attachList = new ArrayList<>(urlMsgs.size());
                for (int i = 0; i < urlMsgs.size(); i++) {
                    Map<String, Object> attachMap = new HashMap<>();
                    JSONObject urlMsg = urlMsgs.getJSONObject(i);
                    attachMap.put("lastModified", urlMsg.get("lastModified"));
                    attachMap.put("name", urlMsg.get("name"));
                    attachMap.put("size", urlMsg.get("size"));
                    attachMap.put("status", urlMsg.get("status"));
                    attachMap.put("type", urlMsg.get("type"));
                    attachMap.put("uid", urlMsg.get("uid"));
                    attachMap.put("url", urlMsg.get("url"));
                    attachList.add(attachMap);
                }
                Map<String, Object> atts = new HashMap<>();
                if (attachList.size() > 0) {
                    atts.put("attachmentpanel", attachList);
                }
                AttachmentServiceHelper.saveTempAttachments("sou_inquiry", inquiryBill.getPkValue(), "pur", atts);
            }
        }
    }

    private void beforeSendMessage(DynamicObject dataEntity, Map<String, DynamicObject> selectSupplierMap) {
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> bizPartnerPks = new HashSet<>();
        for (DynamicObject row : entryCol) {
            // A supplier row is notified only if its status is not the not-quoted value and its
            // supplier id string is a key of the map from dealQuoteSupplier. Rows whose supplier
            // lacks a "bizpartner_id" property are skipped.
            if (!SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(row.getString("supentrystatus"))
                    && selectSupplierMap.containsKey(row.getString("supplier_id"))) {
                DynamicObject supplier = row.getDynamicObject("supplier");
                if (supplier != null && supplier.getDataEntityType().getProperties().containsKey("bizpartner_id")) {
                    bizPartnerPks.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
                }
            }
        }
        // Partner ids are resolved to supplier user ids. If none are found, nothing is sent.
        List<Long> userPks = BizPartnerUtil.getSupUserIdsByBizPartner(bizPartnerPks);
        if (!userPks.isEmpty()) {
            Long id = dataEntity.getLong("id");
            // 发送消息到供应商
            StringBuilder content = new StringBuilder();
            // The text joins the org name, a notice phrase, the bill number and a "pending quote"
            // phrase. The org must be set, or getString is called on null.
            content.append(dataEntity.getDynamicObject("org").getString("name"))
                    .append(ResManager.loadKDString("通知：你有询价单", "SouTurnsQuotePlugin_4", "scm-sou-formplugin",
                            new Object[] {}))
                    .append(dataEntity.getString("billno"))

                    .append(ResManager.loadKDString("待报价，请处理。", "SouTurnsQuotePlugin_5", "scm-sou-formplugin",
                            new Object[] {}));
            StringBuilder contentUrl = new StringBuilder();
            // The desktop link opens the supplier-side "quo_inquiry" form for this inquiry through
            // formId and pkId query parameters.
            contentUrl.append(RequestContext.get().getClientUrl()).append("?").append("formId=").append("quo_inquiry")
                    .append("&").append("pkId=").append(id);
            Map<String, String> msgParams = new HashMap<String, String>();

            // 移动端地址
            StringBuilder mobUrl = new StringBuilder();
            // 域地址
            String domainContextUrl = UrlService.getDomainContextUrl();
            mobUrl.append(domainContextUrl);
            // The mobile link points at index.html on the domain context url with type=report. An
            // accountId is appended only when the request context has one.
            mobUrl.append("/index.html?formId=quo_inquiry&pkId=").append(dataEntity.getPkValue()).append("&type=report");
            String accountId = RequestContext.get().getAccountId();
            if (accountId != null) {
                mobUrl.append('&').append("accountId=").append(accountId);
            }

            DynamicObject person = dataEntity.getDynamicObject("person");
            // The sender is the inquiry's person when set, otherwise its creator.
            if (person != null) {
                msgParams.put("senderId", String.valueOf(person.getPkValue()));
                msgParams.put("senderName", person.getString("name"));
            } else {
                DynamicObject creator = dataEntity.getDynamicObject("creator");
                msgParams.put("senderId", String.valueOf(creator.getPkValue()));
                msgParams.put("senderName", creator.getString("name"));
            }
            msgParams.put("title", ResManager.loadKDString("询价单已生效，请及时报价。", "SouTurnsQuotePlugin_3",
                    "scm-sou-formplugin", new Object[] {}));
            msgParams.put("content", content.toString());
            msgParams.put("contentUrl", contentUrl.toString());
            msgParams.put("toMob", "true");
            msgParams.put("mobContentUrl", mobUrl.toString());
            msgParams.put("hasBizDataId", "true");
            msgParams.put("bizDataId", String.valueOf(id));
            msgParams.put("entityNumber", "quo_inquiry");
            // The "multiturns" scene, with the business id and entity number, is passed along with
            // the title, content and both links to SouSendMessageUtil.
            msgParams.put("tplScene", "multiturns");
            SouSendMessageUtil.sendMessage(bizPartnerPks, userPks, msgParams);
        }
    }

    private DynamicObject getSouInquiryBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // "billid" must arrive as a Long, since another number type would fail the cast. Each call
        // issues a new single-bill load, so callers get separate copies.
        Long billId = (Long) param.get("billid");
        if (billId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(billId, "sou_inquiry");
    }
}
