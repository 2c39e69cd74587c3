/*
 * Acts as a composite key of three strings, compared field by field in equals and hashed in
 * hashCode through a cached value. Each setter clears that cache so the next hashCode call
 * recomputes from the new fields.
 */
package com.hb.mapper.map;

import java.io.Serializable;

public class EntityKey implements Serializable {
    /**
     * Cached hash, where 0 means not computed yet; volatile so a value written by one thread is
     * seen by the others.
     */
    private volatile int hashValue=0;
    private static final long serialVersionUID = 1L;
    private String tname;
    private String entity;
    private String pac;

    public EntityKey() {
    }

    public EntityKey(String pTname, String pEntity,String pPac) {
        tname=pTname;
        entity=pEntity;
        pac=pPac;
    }

    public String getTname() {
        return tname;
    }

    public void setTname(String pTname) {
        tname=pTname;
        // Clearing the cache makes hashCode reflect the new field, so a key changed while stored
        // in a hash-based collection no longer sits under its old hash.
        hashValue=0;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String pEntity) {
        entity=pEntity;
        hashValue=0;
    }

    public String getPac() {
        return pac;
    }

    public void setPac(String pPac) {
        pac=pPac;
        hashValue=0;
    }

    public boolean equals(Object o) {
        if ( o == null )    { return false; }
        if ( !(o instanceof EntityKey) )  { return false; }
        EntityKey that = (EntityKey) o;
        // Keys match only when all three fields are non-null on both sides and equal pair by pair;
        // a null on either side, even on both, makes them unequal.
        if(this.getTname() != null && that.getTname() != null) {
            if ( !this.getTname().equals( that.getTname() ) ) { return false; }
        } else { return false; }
        if(this.getEntity() != null && that.getEntity() != null) {
            if ( !this.getEntity().equals( that.getEntity() ) ) { return false; }
        } else { return false; }
        if(this.getPac() != null && that.getPac() != null) {
            if ( !this.getPac().equals( that.getPac() ) ) { return false; }
        } else { return false; }
        return true;
    }

    public int hashCode() {
        // The hash is computed on first use and then kept until a setter changes a field. If the
        // computed value is exactly 0, it is recomputed on every call.
        if ( hashValue == 0 ) {
            // With all three fields null the result is ((17*37)*37)*37 = 861101.
            int result = 17;
            result = result * 37 + (this.getTname() == null ? 0 : this.getTname().hashCode());
            result = result * 37 + (this.getEntity() == null ? 0 : this.getEntity().hashCode());
            result = result * 37 + (this.getPac() == null ? 0 : this.getPac().hashCode());
            hashValue = result;
        }
        return hashValue;
    }

}
