/*
 * Stand-in for the host platform (kd.bos): the base of data entities, known by their primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
