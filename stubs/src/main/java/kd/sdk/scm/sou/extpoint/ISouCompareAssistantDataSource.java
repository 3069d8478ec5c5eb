// Stand-in for the maker's SDK extension point of the compare tool's data ("SCM_SOU_COMPARETOOL_DATASOURCE").
package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;

public interface ISouCompareAssistantDataSource {
    /** Reads the inquiry and quote data of the args and sets it as their result. */
    void doGetData(SouCompareAssistantDoingArgs args);
}
