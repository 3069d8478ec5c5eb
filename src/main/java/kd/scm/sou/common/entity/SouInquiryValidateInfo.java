/*
 * Mutable validation result for inquiry entries, filled in by its caller and then by
 * SouInquiryValidateInfoHelper. success starts as true and message starts empty. The entry map
 * collects the blocked entries. The property-name fields tell the helper how to read the entry id,
 * material name and comparison number from each row before it builds the message.
 */
package kd.scm.sou.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 询价分录有效性校验结果，以及组装提示信息时读取行数据所用的属性名
 */
public class SouInquiryValidateInfo {

    private boolean success = true;
    private String message = "";
    /** 已存在、可继续更新的比价单编号，新建时为空 */
    private String compareNo = "";
    private String inquiryNo = "";
    /** 不允许操作的询价分录，按询价分录 id */
    private final Map<Long, SouEntryValidateInfo> souEntryValidateInfoMap = new LinkedHashMap<>();
    /**
     * May be a plain property or an a.b path; when the name is null, the helper reads null for
     * that value.
     */
    private String entryIdPropertyName;
    private String materialNamePropertyName;
    private String compareNoPropertyName;
    /**
     * Fills the operation placeholder in the messages the helper builds.
     */
    private String operationName;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCompareNo() {
        return compareNo;
    }

    public void setCompareNo(String compareNo) {
        this.compareNo = compareNo;
    }

    public String getInquiryNo() {
        return inquiryNo;
    }

    public void setInquiryNo(String inquiryNo) {
        this.inquiryNo = inquiryNo;
    }

    /**
     * Returns the live final map, not a copy, so callers add blocked entries through it; the
     * linked map keeps the order of insertion.
     */
    public Map<Long, SouEntryValidateInfo> getSouEntryValidateInfoMap() {
        return souEntryValidateInfoMap;
    }

    public String getEntryIdPropertyName() {
        return entryIdPropertyName;
    }

    public void setEntryIdPropertyName(String entryIdPropertyName) {
        this.entryIdPropertyName = entryIdPropertyName;
    }

    public String getMaterialNamePropertyName() {
        return materialNamePropertyName;
    }

    public void setMaterialNamePropertyName(String materialNamePropertyName) {
        this.materialNamePropertyName = materialNamePropertyName;
    }

    public String getCompareNoPropertyName() {
        return compareNoPropertyName;
    }

    public void setCompareNoPropertyName(String compareNoPropertyName) {
        this.compareNoPropertyName = compareNoPropertyName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
