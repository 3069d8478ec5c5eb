// Stand-in for the host platform's data lock reader over the in-memory locks of MutexHelper.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Store;

public class DataMutex implements AutoCloseable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock on the object in the group: userid, entitykey, dataobjid, groupid; null when none is held. */
    public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
        String user;
        synchronized (Store.get()) {
            user = Store.get().locks.get(Store.lockKey(entityKey, objId, groupId));
        }
        if (user == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", user);
        info.put("entitykey", entityKey);
        info.put("dataobjid", objId);
        info.put("groupid", groupId);
        return info;
    }

    @Override
    public void close() {
    }
}
