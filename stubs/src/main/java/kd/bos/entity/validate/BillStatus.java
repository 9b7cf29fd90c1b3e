// Stand-in for the host platform (kd.bos): the status of a bill (A saved, B submitted, C audited, D rejected/closed).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
