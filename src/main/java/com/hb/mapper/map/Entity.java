package com.hb.mapper.map;

import java.io.Serializable;

/**
 * A table as the mapper sees it: its key holds the table's name, the class name made from it and
 * the package.
 */
public class Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private EntityKey pk;

    public Entity() {
    }

    public EntityKey getPk() {
        return pk;
    }

    public void setPk(EntityKey pPk) {
        pk=pPk;
    }

    /**
     * The table's name, as the table lists show it.
     */
    public String toString() {
        return pk.getTname();
    }

}
