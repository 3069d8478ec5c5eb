// TEMP
// Stand-in (owner h1a) for the host platform's metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
