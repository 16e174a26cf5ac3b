/*
 * Builds a method call graph from the Java sources under a directory and writes it as two CSV
 * files. analyzeDirectory walks the tree, skips test folders and files, and parses each remaining
 * file with JavaParser. ClassVisitor tracks the enclosing type and registers each non-test method
 * as a caller, and MethodCallVisitor adds each call found in that method's body as a callee. The
 * two visitors communicate through the fields currentClass and currentMethod, and nested types go
 * into nestedClassHierarchy so labels can show their outer classes. outputCallGraph and
 * printStatistics read the finished map, so they belong after analysis.
 */
package org.ixdafen.pred;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CallGraphBuilder {
    /**
     * Caller signature mapped to the callee strings found in its body; being a set, a callee
     * called twice from one method is stored once. Caller keys look like Foo.run[int n], with the
     * parameter list in square brackets, and callee strings look like Foo.helper() with no
     * arguments.
     */
    private Map<String, Set<String>> callGraph;
    private Map<String, String> methodSignatures;
    /**
     * Simple type name mapped to the simple name of the type directly enclosing it; because keys
     * are simple names, a later type with the same name replaces the earlier entry.
     */
    private Map<String, String> nestedClassHierarchy;
    /**
     * Set by ClassVisitor and read by MethodCallVisitor to name the target of unqualified calls.
     */
    private String currentClass;
    /**
     * Key under which MethodCallVisitor adds callees.
     */
    private String currentMethod;
    private String currentOuterClass;
    private String baseDirectoryPath;

    public CallGraphBuilder() {
        this.callGraph = new HashMap<>();
        this.methodSignatures = new HashMap<>();
        this.nestedClassHierarchy = new HashMap<>();
    }

    public void analyzeDirectory(String directoryPath) throws IOException {
        File directory = new File(directoryPath);
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory path: " + directoryPath);
        }

        // Set before the walk, because both test checks cut this prefix off each absolute path.
        this.baseDirectoryPath = directory.getAbsolutePath();
        analyzeDirectoryRecursive(directory);
    }

    /**
     * Only the path below the analyzed directory is checked, so a test or tests folder above it
     * does not skip the whole project.
     */
    private void analyzeDirectoryRecursive(File directory) throws IOException {
        File[] files = directory.listFiles();
        // listFiles gives null for a directory that cannot be read, and such a directory is
        // skipped.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                // 检查是否是测试包
                if (isTestDirectory(file)) {
                    System.out.println("Skipping test directory: " + file.getPath());
                    continue;
                }
                analyzeDirectoryRecursive(file);
            } else if (file.getName().endsWith(".java")) {
                // 检查文件是否在测试目录中
                if (isFileInTestDirectory(file)) {
                    System.out.println("Skipping test file: " + file.getPath());
                    continue;
                }
                analyzeJavaFile(file);
            }
        }
    }

    private boolean isTestDirectory(File directory) {
        String dirName = directory.getName().toLowerCase();
        // Root /home/p and directory /home/p/src/test give /src/test. Lowercasing makes Test or
        // TESTS match too.
        String path = directory.getAbsolutePath().substring(baseDirectoryPath.length()).toLowerCase();

        // 检查常见的测试目录模式
        if (dirName.equals("test") || dirName.equals("tests") ||
                path.contains("/test/") || path.contains("\\test\\") ||
                path.contains("/tests/") || path.contains("\\tests\\")) {
            return true;
        }

        return false;
    }

    private boolean isFileInTestDirectory(File file) {
        // For a file only an inner test folder counts: /src/test/Foo.java matches /test/ but
        // /src/Tester.java does not. Both slash styles are checked so Windows and Unix paths work
        // alike.
        String path = file.getAbsolutePath().substring(baseDirectoryPath.length()).toLowerCase();

        // 检查文件路径中是否包含测试目录
        if (path.contains("/test/") || path.contains("\\test\\") ||
                path.contains("/tests/") || path.contains("\\tests\\")) {
            return true;
        }

        return false;
    }

    private void analyzeJavaFile(File javaFile) throws IOException {
        JavaParser parser = new JavaParser();
        // A file that fails to parse is reported and skipped instead of stopping the walk.
        CompilationUnit cu = parser.parse(javaFile).getResult().orElse(null);
        if (cu == null) {
            System.err.println("Failed to parse: " + javaFile.getPath());
            return;
        }

        // A new visitor per file starts with an empty class stack.
        ClassVisitor classVisitor = new ClassVisitor();
        cu.accept(classVisitor, null);
    }

    private class ClassVisitor extends VoidVisitorAdapter<Void> {
        /**
         * Simple names of the open types, innermost on top.
         */
        private Stack<String> classStack = new Stack<>();

        @Override
        public void visit(ClassOrInterfaceDeclaration n, Void arg) {
            String className = n.getNameAsString();

            // 记录嵌套类层次关系
            if (!classStack.isEmpty()) {
                String outerClass = classStack.peek();
                nestedClassHierarchy.put(className, outerClass);
            }

            classStack.push(className);
            currentClass = className;

            // With this class pushed, its methods and nested types see it as currentClass.
            super.visit(n, arg);

            classStack.pop();
            // Restoring the enclosing type after a nested one ends keeps later methods of the
            // outer class attributed to it.
            if (!classStack.isEmpty()) {
                currentClass = classStack.peek();
            }
        }

        @Override
        public void visit(EnumDeclaration n, Void arg) {
            // The lambda calls the superclass overload for EnumDeclaration, which visitType could
            // not select from its TypeDeclaration parameter.
            visitType(n, () -> super.visit(n, arg));
        }

        @Override
        public void visit(RecordDeclaration n, Void arg) {
            visitType(n, () -> super.visit(n, arg));
        }

        /**
         * Enums and records enclose their methods the way a class does.
         */
        private void visitType(TypeDeclaration<?> n, Runnable visitBody) {
            String typeName = n.getNameAsString();
            if (!classStack.isEmpty()) {
                nestedClassHierarchy.put(typeName, classStack.peek());
            }
            classStack.push(typeName);
            currentClass = typeName;
            visitBody.run();
            classStack.pop();
            if (!classStack.isEmpty()) {
                currentClass = classStack.peek();
            }
        }

        @Override
        public void visit(MethodDeclaration n, Void arg) {
            String methodName = n.getNameAsString();

            // 检查是否是测试方法
            if (isTestMethod(n, methodName)) {
                // Returning here also skips the method body, so calls in it and types declared
                // inside it are not recorded.
                return;
            }

            // The list prints in square brackets, e.g. [int n, String s], so overloads of one name
            // become separate callers.
            String parameters = n.getParameters().toString();

            // Class Foo with method run(int n) gives Foo.run[int n].
            String methodSignature = currentClass + "." + methodName + parameters;
            currentMethod = methodSignature;

            // 存储方法签名
            methodSignatures.put(methodSignature, currentClass + "." + methodName);

            // 添加到调用图
            callGraph.putIfAbsent(methodSignature, new HashSet<>());

            // 访问方法体中的方法调用
            n.accept(new MethodCallVisitor(), null);

            // This runs after the calls were gathered, so a method of an anonymous or local class
            // inside this one becomes its own caller; MethodCallVisitor has already counted that
            // method's calls under the enclosing method as well, since it descends into the whole
            // body.
            super.visit(n, arg);
        }

        private boolean isTestMethod(MethodDeclaration n, String methodName) {
            if (n.getAnnotations().stream().anyMatch(ann ->
                    ann.getNameAsString().equals("Test") ||
                            ann.getNameAsString().equals("org.junit.Test") ||
                            ann.getNameAsString().equals("org.junit.jupiter.api.Test"))) {
                return true;
            }
            // Matching is by name alone and case-sensitive: testX and FooTest are dropped, TestX
            // is kept.
            if (methodName.startsWith("test") || methodName.endsWith("Test")) {
                return true;
            }
            if (methodName.equals("setUp") || methodName.equals("tearDown") ||
                    methodName.equals("setup") || methodName.equals("teardown") ||
                    methodName.startsWith("before") || methodName.startsWith("after")) {
                return true;
            }
            return false;
        }
    }

    private class MethodCallVisitor extends VoidVisitorAdapter<Void> {
        @Override
        public void visit(MethodCallExpr n, Void arg) {
            // Only the name and scope text are kept; arguments are dropped, so every callee ends
            // in () and overloads of a callee merge into one string.
            String calledMethod = n.getNameAsString();
            String target = "";

            if (n.getScope().isPresent()) {
                // The scope is kept as source text: System.out.println(x) gives
                // System.out.println(), and list.stream().map(f) gives list.stream().map().
                target = n.getScope().get().toString() + ".";
            } else {
                // helper() inside Foo gives Foo.helper().
                target = currentClass + ".";
            }

            String calledMethodSignature = target + calledMethod + "()";

            if (currentMethod != null) {
                // The key exists because ClassVisitor added it with putIfAbsent before starting
                // this visitor.
                callGraph.get(currentMethod).add(calledMethodSignature);
            }

            // Descending into scope and arguments records nested calls too, such as the inner
            // list.stream().
            super.visit(n, arg);
        }
    }

    public void outputCallGraph(String outputPath) throws IOException {
        // 生成两个文件：节点文件和边文件
        String baseFileName = outputPath.replace(".txt", "").replace(".csv", "");
        String nodesFile = baseFileName + "_nodes.csv";
        String edgesFile = baseFileName + "_edges.csv";

        outputNodesCSV(nodesFile);
        outputEdgesCSV(edgesFile);

        System.out.println("Call graph written to:");
        System.out.println("  Nodes: " + nodesFile);
        System.out.println("  Edges: " + edgesFile);
    }

    private void outputNodesCSV(String nodesFile) throws IOException {
        // 收集所有唯一的方法
        Set<String> allMethods = new HashSet<>();
        // Callees are included so calls to methods never declared in the sources still get a node.
        for (Map.Entry<String, Set<String>> entry : callGraph.entrySet()) {
            String caller = entry.getKey();
            Set<String> callees = entry.getValue();

            allMethods.add(caller);
            allMethods.addAll(callees);
        }

        try (FileWriter writer = new FileWriter(nodesFile)) {
            writer.write("id,label,type,class_name,method_name,full_signature\n");

            // 为每个方法生成节点
            int nodeId = 0;
            for (String method : allMethods) {
                String className = extractClassName(method);
                String methodName = extractMethodName(method);
                String type = determineNodeType(method);

                // 构建完整的类路径和方法名
                String classMethodName = formatClassMethod(className, methodName);

                writer.write(String.format("%d,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                        nodeId, escapeCsv(classMethodName), type, escapeCsv(className), escapeCsv(methodName),
                        escapeCsv(method)));
                nodeId++;
            }
        }
    }

    private void outputEdgesCSV(String edgesFile) throws IOException {
        // 收集所有唯一的方法
        Set<String> allMethods = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : callGraph.entrySet()) {
            String caller = entry.getKey();
            Set<String> callees = entry.getValue();

            allMethods.add(caller);
            allMethods.addAll(callees);
        }

        // 创建方法到ID的映射
        Map<String, Integer> methodToId = new HashMap<>();
        int nodeId = 0;
        for (String method : allMethods) {
            // Keep this collection and numbering identical to outputNodesCSV; edge ids point at
            // node rows only through that match.
            methodToId.put(method, nodeId++);
        }

        // 生成边文件
        try (FileWriter writer = new FileWriter(edgesFile)) {
            writer.write("source_id,target_id,source_method,target_method,edge_type\n");

            for (Map.Entry<String, Set<String>> entry : callGraph.entrySet()) {
                String caller = entry.getKey();
                Set<String> callees = entry.getValue();

                for (String callee : callees) {
                    // Both lookups find an id because every caller and callee was added to
                    // allMethods above.
                    int sourceId = methodToId.get(caller);
                    int targetId = methodToId.get(callee);

                    // 构建完整的类路径和方法名
                    String callerClassName = extractClassName(caller);
                    String callerMethodName = extractMethodName(caller);
                    String calleeClassName = extractClassName(callee);
                    String calleeMethodName = extractMethodName(callee);

                    String sourceMethodLabel = formatClassMethod(callerClassName, callerMethodName);
                    String targetMethodLabel = formatClassMethod(calleeClassName, calleeMethodName);

                    writer.write(String.format("%d,%d,\"%s\",\"%s\",\"method_call\"\n",
                            sourceId, targetId, escapeCsv(sourceMethodLabel), escapeCsv(targetMethodLabel)));
                }
            }
        }
    }

    /**
     * Doubles quotes so that a value from source text, such as a string literal, stays one quoted
     * CSV field.
     */
    private String escapeCsv(String value) {
        // a"b becomes a""b.
        return value.replace("\"", "\"\"");
    }

    private String formatClassMethod(String className, String methodName) {
        // extractClassName returns Unknown when the string has no dot, and such a node is labelled
        // by its bare name.
        if ("Unknown".equals(className)) {
            return methodName;
        }

        // 若是嵌套类，加上外部类路径
        String fullClassName = getFullClassHierarchy(className);
        return fullClassName + "." + methodName;
    }

    /**
     * Follows outer links recursively: with Inner under Mid and Mid under Outer, Inner gives
     * Outer.Mid.Inner.
     */
    private String getFullClassHierarchy(String className) {
        if (nestedClassHierarchy.containsKey(className)) {
            String outerClass = nestedClassHierarchy.get(className);
            return getFullClassHierarchy(outerClass) + "." + className;
        }
        return className;
    }

    private String extractClassName(String methodSignature) {
        if (methodSignature.contains(".")) {
            // Everything before the first dot: System for System.out.println(), Foo for
            // Foo.run[int n].
            return methodSignature.substring(0, methodSignature.indexOf("."));
        }
        return "Unknown";
    }

    private String extractMethodName(String methodSignature) {
        if (methodSignature.contains(".")) {
            String remaining = methodSignature.substring(methodSignature.indexOf(".") + 1);
            // [ is checked before ( because a caller's parameter list can hold a ( of its own,
            // e.g. in an annotation argument. Foo.run[int n] gives run and System.out.println()
            // gives out.println.
            if (remaining.contains("[")) {
                return remaining.substring(0, remaining.indexOf("["));
            }
            if (remaining.contains("(")) {
                return remaining.substring(0, remaining.indexOf("("));
            }
            return remaining;
        }
        return methodSignature;
    }

    private String determineNodeType(String methodSignature) {
        // Checks run in order: System.out.println() is system, Math.max() is library, list.add()
        // is user_method.
        if (methodSignature.startsWith("System.")) {
            return "system";
        } else if (methodSignature.startsWith("Math.")) {
            return "library";
        } else if (methodSignature.contains("[") || methodSignature.contains("(")) {
            return "user_method";
        } else {
            return "external";
        }
    }

    public void printStatistics() {
        System.out.println("\nCall Graph Statistics:");
        // Counts caller keys only, i.e. declared non-test methods, not callees that were never
        // declared.
        System.out.println("Total methods: " + callGraph.size());
        int totalCalls = 0;
        for (Set<String> callees : callGraph.values()) {
            totalCalls += callees.size();
        }
        System.out.println("Total method calls: " + totalCalls);

        // Callers whose callee set is empty.
        long methodsWithoutCalls = callGraph.values().stream()
                .mapToLong(Set::size)
                .filter(size -> size == 0)
                .count();
        System.out.println("Methods without calls: " + methodsWithoutCalls);
    }
}
