/*
 * Stand-in for the host platform (kd.bos): the result of an operation: success, the errors of the
 * records that the validators refused, the message, and the ids of the records it ran on.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private boolean success = true;
    private String message;
    private final List<String> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** Each error as "record: message". */
    public List<String> getErrors() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + (message == null ? "" : " message=" + message) + (errors.isEmpty() ? "" : " errors=" + errors);
    }
}
