// Stand-in for the host platform (kd.bos): the result of a list query: its column sums.
package kd.bos.entity.list;

import java.util.List;

public class QueryResult {

    private final List<SummaryResult> summaryResults;

    public QueryResult(List<SummaryResult> summaryResults) {
        this.summaryResults = summaryResults;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }
}
