// Stand-in for the maker's SDK extension point of the compare tool's supplier columns ("SCM_SOU_COMPARETOOL_SUPCOLUMN").
package kd.sdk.scm.sou.extpoint;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public interface ISouCompareToolSupColumn {
    /** Fills the supplier columns of an inquiry row from the suppliers' prices (column -> supplier id). */
    void dealSupColumn(List<String> supColumns, Map<String, String> columnToSupplierId,
            Map<String, BigDecimal> supplierPrice, DynamicObject inquiryRow);

    /** Adds the total row of the inquiry rows, captioned sumTitle, with each supplier column's total. */
    void buildInquirySumColumns(IDataModel model, String sumTitle, Map<String, String> columnToSupplierId,
            List<String> supColumns);
}
