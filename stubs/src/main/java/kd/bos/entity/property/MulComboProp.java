// Stand-in for the host platform (kd.bos): a drop-down field taking several items (values joined by commas).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
