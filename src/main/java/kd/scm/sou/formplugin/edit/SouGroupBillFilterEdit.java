/*
 * Restricts the F7 selection lists of the person and operator fields. registerListener subscribes
 * to whichever of the two controls exist on the form. For person, the current user's group filter
 * from the service is added when there is one. For operator, that filter is added as well, plus a
 * limit to operator groups that are enabled and visible as base data to the bill's org.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

public class SouGroupBillFilterEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit person = (BasedataEdit) this.getView().getControl("person");
    BasedataEdit operator = (BasedataEdit) this.getView().getControl("operator");
    // Either control may be missing from a given bill layout, and the null checks let the plugin
    // serve forms that have only one of them.
    if (person != null) {
      person.addBeforeF7SelectListener(this);
    }
    if (operator != null) {
      operator.addBeforeF7SelectListener(this);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String name = beforeF7SelectEvent.getProperty().getName();
    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
    if ("person".equals(name)) {
      ISouGroupParamerterService service = getGroupParamerterService();
      // A null filter means the service imposes no group restriction, and the list stays
      // unfiltered by it.
      QFilter filter = service.getCurrUserGroupFilter("person", '0');
      if (filter != null) {
        showParameter.getListFilterParameter().getQFilters().add(filter);
      }
    } else if ("operator".equals(name)) {
      ISouGroupParamerterService service = getGroupParamerterService();
      // The org drives base-data visibility, so the operator group list depends on the org chosen
      // on the bill.
      long org = getModel().getDataEntity(true).getLong("org_id");
      QFilter qFilter = null;
      QFilter bd_operatorgroup = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org);
      bd_operatorgroup.and("enable", "=", "1");
      // try-with-resources closes the DataSet even when reading a row fails.
      try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_operatorgroup", "id",
          new QFilter[] { bd_operatorgroup }, null)) {
        Set<Long> groupIds = new HashSet<>(1);
        for (Row row : rows) {
          groupIds.add(row.getLong("id"));
        }
        // If no enabled group is found, no operatorgrpid filter is added, so the operator list is
        // not narrowed by group at all rather than being empty.
        if (groupIds.size() > 0) {
          qFilter = new QFilter("operatorgrpid", "in", groupIds);
        }
      }
      QFilter filter = service.getCurrUserGroupFilter("operator", '0');
      if (filter != null) {
        showParameter.getListFilterParameter().getQFilters().add(filter);
      }
      if (qFilter != null) {
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
      }
    }
  }

  /**
   * A new service instance is created on each selection; subclasses can override this to supply
   * another implementation.
   */
  protected ISouGroupParamerterService getGroupParamerterService() {
    return new SouGroupParamerterServiceImp();
  }
}
