// Stand-in for the host platform (kd.bos): a price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
