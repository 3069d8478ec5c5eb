// Stand-in for the maker's table-config context: what a run reads (entity, filter, scheme) and builds.
package kd.scm.common.tableconfig;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class TableContext {
    private String tableConfigNumber;
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> userConfigParams = new HashMap<>();
    private String entityKey;
    private QFilter dataFilter;
    private TableConfigModel configModel;
    private final TableDataModel dataModel = new TableDataModel();

    /** The scheme to use; without it the default enabled scheme of the entity is used. */
    public String getTableConfigNumber() {
        return tableConfigNumber;
    }

    public void setTableConfigNumber(String tableConfigNumber) {
        this.tableConfigNumber = tableConfigNumber;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setUserConfigParams(Map<String, Object> userConfigParams) {
        this.userConfigParams = userConfigParams;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public QFilter getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(QFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public TableConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(TableConfigModel configModel) {
        this.configModel = configModel;
    }

    public TableDataModel getDataModel() {
        return dataModel;
    }
}
