// Stand-in for the maker's SDK extension point of the compare tool's recent prices ("SCM_SOU_COMPARETOOL_RECENTPRICE").
package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;

public interface ISouCompareAssistantRecentPriceSource {
    /** Reads the recent order prices of the args' materials and sets them as their result. */
    void doGetData(SouCompareAssiRecentPriceArgs args);
}
