// Stand-in for the host platform (kd.bos): groups the rows of a data set by key fields and sums fields per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<Object[]> rows;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys, List<Object[]> rows) {
        this.source = source;
        this.keys = keys;
        this.rows = rows;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        int[] keyIdx = Arrays.stream(keys).mapToInt(source::indexOf).toArray();
        int[] sumIdx = sums.stream().mapToInt(source::indexOf).toArray();
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (int i : keyIdx) {
                key.add(r[i]);
            }
            BigDecimal[] acc = groups.computeIfAbsent(key, k -> new BigDecimal[sumIdx.length]);
            for (int j = 0; j < sumIdx.length; j++) {
                Object v = r[sumIdx[j]];
                if (v != null) {
                    BigDecimal d = new BigDecimal(v.toString());
                    acc[j] = acc[j] == null ? d : acc[j].add(d);
                }
            }
        }
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new BigDecimal[sumIdx.length]);
        }
        String[] names = new String[keys.length + sums.size()];
        System.arraycopy(keys, 0, names, 0, keys.length);
        for (int j = 0; j < sums.size(); j++) {
            names[keys.length + j] = sums.get(j);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> g : groups.entrySet()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < keys.length; i++) {
                row[i] = g.getKey().get(i);
            }
            for (int j = 0; j < sumIdx.length; j++) {
                row[keys.length + j] = g.getValue()[j];
            }
            result.add(row);
        }
        return new DataSet(names, result);
    }
}
