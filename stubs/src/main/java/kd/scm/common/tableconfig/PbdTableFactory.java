// Stand-in for the maker's table-config factory: reads the scheme of a context and makes its handler.
package kd.scm.common.tableconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;

/**
 * The scheme (pbd_tableconfig) is the one numbered in the context, else the enabled one of the context's entity and
 * app (param "appId"), default first, then newest. Its handleclass names the handler; blank means the base handler.
 */
public class PbdTableFactory {

    public static IPbdDataHandle getHandle(TableContext context) {
        TableConfigModel config = loadConfig(context);
        context.setConfigModel(config);
        if (config == null || StringUtils.isBlank(config.getHandleClass())) {
            return new PbdTableConfigHandle();
        }
        try {
            return (IPbdDataHandle) Class.forName(config.getHandleClass()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    private static TableConfigModel loadConfig(TableContext context) {
        QFilter filter;
        if (StringUtils.isNotBlank(context.getTableConfigNumber())) {
            filter = new QFilter("number", "=", context.getTableConfigNumber());
        } else {
            filter = new QFilter("bizobject", "=", context.getEntityKey()).and("enable", "=", "1");
            Object appId = context.getParams() == null ? null : context.getParams().get("appId");
            if (appId != null) {
                filter.and("bizappid.number", "=", appId);
            }
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("pbd_tableconfig",
                "id,number,name,handleclass,orderby,maxsize,filterentry,columnentry", filter.toArray(),
                "isdefault desc,createtime desc", 1);
        if (configs.length == 0) {
            return null;
        }
        DynamicObject config = configs[0];
        QFilter configFilter = null;
        for (DynamicObject row : config.getDynamicObjectCollection("filterentry")) {
            QFilter f = new QFilter(row.getString("filterfield"), row.getString("filtercompare"),
                    row.get("filtervalue"));
            configFilter = configFilter == null ? f : configFilter.and(f);
        }
        List<TableColumnModel> columns = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection("columnentry")) {
            List<TableFieldProModel> fields = new ArrayList<>();
            for (DynamicObject field : row.getDynamicObjectCollection("fieldentry")) {
                fields.add(new TableFieldProModel(field.getString("fieldpro"), field.getString("fieldname"),
                        field.getString("fieldtype")));
            }
            columns.add(new TableColumnModel(row.getString("columnkey"), row.getString("columnname"),
                    row.getString("columnpro"), row.getString("columntype"), row.getString("titlepro"), fields));
        }
        return new TableConfigModel(config.getString("number"), config.getString("name"), configFilter,
                StringUtils.isBlank(config.getString("orderby")) ? null : config.getString("orderby"),
                config.getInt("maxsize"), config.getString("handleclass"), columns);
    }
}
