// Stand-in for the maker's table-config result: a status, the result and a message on failure.
package kd.scm.common.tableconfig;

public class TableResult<T> {
    private final boolean status;
    private final T result;
    private final String message;

    public TableResult(boolean status, T result, String message) {
        this.status = status;
        this.result = result;
        this.message = message;
    }

    public boolean getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
