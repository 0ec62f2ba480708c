/*
 * Stand-in for the host platform (kd.bos): the data model behind a form.
 */
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String name);

    void setValue(String name, Object value);

    /** Writes row `row` of the entry that holds the field. */
    void setValue(String name, Object value, int row);
}
