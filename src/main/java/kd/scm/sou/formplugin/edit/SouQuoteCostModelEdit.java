package kd.scm.sou.formplugin.edit;

import kd.scm.soucore.formplugin.QuoteCostModelEdit;

/**
 * 报价成本模型编辑插件
 */
public class SouQuoteCostModelEdit extends QuoteCostModelEdit {

}
