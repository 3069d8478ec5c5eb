// Stand-in for the host platform's data locks of operations: in-memory locks by entity, primary key and
// operation group, held by the current user (Store.locks).
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

public class MutexHelper {

    /** The lock group of an operation: the operation key. */
    public static String getMutexGroupId(String entity, String operationKey) {
        return operationKey;
    }

    /** Takes the lock; true when taken or already held by this user, else false with the holder's user id appended. */
    public static boolean require(String entity, Object pk, String operationKey, boolean isStrict, StringBuilder holder) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (Store.get()) {
            String held = Store.get().locks.putIfAbsent(Store.lockKey(entity, pk, getMutexGroupId(entity, operationKey)), user);
            if (held == null || held.equals(user)) {
                return true;
            }
            holder.append(held);
            return false;
        }
    }

    public static boolean require(String entity, Object pk, String operationKey, StringBuilder holder) {
        return require(entity, pk, operationKey, true, holder);
    }

    /** Frees this user's lock; false when this user holds none. */
    public static boolean release(String entity, String operationKey, String pk) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (Store.get()) {
            return Store.get().locks.remove(Store.lockKey(entity, pk, getMutexGroupId(entity, operationKey)), user);
        }
    }
}
