/*
 * Immutable value of a scheme id and name, set once in the constructor and only read afterwards.
 */
package kd.fi.fa.inventory.mobile.bean;

/**
 * 盘点方案
 */
public class Scheme {
    private final long id;
    private final String name;

    public Scheme(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
