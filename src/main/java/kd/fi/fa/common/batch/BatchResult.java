/*
 * Collects per-item outcomes of a batch action in two insertion-ordered maps, one for results and
 * one for failure reasons. It then builds a summary message and a per-failure detail text. Adding
 * the same item again replaces its earlier entry in that map.
 */
package kd.fi.fa.common.batch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量处理结果：逐个数据记录成功结果或失败原因
 *
 * @param <T> 被处理的数据
 * @param <R> 成功时的结果
 */
public class BatchResult<T, R> {

    private final Map<T, R> successes = new LinkedHashMap<>();
    private final Map<T, String> failures = new LinkedHashMap<>();

    public void addSuccess(T data, R result) {
        successes.put(data, result);
    }

    public void addFailure(T data, String reason) {
        failures.put(data, reason);
    }

    public boolean hasSuccess() {
        return !successes.isEmpty();
    }

    public boolean hasFailure() {
        return !failures.isEmpty();
    }

    public String getMessage(String actionName) {
        if (!hasFailure()) {
            // Any run without failures reports plain success, even when nothing succeeded.
            return String.format(ResManager.loadKDString("%s成功。", "BatchResult_0", "fi-fa-formplugin"), actionName);
        }
        // Example: three successes and one failure give "<action>完成：成功3条，失败1条。".
        return String.format(ResManager.loadKDString("%1$s完成：成功%2$s条，失败%3$s条。", "BatchResult_1", "fi-fa-formplugin"),
                actionName, successes.size(), failures.size());
    }

    public String getDetailMessage(Function<T, String> nameOf) {
        // One line per failure in the order added, as "<name>：<reason>", separated by CRLF. With
        // no failures the result is an empty string.
        return failures.entrySet().stream().map(v -> nameOf.apply(v.getKey()) + "：" + v.getValue())
                .collect(Collectors.joining("\r\n"));
    }
}
