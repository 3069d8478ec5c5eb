package kd.scm.sou.service;

/**
 * 比价单关联合同数量升级服务
 */
public interface ISouCompareContactQtyUpgradeService {

    /**
     * 待升级的批次数
     */
    int calculateBatchCount();

    /**
     * 升级 id 大于 lastCompareId 的下一批比价单，返回本批最后一张比价单的 id
     */
    long processBatch(long lastCompareId);
}
