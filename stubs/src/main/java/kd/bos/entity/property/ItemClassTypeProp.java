// Stand-in for the host platform (kd.bos): the field naming the entity that an item-class field refers to.
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
