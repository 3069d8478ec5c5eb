// Stand-in for the maker's SDK args of the compare tool's recent-price extension point.
package kd.sdk.scm.sou.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SouCompareAssiRecentPriceArgs {
    private final List<Object> materialIds;
    private final String monthNum;
    private final Map<String, Character> blackList;
    private final Set<String> selects;
    private DynamicObjectCollection result;

    public SouCompareAssiRecentPriceArgs(List<Object> materialIds, String monthNum, Map<String, Character> blackList,
            Set<String> selects) {
        this.materialIds = materialIds;
        this.monthNum = monthNum;
        this.blackList = blackList;
        this.selects = selects;
    }

    /** The materials whose recent prices are read. */
    public List<Object> getMaterialIds() {
        return materialIds;
    }

    /** How many months back prices are read (text, from the page). */
    public String getMonthNum() {
        return monthNum;
    }

    /** Fields not to read. */
    public Map<String, Character> getBlackList() {
        return blackList;
    }

    /** Fields to read, to be added to by the source. */
    public Set<String> getSelects() {
        return selects;
    }

    public DynamicObjectCollection getResult() {
        return result;
    }

    public void setResult(DynamicObjectCollection result) {
        this.result = result;
    }
}
