/*
 * Stand-in for the host platform (kd.bos): the result of an operation, as its plug-ins see it.
 */
package kd.bos.entity.operate;

public interface IOperationResult {

    void setMessage(String message);
}
