/*
 * Builds one platform message from the caller's string parameters and sends it through
 * MessageServiceHelper. The receiver list is cleaned first; if it ends up empty, the message is
 * redirected to the sender using failMsgTitle and failMsgContent, and without a failMsgTitle
 * nothing is sent. Optional keys are removed according to the toMob and hasBizDataId flags before
 * sending.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 寻源消息发送：给供应商用户发送消息，无接收人时通知发送人
 */
public class SouSendMessageUtil {

    public static void sendMessage(Set<Long> bizPartnerIds, List<Long> receiverUserIds, Map<String, String> msgParams) {
        Set<Long> receivers = new LinkedHashSet<>();
        for (Long userId : receiverUserIds) {
            // Null and zero ids are dropped and duplicates collapse, keeping first-seen order.
            if (userId != null && userId != 0L) {
                receivers.add(userId);
            }
        }
        // All caller parameters, flags included, are copied into the message before the fixed keys
        // are set.
        Map<String, Object> message = new HashMap<>(msgParams);
        message.put("bizPartnerIds", new ArrayList<>(bizPartnerIds));
        if (receivers.isEmpty()) {
            if (msgParams.get("failMsgTitle") == null) {
                return;
            }
            message.put("title", msgParams.get("failMsgTitle"));
            message.put("content", msgParams.get("failMsgContent"));
            // senderId must be a numeric string here, otherwise Long.valueOf throws.
            receivers.add(Long.valueOf(msgParams.get("senderId")));
        }
        message.put("receivers", new ArrayList<>(receivers));
        // The mobile URL and business data id are kept only when their flag is exactly "true".
        if (!"true".equals(msgParams.get("toMob"))) {
            message.remove("mobContentUrl");
        }
        if (!"true".equals(msgParams.get("hasBizDataId"))) {
            message.remove("bizDataId");
        }
        MessageServiceHelper.sendMessage(message);
    }
}
