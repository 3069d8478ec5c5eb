// Stand-in for the host platform's message centre: a message to users is kept in the store for a run to read.
package kd.bos.servicehelper.message;

import java.util.Map;

import kd.bos.host.Store;

public class MessageServiceHelper {

    public static void sendMessage(Map<String, Object> message) {
        Store.get().messages.add(message);
    }
}
