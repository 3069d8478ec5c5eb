// Stand-in for the maker's requisition status update of sourcing bills.
package kd.scm.common.helper.pmapply;

public interface PmApplyStatusUpdate {
    void execute();
}
