/*
 * Stand-in for the host platform (kd.bos): a form's data model over one record.
 */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public EntityDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        for (Map.Entry<String, DynamicObjectType> entry : dataEntity.getDataEntityType().getEntries().entrySet()) {
            if (entry.getValue().fieldType(name) != null) {
                dataEntity.getDynamicObjectCollection(entry.getKey()).get(row).set(name, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry holds " + name);
    }
}
