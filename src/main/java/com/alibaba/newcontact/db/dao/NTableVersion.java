package com.alibaba.newcontact.db.dao;

/**
 * The sync version stored for one table of the contact store, and when it was stored (ms).
 */
public class NTableVersion {

    /** The tables whose sync version is kept. */
    public enum NContactTableType {
        contact
    }

    private NContactTableType table;
    private Long version;
    private Long updateTimestamp;

    public NContactTableType getTable() {
        return table;
    }

    public void setTable(NContactTableType table) {
        this.table = table;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(Long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
