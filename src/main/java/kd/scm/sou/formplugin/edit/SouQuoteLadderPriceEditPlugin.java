package kd.scm.sou.formplugin.edit;

import kd.scm.soucore.formplugin.QuoteLadderPriceEditPlugin;

/**
 * @Description 阶梯报价编辑界面
 */

public class SouQuoteLadderPriceEditPlugin extends QuoteLadderPriceEditPlugin {
}
