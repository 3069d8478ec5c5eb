// Stand-in for the maker's SDK extension point of the compare tool's adoption rule ("SCM_SOU_COMPARETOOL_ADOPT").
package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.AdoptionRule;

public interface ISouCompareToolAdopt {
    /** The adoption rule the compare tool uses. */
    AdoptionRule wrapAdoptRule();
}
