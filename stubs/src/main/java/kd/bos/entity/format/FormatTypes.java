// Stand-in for the host platform (kd.bos): kinds of value formats.
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency
}
