// Stand-in for the maker's notice template factory: the plug-in that fills a template.
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

public class PdsNoticeTplFactory {

    /** The plug-in of the context's template: its stored content (content_tag) filled from the bill. */
    public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
        return ctx -> {
            DynamicObject tpl = QueryServiceHelper.queryOne("pds_noticetpl", "id,content_tag",
                    new QFilter("id", "=", ctx.getNoticeTpl().getPkValue()).toArray());
            return tpl == null ? "" : PdsNoticeTplUtil.fillTemplate(tpl.getString("content_tag"), ctx.getBillObj());
        };
    }
}
