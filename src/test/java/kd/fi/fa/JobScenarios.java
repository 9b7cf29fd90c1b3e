package kd.fi.fa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * Runs the scenarios of a job group file (src/test/resources/jobs/&lt;file&gt;) through the host runner, each as its own
 * test over fresh data (the shared data, with the scenario's own rows merged over it by id). Every "expect" line must
 * be printed, in order; no "absent" line may be. A line ending in "*" matches any printed line starting with the rest.
 */
public class JobScenarios {

    public static Stream<DynamicTest> run(String groupFile) {
        JSONObject group;
        try {
            // OrderedField keeps the file's order, so scenarios run and are named in that order
            // and rows keep theirs.
            group = JSON.parseObject(Files.readString(Path.of("src/test/resources/jobs", groupFile), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONObject scenarios = group.getJSONObject("scenarios");
        return scenarios.keySet().stream().map(name -> DynamicTest.dynamicTest(name, () -> {
            JSONObject scenario = scenarios.getJSONObject(name);
            JSONObject merged = new JSONObject(true);
            merged.putAll(scenario);
            merged.put("data", merge(group.getJSONObject("data"), scenario.getJSONObject("data")));
            // A scenario's own user takes precedence over the group's.
            merged.putIfAbsent("user", group.getJSONObject("user"));
            List<String> lines = HostRunner.run(merged);
            String printed = String.join("\n", lines);
            int at = 0;
            for (Object expect : list(scenario, "expect")) {
                // Each expected line is searched only after the previous match, so order matters
                // and other lines in between are ignored.
                while (at < lines.size() && !matches(lines.get(at), expect.toString())) {
                    at++;
                }
                Assertions.assertTrue(at < lines.size(), name + ": expected in order \"" + expect + "\"; printed:\n" + printed);
                // Step past the match so one printed line cannot satisfy two expected lines.
                at++;
            }
            for (Object absent : list(scenario, "absent")) {
                // Absent lines are checked against all printed lines, not just those after a
                // match.
                Assertions.assertTrue(lines.stream().noneMatch(l -> matches(l, absent.toString())),
                        name + ": printed \"" + absent + "\"; printed:\n" + printed);
            }
        }));
    }

    private static JSONArray list(JSONObject scenario, String key) {
        // A missing key gives an empty list, so that check is skipped.
        return scenario.getJSONArray(key) == null ? new JSONArray() : scenario.getJSONArray(key);
    }

    private static boolean matches(String line, String pattern) {
        // Only a trailing "*" is a wildcard; a "*" elsewhere must match literally.
        return pattern.endsWith("*") ? line.startsWith(pattern.substring(0, pattern.length() - 1)) : line.equals(pattern);
    }

    /** The shared rows per entity, a scenario's row replacing the shared one with its id, other rows added. */
    private static JSONObject merge(JSONObject shared, JSONObject own) {
        JSONObject data = new JSONObject(true);
        if (shared != null) {
            // Each shared list is copied so one scenario's rows never leak into the next; the row
            // objects are not copied.
            shared.forEach((entity, rows) -> data.put(entity, new JSONArray(new ArrayList<>((JSONArray) rows))));
        }
        if (own != null) {
            own.forEach((entity, rows) -> {
                JSONArray target = (JSONArray) data.computeIfAbsent(entity, k -> new JSONArray());
                for (Object row : (JSONArray) rows) {
                    Object id = ((JSONObject) row).get("id");
                    // Ids compare as strings, so 5 and "5" match; a row without an id replaces
                    // nothing and is only added.
                    target.removeIf(r -> id != null && String.valueOf(id).equals(String.valueOf(((JSONObject) r).get("id"))));
                    target.add(row);
                }
            });
        }
        return data;
    }
}
