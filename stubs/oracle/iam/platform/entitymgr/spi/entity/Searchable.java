/*
 * Stand-in for OIM's Java client API, written from the connector's calls: search options.
 */
package oracle.iam.platform.entitymgr.spi.entity;

public interface Searchable {

    enum SortOrder {
        ASCENDING, DESCENDING
    }
}
