// TEMP
package kd.scm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class InquiryUtil {
    public static void wrapSelectsByEntryPro(DataEntityPropertyCollection targetProps, Set<String> selects,
            Map<String, String> extMap, Map<String, Character> blackList, DataEntityPropertyCollection sourceProps,
            String suffix) {
    }
}
