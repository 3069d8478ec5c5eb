// TEMP
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
