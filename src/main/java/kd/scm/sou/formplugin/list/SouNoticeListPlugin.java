/*
 * List plugin for notices (sou_notice) that pins and unpins one notice at a time and tailors the
 * toolbar per app. Both toolbar operations save directly from beforeDoOperation, and then refresh
 * the list. Pinning loads the selected notice together with every pinned notice, ordered by
 * billdate. It marks the selected one and unpins the earliest others so that at most five stay
 * pinned, and reports a replaced title in a tip. On bind, tblnew is hidden in app "src" and
 * tblclose in app "mal".
 */
package kd.scm.sou.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;

public class SouNoticeListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(SouNoticeListPlugin.class);
    private static final String ISTOP = "istop";
    /**
     * Cap on pinned notices other than the one being pinned; see tbltop for how the count is
     * trimmed.
     */
    private static final int MAXLENTH = 5;
    private static final String SOUNOTICE = "sou_notice";
    private static final String TBTOP = "top";
    private static final String TBUNTOP = "untop";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only the top and untop keys are handled; every other operation passes through unchanged.
        switch (operateKey) {
            case TBTOP:
                tbltop(e);
                break;
            case TBUNTOP:
                tblutop(e);
                break;
            default:
                break;
        }
    }

    /**
     * 校验置顶或取消置顶时只选择了一条数据
     */
    private boolean validData(BeforeDoOperationEventArgs e, String tbType) {
        boolean flag = true;
        //校验选择数据是不是只有一条
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // Only more than one row is rejected here; an empty selection passes and is handled by
        // each caller.
        if (listSelectedData.size() > 1) {
            if (TBTOP.equals(tbType)) {
                this.getView().showTipNotification(ResManager.loadKDString("置顶操作只允许置顶一条。", "SouNoticeListPlugin_0", "scm-sou-formplugin", new Object[0]));
            } else if (TBUNTOP.equals(tbType)) {
                this.getView().showTipNotification(ResManager.loadKDString("取消置顶操作只允许取消一条。", "SouNoticeListPlugin_4", "scm-sou-formplugin", new Object[0]));
            }
            e.setCancel(true);
            flag = false;
        }
        return flag;
    }

    /**
     * 公告列表取消置顶
     */
    private void tblutop(BeforeDoOperationEventArgs e) {
        if (!validData(e, TBUNTOP))
            return;//校验选择数据是不是只有一条
        // Guards get(0) below when nothing is selected.
        if (e.getListSelectedData().isEmpty()) {
            e.setCancel(true);
            return;
        }
        Object primaryKeyValue = e.getListSelectedData().get(0).getPrimaryKeyValue();
        // The row is reloaded from the database, so the pinned test uses the stored istop value
        // rather than the list cell.
        DynamicObject selectRow = BusinessDataServiceHelper.loadSingle(SOUNOTICE, "istop,billdate,billstatus", new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        //已置顶才可以取消置顶 否则提示信息
        if (!selectRow.getBoolean(ISTOP)) {
            this.getView().showTipNotification(ResManager.loadKDString("公告未置顶，不需要执行取消操作。", "SouNoticeListPlugin_3", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Saved before the operation itself runs; the refresh then shows the cleared flag.
        selectRow.set(ISTOP, false);
        SaveServiceHelper.update(selectRow);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 公告列表置顶，置顶数量达到上限时取消最早的置顶公告
     */
    private void tbltop(BeforeDoOperationEventArgs e) {
        if (!validData(e, TBTOP))
            return;//校验选择数据是不是只有一条

        IFormView view = this.getView();
        DynamicObject selectData = BillFormUtil.getSelectData(view, SOUNOTICE);
        // A null selection and an already pinned one both cancel with the same tip.
        if (Objects.isNull(selectData) || Objects.nonNull(selectData) && selectData.getBoolean(ISTOP)) {//已置顶 不需要再置顶
            this.getView().showTipNotification(ResManager.loadKDString("公告已置顶，不需要再执行置顶操作。", "SouNoticeListPlugin_1", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (!"C".equals(selectData.get("billstatus"))) {//已审核状态才可以置顶 否则提示信息
            this.getView().showTipNotification(ResManager.loadKDString("非审核状态不允许置顶。", "SouNoticeListPlugin_2", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Object primaryKeyValue = e.getListSelectedData().get(0).getPrimaryKeyValue();
        // The filter takes every pinned notice plus the selected one. Ordering by billdate puts
        // the earliest at index 0, which decides who gets unpinned.
        DynamicObject[] dbtops = BusinessDataServiceHelper.load(SOUNOTICE, "istop,billdate,billstatus,noticetitle", new QFilter[]{new QFilter(ISTOP, "=", "1").or("id", "=", primaryKeyValue)}, "billdate");
        List<DynamicObject> dbtoplist = Arrays.asList(dbtops);
        //获取需要置顶的公告
        List<DynamicObject> selectTop = dbtoplist.stream().filter(row -> primaryKeyValue.equals(row.getPkValue())).collect(Collectors.toList());
        List<DynamicObject> saveDybamicObjects = new ArrayList<>();
        selectTop.get(0).set(ISTOP, true);
        saveDybamicObjects.addAll(selectTop);
        //获取其他已置顶的公告
        List<DynamicObject> filterDbTops = dbtoplist.stream().filter(row -> !primaryKeyValue.equals(row.getPkValue())).collect(Collectors.toList());
        String noticetitle_cn=null;
        // With n other pinned notices and n at least 5, the first n-4 are unpinned. For example, 5
        // others means index 0 is unpinned, leaving 4 others plus the new one, which is 5.
        if (!CollectionUtils.isEmpty(filterDbTops) && filterDbTops.size() >= MAXLENTH) {
            for (int i = 0; i < filterDbTops.size() - MAXLENTH + 1; i++) {
                OrmLocaleValue noticetitle = (OrmLocaleValue) filterDbTops.get(i).get("noticetitle");
                //公告提示信息
                noticetitle_cn=noticetitle.getLocaleValue_zh_CN();
                //将前面需要置为未置顶的设置状态并取出来保存
                filterDbTops.get(i).set(ISTOP, "0");
            }
        }
        //将其他公告与需要置顶的合并一起保存
        saveDybamicObjects.addAll(filterDbTops);
        // All other pinned notices are saved, unpinned or not, together with the newly pinned one
        // in one update.
        SaveServiceHelper.update(saveDybamicObjects.toArray(new DynamicObject[saveDybamicObjects.size()]));
        //提示被替换的置顶公告
        if (Objects.nonNull(noticetitle_cn)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("置顶替换：%1$s", "SouNoticeListPlugin_5", "scm-sou-formplugin", new Object[0]), noticetitle_cn));
        }
        log.info("SouNoticeListPlugin  top success");
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The app id of the show parameter decides which toolbar item is hidden; other apps keep
        // both items.
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("src".equals(appId)) {
            this.getView().setVisible(false, new String[]{"tblnew"});
        }
        if ("mal".equals(appId)) {
            this.getView().setVisible(false, new String[]{"tblclose"});
        }
    }
}
