// Stand-in for the host platform's import log: messages by row, failures and the row total, kept for a run to read.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private int failed;
    private int total;

    public void log(Integer rowNum, String message) {
        messages.merge(rowNum, message, (a, b) -> a + "\n" + b);
    }

    public void fail() {
        failed++;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Map<Integer, String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
