// Stand-in for the maker's SDK extension point of the result-notice check ("SCM_SOU_COMPARE_PUSHNOTICE").
package kd.sdk.scm.sou.extpoint;

public interface ISouComparePushNoticeVerify {
    /** "" when a result notice may be published for the inquiry, else the message. */
    String validatePushNotice(String inquiryBillNo);
}
