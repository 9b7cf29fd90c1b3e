/*
 * Lists transfer types for asset dispatch, with one constant defined.
 */
package kd.fi.fa.business;

// 调拨类型
public enum DispatchtypeEnum {
    A
}
