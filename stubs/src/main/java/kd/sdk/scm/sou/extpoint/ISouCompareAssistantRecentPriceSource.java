// TEMP
package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;

public interface ISouCompareAssistantRecentPriceSource {
    void doGetData(SouCompareAssiRecentPriceArgs args);
}
