/*
 * Runs Main end to end on Java sources written under a JUnit temporary folder, then reads back the
 * two CSV files, the JSON file and the captured console text that its two jobs produce. Each test
 * builds its tree with source, which always returns the same dir/src root, so several files share
 * one analyzed folder. runMain swaps System.out only for the run, so statistics lines can be
 * checked as plain text. readCsv, typeOf, idsWithLabel and entries turn the outputs into rows, ids
 * or short strings that the assertions compare.
 */
package org.ixdafen.pred;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs both jobs through {@link Main} on Java sources written into a temporary folder, since both
 * classes skip anything under a test folder.
 */
class MainTest {
    /**
     * The trailing comments give each line's number, which the line ranges in the JSON test depend
     * on. Editing this text shifts every expected range. The "a,b" literal puts a comma and quotes
     * into an edge field, so CSV quoting gets exercised.
     */
    private static final String OUTER = String.join("\n",
            "package pkg;",                                 // 1
            "",                                             // 2
            "public class Outer {",                         // 3
            "    public Outer() {",                         // 4
            "    }",                                        // 5
            "",                                             // 6
            "    public int size(int a) {",                 // 7
            "        return Math.max(a, 0);",               // 8
            "    }",                                        // 9
            "",                                             // 10
            "    public int size(int a, int b) {",          // 11
            "        return a + b;",                        // 12
            "    }",                                        // 13
            "",                                             // 14
            "    public void run() {",                      // 15
            "        System.out.println(size(1) + \"a,b\".length());", // 16
            "    }",                                        // 17
            "",                                             // 18
            "    static class Inner {",                     // 19
            "        void work() {",                        // 20
            "        }",                                    // 21
            "    }",                                        // 22
            "    enum Kind {",                              // 23
            "        ONE;",                                 // 24
            "        int rank() { return 1; }",             // 25
            "    }",                                        // 26
            "    record Pair(int a) {",                     // 27
            "        int first() { return a; }",            // 28
            "    }",                                        // 29
            "}",                                            // 30
            "");

    /**
     * JUnit injects a fresh folder per test, so output files from one test never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void callGraphJobWritesNodesEdgesAndStatistics() throws IOException {
        String out = runMain(source("pkg/Outer.java", OUTER));

        // Main is given call_graph.csv, yet the test expects separate nodes and edges files beside
        // that path.
        List<String[]> nodes = readCsv(dir.resolve("call_graph_nodes.csv"),
                "id,label,type,class_name,method_name,full_signature");
        List<String[]> edges = readCsv(dir.resolve("call_graph_edges.csv"),
                "source_id,target_id,source_method,target_method,edge_type");
        // External calls are expected with "()" signatures and user methods with "[]", so the
        // lookup strings must match exactly.
        assertEquals("system", typeOf(nodes, "System.out.println()"));
        assertEquals("library", typeOf(nodes, "Math.max()"));
        assertEquals("user_method", typeOf(nodes, "Outer.run[]"));
        assertFalse(idsWithLabel(nodes, "Outer.Inner.work").isEmpty());
        // The signature uses the bare nested class name, while the label checked next carries the
        // outer class as well.
        assertEquals("user_method", typeOf(nodes, "Kind.rank[]"));
        assertEquals("user_method", typeOf(nodes, "Pair.first[]"));
        assertFalse(idsWithLabel(nodes, "Outer.Kind.rank").isEmpty());

        // A set is needed because both size overloads share the label Outer.size, giving more than
        // one id.
        Set<String> runIds = idsWithLabel(nodes, "Outer.run");
        Set<String> sizeIds = idsWithLabel(nodes, "Outer.size");
        assertTrue(edges.stream().anyMatch(e -> runIds.contains(e[0]) && sizeIds.contains(e[1])
                && e[2].equals("Outer.run") && e[3].equals("Outer.size")));
        // Compared after readCsv has undone the quoting of this field, which holds both a comma
        // and quotes.
        assertTrue(edges.stream().anyMatch(e -> runIds.contains(e[0]) && e[3].equals("\"a,b\".length")));
        // Four calls in all: Math.max inside size(int), and println, size and length inside run.
        assertEquals(4, edges.size());

        assertTrue(out.contains("Total methods: 6"));
        assertTrue(out.contains("Total method calls: 4"));
    }

    @Test
    void classMethodInfoJobWritesLineRangesByRelativePath() throws IOException {
        String out = runMain(source("pkg/Outer.java", OUTER));

        JsonNode root = new ObjectMapper().readTree(dir.resolve("info.json").toFile());
        // Keys are paths relative to the analyzed folder with forward slashes, and only one file
        // was written.
        assertEquals(1, root.size());
        assertTrue(root.has("pkg/Outer.java"));
        JsonNode file = root.get("pkg/Outer.java");
        assertEquals(List.of("Outer:3-30", "Outer.Inner:19-22", "Outer.Kind:23-26", "Outer.Pair:27-29"),
                entries(file.get("classes"), "name"));
        // Both overloads appear in source order, the constructor is named <init>, and one-line
        // methods have equal start and end lines, as with rank at 25-25.
        assertEquals(List.of("Outer.<init>:4-5", "Outer.size:7-9", "Outer.size:11-13", "Outer.run:15-17",
                "Outer.Inner.work:20-21", "Outer.Kind.rank:25-25", "Outer.Pair.first:28-28"),
                entries(file.get("methods"), "method_name"));

        assertTrue(out.contains("Total files processed: 1"));
        assertTrue(out.contains("Total classes found: 4"));
        assertTrue(out.contains("Total methods found: 7"));
    }

    @Test
    void testFoldersAndTestMethodsAreSkippedInBothOutputs() throws IOException {
        // Only keep should survive; the others cover an @Test annotation, a test prefix, a Test
        // suffix and the setup and teardown names.
        Path src = source("pkg/Tools.java", String.join("\n",
                "package pkg;",
                "public class Tools {",
                "    public void keep() { }",
                "    @Test public void annotated() { }",
                "    public void testSomething() { }",
                "    public void loadTest() { }",
                "    public void setUp() { }",
                "    public void tearDown() { }",
                "    public void beforeEach() { }",
                "    public void afterAll() { }",
                "}"));
        // Folders named Test and tests are both expected to be skipped, so Upper and Lower must
        // not appear.
        source("lib/Test/Upper.java", "class Upper { void upper() { } }");
        source("tests/app/Lower.java", "class Lower { void lower() { } }");

        runMain(src);

        String nodes = Files.readString(dir.resolve("call_graph_nodes.csv"));
        String json = Files.readString(dir.resolve("info.json"));
        // Plain substring checks, so a skipped name appearing anywhere, even inside another name,
        // fails the test.
        for (String output : List.of(nodes, json)) {
            assertTrue(output.contains("keep"));
            for (String skipped : List.of("annotated", "testSomething", "loadTest", "setUp", "tearDown",
                    "beforeEach", "afterAll", "Upper", "Lower")) {
                assertFalse(output.contains(skipped), skipped);
            }
        }

        // A test folder above the analyzed folder does not count.
        runMain(src.resolve("tests/app"));
        // The first run had no Lower at all, so finding it here can only come from analyzing
        // tests/app as the root.
        assertTrue(Files.readString(dir.resolve("call_graph_nodes.csv")).contains("Lower.lower"));
        assertTrue(Files.readString(dir.resolve("info.json")).contains("\"lower\""));
    }

    @Test
    void pathThatIsNotADirectoryIsRejected() throws IOException {
        // source returns the root, so resolving the relative path gives an ordinary file rather
        // than a folder.
        String file = source("pkg/Outer.java", OUTER).resolve("pkg/Outer.java").toString();

        assertThrows(IllegalArgumentException.class, () -> new CallGraphBuilder().analyzeDirectory(file));
        assertThrows(IllegalArgumentException.class, () -> new ClassMethodInfoExtractor().extractInfo(file));
    }

    /** Writes one source file under dir/src and returns dir/src. */
    private Path source(String relativePath, String content) throws IOException {
        Path file = dir.resolve("src").resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return dir.resolve("src");
    }

    private String runMain(Path src) throws IOException {
        // Restored in finally so a failing run cannot leave later tests printing into the buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // Always exactly three arguments, so Main never reaches its usage message and
            // System.exit.
            Main.main(new String[]{src.toString(), dir.resolve("call_graph.csv").toString(),
                    dir.resolve("info.json").toString()});
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }

    /** Checks the header and splits each row into columns, unquoting fields with doubled quotes. */
    private static List<String[]> readCsv(Path file, String header) throws IOException {
        List<String> lines = Files.readAllLines(file);
        assertEquals(header, lines.get(0));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Splits only at commas followed by an even number of quotes up to the end, meaning
            // commas outside quoted fields; the -1 limit keeps trailing empty columns so the count
            // check below still holds.
            String[] columns = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            assertEquals(header.split(",").length, columns.length, line);
            for (int i = 0; i < columns.length; i++) {
                // Example: the raw field """a,b"".length" loses its outer quotes, giving
                // ""a,b"".length, and the doubled quotes then collapse to "a,b".length.
                columns[i] = columns[i].replaceAll("^\"|\"$", "").replace("\"\"", "\"");
            }
            rows.add(columns);
        }
        return rows;
    }

    private static String typeOf(List<String[]> nodes, String signature) {
        // Column 5 is full_signature and column 2 is type; orElseThrow fails the test if no node
        // has that signature.
        return nodes.stream().filter(n -> n[5].equals(signature)).findFirst().orElseThrow()[2];
    }

    private static Set<String> idsWithLabel(List<String[]> nodes, String label) {
        Set<String> ids = new HashSet<>();
        // Column 1 is label and column 0 is id.
        nodes.stream().filter(n -> n[1].equals(label)).forEach(n -> ids.add(n[0]));
        return ids;
    }

    /** Renders each class as "name:start-end" and each method as "class.method:start-end". */
    private static List<String> entries(JsonNode array, String nameField) {
        List<String> result = new ArrayList<>();
        for (JsonNode entry : array) {
            String prefix = entry.has("class_name") ? entry.get("class_name").asText() + "." : "";
            result.add(prefix + entry.get(nameField).asText() + ":" + entry.get("start_line").asInt()
                    + "-" + entry.get("end_line").asInt());
        }
        return result;
    }
}
