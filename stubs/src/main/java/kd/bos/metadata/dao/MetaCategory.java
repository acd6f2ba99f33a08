// Stand-in of the platform's MetaCategory: the kind of designer metadata read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
