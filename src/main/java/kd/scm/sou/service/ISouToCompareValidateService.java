package kd.scm.sou.service;

import java.util.Set;

import kd.scm.sou.common.entity.SouInquiryValidateInfo;

/**
 * 询价分录能否进入比价的校验
 */
public interface ISouToCompareValidateService {

    /**
     * 校验询价单的所选分录在该场景下是否有效，从不返回 null。
     * 场景：1 发起新一轮报价（议价）；2 整单比价；3 比价助手按明细采纳；4 比价单进入比价助手、列表比价校验
     */
    SouInquiryValidateInfo effectiveInquiryEntry(String inquiryBillNo, Set<Long> inquiryEntryIds, String scene);
}
