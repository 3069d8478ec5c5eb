// TEMP
package kd.bos.metadata.entity;

public class EntityMetadata {
}
