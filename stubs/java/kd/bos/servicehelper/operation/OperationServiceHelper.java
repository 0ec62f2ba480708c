/*
 * Stand-in for the host platform (kd.bos): runs the operation registered in an entity's metadata.
 * It builds the service and validators named there, hands the option's variables to the service,
 * runs the validators (a record with errors drops out and the result is not a success), runs
 * process on the rest, then the operation type's own action (save: store the records; enable:
 * enable = "1" and store; audit: billstatus = "C" and store; donothing: none), then
 * onReturnOperation. When a step throws, the store is put back as it was and the result fails.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        MainEntityType.Operation operation = type.getOperations().get(operationKey);
        if (operation == null) {
            throw new KDBizException(entityName + " has no operation " + operationKey);
        }
        Map<String, Map<Long, Map<String, Object>>> before = DataStore.get().snapshot();
        try {
            List<DynamicObject> passed = new ArrayList<>(List.of(dataEntities));
            for (String validatorClass : operation.validators == null ? List.<String>of() : operation.validators) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) Class.forName(validatorClass).getDeclaredConstructor().newInstance();
                ExtendedDataEntity[] extended = passed.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
                validator.validate(extended);
                for (Map.Entry<ExtendedDataEntity, List<String>> errors : validator.getErrors().entrySet()) {
                    DynamicObject refused = errors.getKey().getDataEntity();
                    passed.remove(refused);
                    errors.getValue().forEach(message -> result.getErrors().add(describe(refused) + ": " + message));
                }
            }
            result.setSuccess(result.getErrors().isEmpty());
            AbstractTmcBizOppService service = operation.service == null ? null
                    : (AbstractTmcBizOppService) Class.forName(operation.service).getDeclaredConstructor().newInstance();
            DynamicObject[] records = passed.toArray(new DynamicObject[0]);
            if (service != null) {
                service.getOperationVariable().putAll(option.getVariables());
                service.setOperationResult(result);
                if (records.length > 0) {
                    service.process(records);
                }
            }
            for (DynamicObject record : records) {
                if ("enable".equals(operation.type)) {
                    record.set("enable", "1");
                } else if ("audit".equals(operation.type)) {
                    record.set("billstatus", "C");
                }
                if (!"donothing".equals(operation.type)) {
                    DataStore.get().save(record);
                }
                result.getSuccessPkIds().add(record.getPkValue());
            }
            if (service != null) {
                service.onReturnOperation(result);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build the plug-ins of " + entityName + "." + operationKey, e);
        } catch (RuntimeException e) {
            if (!(e instanceof KDBizException)) {
                e.printStackTrace();
            }
            DataStore.get().restore(before);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** A record as an error names it: its id and its number. */
    private static String describe(DynamicObject record) {
        Map<String, String> fields = record.getDataEntityType().getFields();
        String number = fields.containsKey("billno") ? record.getString("billno") : fields.containsKey("number") ? record.getString("number") : "";
        return record.getDataEntityType().getName() + " " + record.getPkValue() + (number.isEmpty() ? "" : " " + number);
    }
}
