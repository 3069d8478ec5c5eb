package kd.scm.sou.formplugin.list;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 寻源单据列表数据
 */
public class SouListDataProvider extends ListDataProvider {
}
