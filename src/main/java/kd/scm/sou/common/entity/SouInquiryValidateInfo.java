// TEMP
package kd.scm.sou.common.entity;

import java.util.Map;

public class SouInquiryValidateInfo {
    public void setSuccess(boolean success) {
    }

    public void setMessage(String message) {
    }

    public void setInquiryNo(String inquiryNo) {
    }

    public void setCompareNo(String compareNo) {
    }

    public Map<Long, SouEntryValidateInfo> getSouEntryValidateInfoMap() {
        return null;
    }
}
