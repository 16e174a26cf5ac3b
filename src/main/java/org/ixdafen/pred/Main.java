package org.ixdafen.pred;

import java.io.IOException;

/**
 * Command-line start: builds the call graph and extracts class and method line ranges for one
 * source directory.
 */
public class Main {
    /**
     * Exactly three arguments are required; any other count prints the usage line and exits with
     * status 1 before anything is read or written.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java -jar pred-1.0.jar <source-dir> <call-graph-output> <class-method-info-json>");
            System.exit(1);
        }

        // Both jobs scan the same folder separately. The call graph is written first, then the
        // line ranges.
        CallGraphBuilder callGraphBuilder = new CallGraphBuilder();
        callGraphBuilder.analyzeDirectory(args[0]);
        callGraphBuilder.outputCallGraph(args[1]);
        callGraphBuilder.printStatistics();

        ClassMethodInfoExtractor extractor = new ClassMethodInfoExtractor();
        extractor.extractInfo(args[0]);
        extractor.saveToJson(args[2]);
        extractor.printStatistics();
    }
}
