// Stand-in for the maker's validation result: success, warnings to confirm, the text to show and the data found.
package kd.scm.soucore.entity;

import java.util.ArrayList;
import java.util.List;

public class ValidateInfo<T> {
    private boolean success = true;
    private final List<String> message = new ArrayList<>();
    private String messageInfo = "";
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Warnings the user confirms before going on; empty when there is nothing to ask. */
    public List<String> getMessage() {
        return message;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
