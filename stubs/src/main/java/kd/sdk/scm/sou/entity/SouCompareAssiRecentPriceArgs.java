// TEMP
package kd.sdk.scm.sou.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SouCompareAssiRecentPriceArgs {
    public List<Object> getMaterialIds() {
        return null;
    }

    public String getMonthNum() {
        return null;
    }

    public Map<String, Character> getBlackList() {
        return null;
    }

    public Set<String> getSelects() {
        return null;
    }

    public void setResult(DynamicObjectCollection result) {
    }
}
