package kd.scm.sou.formplugin.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 比价助手相关方法
 */
@SdkDeprecated
public interface ISouCompareAssistantBatchService {


    /**
     * 获取物料最低报价的含税单价<P>
     * @Param [model, monthnum]
     * @return Map(K,V) K:物料id,V:最低含税单价
     */
    Map<String, BigDecimal> getMinPrice(IDataModel model, int monthnum);
    /**
     * 获取上次比价价格
     * @Param [model, monthnum]
     * @return Map(K,V) K:采购组织id + _ + 物料id,V:上次比价价格信息
     */
    Map<String, String> getLastComparePrice(IDataModel model, int monthnum);
}
