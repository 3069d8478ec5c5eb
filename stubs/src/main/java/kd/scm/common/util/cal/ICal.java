// Stand-in for the maker's entry calculator.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {
    void proChanged(IDataModel model, String entryKey, String propertyName);

    void calSumQty(IDataModel model, String entryKey);
}
