/*
 * Immutable TBS row; the constructor takes balance third and contact last, unlike the field order,
 * so argument order matters.
 */
package com.quanefen.offlinesync.tbs;

/** A TBS account row with its balance. */
public final class TbsEntry {
    public final String id, name, type, area, contact; public final double balance;
    public TbsEntry(String id, String name, double balance, String type, String area, String contact) {
        this.contact = contact; this.id = id; this.name = name; this.balance = balance; this.type = type; this.area = area;
    }
}
