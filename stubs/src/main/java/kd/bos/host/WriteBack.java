// Host stand-in: the platform's write-back sequence, run when an operation stores target bills. The rules come
// from the target's metadata: "writeBack": [{"source", "entry", "field", "sourceField", "plugins"}]; the linked
// source row's sourceField gets the change of the target row's field value since the last write.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;

public final class WriteBack {
    private WriteBack() {
    }

    public static void run(String opType, String entity, DynamicObject[] bills) {
        JSONArray rules = Meta.of(entity).getJson().getJSONArray("writeBack");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            run(opType, rules.getJSONObject(i), bills);
        }
    }

    private static void run(String opType, JSONObject rule, DynamicObject[] bills) {
        String source = rule.getString("source");
        String entry = rule.getString("entry");
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        for (String name : rule.getJSONArray("plugins").toJavaList(String.class)) {
            AbstractWriteBackPlugIn plugin = Plugins.create(name);
            plugin.setOpType(opType);
            plugins.add(plugin);
        }
        List<String> fieldKeys = new ArrayList<>();
        plugins.forEach(p -> p.preparePropertys(new PreparePropertysEventArgs(fieldKeys)));
        List<String> srcFieldKeys = new ArrayList<>();
        BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(Meta.of(source).getType(), srcFieldKeys);
        plugins.forEach(p -> p.beforeReadSourceBill(read));
        Map<Long, DynamicObject> srcBills = new LinkedHashMap<>();
        WriteBackRuleElement element = new WriteBackRuleElement(source);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                List<BFRowId> links = new ArrayList<>();
                Links.sources(row, entry).stream().filter(l -> source.equals(l.getEntityNumber())).forEach(links::add);
                if (links.isEmpty()) {
                    continue;
                }
                plugins.forEach(p -> p.beforeCreateArticulationRow(new BeforeCreateArticulationRowEventArgs(links)));
                Map<BFRowId, BigDecimal> srcRowVal = new LinkedHashMap<>();
                links.forEach(l -> srcRowVal.put(l, row.getBigDecimal(rule.getString("field"))));
                AfterCalcWriteValueEventArgs calc = new AfterCalcWriteValueEventArgs(element, row, srcRowVal);
                plugins.forEach(p -> p.afterCalcWriteValue(calc));
                for (Map.Entry<BFRowId, BigDecimal> write : srcRowVal.entrySet()) {
                    BFRowId link = write.getKey();
                    DynamicObject srcBill = srcBills.computeIfAbsent(link.getBillId(),
                            id -> Store.get().find(source, id));
                    Object[] srcRow = srcBill == null ? null : Links.findRow(srcBill, link.getEntryId());
                    if (srcRow == null) {
                        continue;
                    }
                    String key = bill.getDataEntityType().getName() + ":" + row.getLong("id") + ":" + link;
                    BigDecimal before = Store.get().writtenBack.getOrDefault(key, BigDecimal.ZERO);
                    DynamicObject target = (DynamicObject) srcRow[1];
                    String field = rule.getString("sourceField");
                    target.set(field, target.getBigDecimal(field).add(write.getValue().subtract(before)));
                    Store.get().writtenBack.put(key, write.getValue());
                }
            }
        }
        if (srcBills.isEmpty()) {
            return;
        }
        srcBills.values().forEach(Store.get()::save);
        AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(Meta.of(source).getType(),
                srcBills.values().toArray(new DynamicObject[0]));
        plugins.forEach(p -> p.afterSaveSourceBill(saved));
    }
}
