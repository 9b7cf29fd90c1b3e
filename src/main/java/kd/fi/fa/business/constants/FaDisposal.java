/*
 * A holder for the asset disposal bill that cannot be instantiated and declares no members.
 */
package kd.fi.fa.business.constants;

// 资产处置单
public class FaDisposal {

    private FaDisposal() {
    }
}
