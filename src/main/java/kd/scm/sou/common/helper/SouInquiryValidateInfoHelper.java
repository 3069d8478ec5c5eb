/*
 * Turns the blocked entries recorded in a SouInquiryValidateInfo into one user message. It walks
 * the rows and reads each value through the property names stored on the info. It collects the
 * material names and comparison numbers of the blocked entries. It then writes success false and
 * the message back onto the same info.
 */
package kd.scm.sou.common.helper;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;

/**
 * 按询价分录校验结果组装提示信息
 */
public class SouInquiryValidateInfoHelper {

    /**
     * 按 info 上设置的属性名（分录 id、物料名称、比价单编号，可为 a.b 路径）读取行数据，
     * 对校验不通过的询价分录（inquiryEntryIds 为空时不限）列出物料及所在的比价单，并置为不通过。
     */
    public static void parseSouInquiryValidateInfo(DynamicObjectCollection rows, Set<Long> inquiryEntryIds,
            SouInquiryValidateInfo info) {
        Map<Long, SouEntryValidateInfo> entryInfoMap = info.getSouEntryValidateInfoMap();
        // With no blocked entries or no rows, success and message are left unchanged.
        if (entryInfoMap.isEmpty() || rows == null) {
            return;
        }
        Set<String> materialNames = new LinkedHashSet<>();
        Set<String> compareNos = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Long entryId = toLong(read(row, info.getEntryIdPropertyName()));
            SouEntryValidateInfo entryInfo = entryInfoMap.get(entryId);
            // A row is skipped if its entry is not blocked, or if it falls outside a non-empty
            // inquiryEntryIds filter.
            if (entryInfo == null || (inquiryEntryIds != null && !inquiryEntryIds.isEmpty()
                    && !inquiryEntryIds.contains(entryId))) {
                continue;
            }
            // A null material name becomes an empty string.
            materialNames.add(Objects.toString(read(row, info.getMaterialNamePropertyName()), ""));
            Object compareNo = read(row, info.getCompareNoPropertyName());
            if (compareNo == null || compareNo.toString().trim().isEmpty()) {
                // A blank comparison number on the row falls back to the one stored for that
                // entry.
                compareNo = entryInfo.getCompareNo();
            }
            if (compareNo != null && !compareNo.toString().trim().isEmpty()) {
                compareNos.add(compareNo.toString());
            }
        }
        // If no row matched a blocked entry, the info stays successful.
        if (materialNames.isEmpty()) {
            return;
        }
        info.setSuccess(false);
        String materials = String.join("、", materialNames);
        // Without any comparison number the status message is used; otherwise the message lists
        // the bills. The linked sets keep first-seen order with no duplicates, e.g. materials
        // joined as A、B.
        if (compareNos.isEmpty()) {
            info.setMessage(MessageFormat.format(ResManager.loadKDString("物料“{0}”的明细状态不允许{1}。",
                    "SouInquiryValidateInfoHelper_0", "scm-sou-formplugin"), materials, info.getOperationName()));
        } else {
            info.setMessage(MessageFormat.format(ResManager.loadKDString("物料“{0}”已存在于比价单（编号：{1}）中，不允许{2}。",
                    "SouInquiryValidateInfoHelper_1", "scm-sou-formplugin"), materials, String.join("、", compareNos),
                    info.getOperationName()));
        }
    }

    /** 读取属性或 a.b 路径的值，读不到时为 null */
    private static Object read(DynamicObject row, String path) {
        if (path == null) {
            return null;
        }
        // A property whose name is the full path string is read directly before the path is split.
        if (row.containsProperty(path)) {
            return row.get(path);
        }
        Object value = row;
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        // E.g. "material.name" reads material and then its name; a path that ends on an object
        // yields that object's primary key.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long toLong(Object value) {
        return DynamicObject.toBigDecimal(value).longValue();
    }
}
