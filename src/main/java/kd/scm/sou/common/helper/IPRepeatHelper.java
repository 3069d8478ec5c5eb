/*
 * Finds bid IPs that more than one supplier used and colours those IP cells red in a grid. Both
 * public methods rebuild the same IP-to-suppliers index from the given rows on every call, so the
 * result always matches the rows passed in.
 */
package kd.scm.sou.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CellStyle;
import kd.bos.form.control.EntryGrid;

/**
 * 报价 IP 重复检查：同一个 IP 被不同供应商使用即为重复
 */
public class IPRepeatHelper {

    /** 重复 IP 的字体颜色 */
    private static final String REPEAT_COLOR = "#ff0000";

    /**
     * 是否存在被两个及以上不同供应商使用的（非空）IP
     */
    public static boolean hasRepeatIP(List<DynamicObject> rows, String supplierIdField, String ipField) {
        return !getRepeatIPs(rows, supplierIdField, ipField).isEmpty();
    }

    /**
     * 标记重复IP的报价行样式：IP 单元格标红
     */
    public static void updateIPCellStyle(List<DynamicObject> rows, EntryGrid grid, String supplierIdField,
            String ipField) {
        Set<String> repeatIPs = getRepeatIPs(rows, supplierIdField, ipField);
        // Nothing is styled when no IP repeats or when no grid is given.
        if (repeatIPs.isEmpty() || grid == null) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>();
        // The list index is used as the grid row, so the rows must be in the same order as the
        // grid.
        for (int i = 0; i < rows.size(); i++) {
            if (repeatIPs.contains(rows.get(i).getString(ipField).trim())) {
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(ipField);
                style.setForeColor(REPEAT_COLOR);
                styles.add(style);
            }
        }
        grid.setCellStyle(styles);
    }

    private static Set<String> getRepeatIPs(List<DynamicObject> rows, String supplierIdField, String ipField) {
        Map<String, Set<String>> ipSuppliers = new HashMap<>();
        for (DynamicObject row : rows) {
            String ip = row.getString(ipField).trim();
            String supplierId = row.getString(supplierIdField);
            // Blank IPs and empty or "0" supplier ids are ignored. Suppliers go into a set, so one
            // supplier quoting twice from the same IP counts once.
            if (!ip.isEmpty() && !supplierId.isEmpty() && !"0".equals(supplierId)) {
                ipSuppliers.computeIfAbsent(ip, k -> new HashSet<>()).add(supplierId);
            }
        }
        Set<String> repeatIPs = new HashSet<>();
        ipSuppliers.forEach((ip, suppliers) -> {
            // E.g. an IP used by suppliers 10 and 11 repeats; an IP used only by supplier 10 on
            // two rows does not.
            if (suppliers.size() > 1) {
                repeatIPs.add(ip);
            }
        });
        return repeatIPs;
    }
}
