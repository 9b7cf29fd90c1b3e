// Stand-in for the host platform (kd.bos): a join of two data sets on equal fields, then the fields to keep.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[] {left.indexOf(leftField), right.indexOf(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] pair : on) {
            Object a = l[pair[0]];
            Object b = r[pair[1]];
            if (a == null || b == null || (!Objects.equals(a, b) && DataSet.compare(a, b) != 0)) {
                return false;
            }
        }
        return true;
    }

    public DataSet finish() {
        String[] lf = leftFields == null ? left.fields : leftFields;
        String[] rf = rightFields == null ? right.fields : rightFields;
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        String[] names = new String[lf.length + rf.length];
        for (int i = 0; i < lf.length; i++) {
            li[i] = left.indexOf(lf[i]);
            names[i] = lf[i];
        }
        for (int i = 0; i < rf.length; i++) {
            ri[i] = right.indexOf(rf[i]);
            names[lf.length + i] = rf[i];
        }
        List<Object[]> lrows = left.rows.subList(0, left.rows.size());
        List<Object[]> rrows = right.rows;
        boolean[] rightUsed = new boolean[rrows.size()];
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : lrows) {
            boolean found = false;
            for (int j = 0; j < rrows.size(); j++) {
                Object[] r = rrows.get(j);
                if (type == JoinType.CROSS || matches(l, r)) {
                    found = true;
                    rightUsed[j] = true;
                    result.add(combine(l, li, r, ri));
                }
            }
            if (!found && (type == JoinType.LEFT || type == JoinType.FULL)) {
                result.add(combine(l, li, null, ri));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    result.add(combine(null, li, rrows.get(j), ri));
                }
            }
        }
        return new DataSet(names, result);
    }

    private static Object[] combine(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] row = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            row[i] = l == null ? null : l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            row[li.length + i] = r == null ? null : r[ri[i]];
        }
        return row;
    }
}
