/*
 * Stand-in for the treasury framework (kd.tmc.fbp): the base of operation services. The host
 * hands it the operation's variables and result, then calls process and onReturnOperation.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    private final Map<String, String> operationVariable = new HashMap<>();
    private OperationResult operationResult = new OperationResult();

    /** The fields the service reads; the stand-in loads whole records. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void onReturnOperation(IOperationResult operationResult) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
