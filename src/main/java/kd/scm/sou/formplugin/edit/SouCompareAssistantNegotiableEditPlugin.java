/*
 * Handles the "turns" operation on the compare assistant form. Before the operation, it cancels
 * when no inquiry_entry row is selected. Afterwards, it collects inquiry and entry ids from the
 * selected rows and validates them through ISouToCompareValidateService with source "1". It passes
 * the form's property names to SouInquiryValidateInfoHelper so failing rows can be reported. If
 * validation passes, it opens sou_inquiryturns as a modal, and the form view is updated when that
 * modal closes.
 */
package kd.scm.sou.formplugin.edit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.common.helper.SouInquiryValidateInfoHelper;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.servicehelper.ServiceFactory;

public class SouCompareAssistantNegotiableEditPlugin extends AbstractFormPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Cancelling here means afterDoOperation never sees a "turns" call with an empty
        // selection.
        if ("turns".equals(key)) {
            EntryGrid inquiryEntry = this.getControl("inquiry_entry");
            int[] selectRows = inquiryEntry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。", "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("turns".equals(operateKey)) {
            LocaleString operateName = ((AbstractOperate) args.getSource()).getOperateName();
            EntryGrid inquiryEntry = this.getControl("inquiry_entry");
            int[] selectRows = inquiryEntry.getSelectRows();
            // The full entry collection is read from the model, and the selected grid indexes are
            // used as positions in it.
            DynamicObjectCollection inquiryEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("inquiry_entry");
            Set<Long> inquiryids = new HashSet<>(inquiryEntrys.size());
            Set<Long> inquiryEntryIds = new HashSet<>(inquiryEntrys.size());
            for (int selectRow : selectRows) {
                DynamicObject row = inquiryEntrys.get(selectRow);
                long inquiryid = row.getLong("inquiryid1");
                // Rows with a zero inquiryid1 are skipped, including their entry ids. If every
                // selected row has a zero id, the sets stay empty and nothing happens.
                if (inquiryid != 0L) {
                    inquiryids.add(inquiryid);
                    long inquiryEntryId = row.getLong("inquiryentryid1");
                    inquiryEntryIds.add(inquiryEntryId);
                }
            }


            if (!inquiryEntryIds.isEmpty()) {
                // value "1"  比价助手点击单据转换
                ISouToCompareValidateService service = (ISouToCompareValidateService) ServiceFactory.getService(ISouToCompareValidateService.class);
                // The "1" argument marks the check as started from the compare assistant, as the
                // comment above notes.
                String inquiryno = this.getModel().getDataEntity(true).getString("inquiryno");
                SouInquiryValidateInfo souInquiryValidateInfo = service.effectiveInquiryEntry(inquiryno, inquiryEntryIds, "1");
                // These property names tell the helper which columns of inquiry_entry hold the
                // entry id, the material name and the compare bill number, so it can report
                // failing rows.
                souInquiryValidateInfo.setEntryIdPropertyName("inquiryentryid1");
                souInquiryValidateInfo.setOperationName(operateName.getLocaleValue());
                souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext1");
                souInquiryValidateInfo.setCompareNoPropertyName("comparebillno1");
                SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(inquiryEntrys, inquiryEntryIds, souInquiryValidateInfo);
                if (!souInquiryValidateInfo.getSuccess()) {
                    this.getView().showTipNotification(souInquiryValidateInfo.getMessage());
                } else {

                    Map<String, Object> paramsMap = new HashMap<>(1);
                    paramsMap.put("inquiryEntryIds", inquiryEntryIds);
                    paramsMap.put("source", "turns");
                    // Only one bill id is passed. When the selected rows come from several
                    // inquiries, HashSet iteration order decides which id is sent.
                    paramsMap.put("billid", inquiryids.iterator().next());
                    // The modal gets the entry id set and the "turns" source. Its close callback
                    // key must match the one checked in closedCallBack.
                    this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns", paramsMap, new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
                }

            }


        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("turnsQuoteAction".equals(actionId)) {
            // Refreshes the view so results from the modal appear on the form.
            this.getView().updateView();
        }
    }
}
