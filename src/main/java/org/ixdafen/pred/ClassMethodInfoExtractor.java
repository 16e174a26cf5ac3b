/*
 * Collects, for each non-test Java file under a directory, its named types and the methods and
 * constructors it declares with their begin and end lines, and saves them as one JSON document.
 * extractInfo walks the tree with test-folder rules matching CallGraphBuilder's, and
 * extractJavaFileInfo parses each file and lets InfoVisitor fill that file's classes and methods
 * arrays. The outer classStack field is shared with the visitor: each type pushes its simple name
 * before its body is visited and pops it after, so names carry their enclosing types. saveToJson
 * and printStatistics read rootNode, so they belong after extraction.
 */
package org.ixdafen.pred;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

public class ClassMethodInfoExtractor {
    private ObjectMapper objectMapper;
    /**
     * Keyed by relative file path; each value has classes and methods arrays. A second file with
     * the same relative path replaces the first entry.
     */
    private ObjectNode rootNode;
    private String currentFilePath;
    /**
     * Outermost type at index 0, since Stack keeps push order.
     */
    private Stack<String> classStack = new Stack<>();
    private String baseDirectoryPath;  // 保存基础目录路径

    public ClassMethodInfoExtractor() {
        this.objectMapper = new ObjectMapper();
        this.rootNode = objectMapper.createObjectNode();
    }

    public void extractInfo(String directoryPath) throws IOException {
        File directory = new File(directoryPath);
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory path: " + directoryPath);
        }

        // 保存基础目录路径用于计算相对路径
        this.baseDirectoryPath = directory.getAbsolutePath();
        // Calling extractInfo again adds to the same rootNode, with paths relative to the new
        // root.
        extractInfoRecursive(directory);
    }

    private void extractInfoRecursive(File directory) throws IOException {
        File[] files = directory.listFiles();
        // An unreadable directory gives null and is skipped.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                // 跳过测试目录
                if (isTestDirectory(file)) {
                    System.out.println("Skipping test directory: " + file.getPath());
                    continue;
                }
                extractInfoRecursive(file);
            } else if (file.getName().endsWith(".java")) {
                // 跳过测试文件
                if (isFileInTestDirectory(file)) {
                    System.out.println("Skipping test file: " + file.getPath());
                    continue;
                }
                extractJavaFileInfo(file);
            }
        }
    }

    private boolean isTestDirectory(File directory) {
        String dirName = directory.getName().toLowerCase();
        // Only the path below the analyzed directory counts, not the folders above it.
        String path = directory.getAbsolutePath().substring(baseDirectoryPath.length()).toLowerCase();

        // A folder named test or tests at any depth is skipped, case-insensitively.
        if (dirName.equals("test") || dirName.equals("tests")) {
            return true;
        }

        return path.contains("/test/") || path.contains("\\test\\") ||
                path.contains("/tests/") || path.contains("\\tests\\");
    }

    private boolean isFileInTestDirectory(File file) {
        String path = file.getAbsolutePath().substring(baseDirectoryPath.length()).toLowerCase();

        // Root /p and file /p/src/tests/A.java give /src/tests/a.java, which matches.
        return path.contains("/test/") || path.contains("\\test\\") ||
                path.contains("/tests/") || path.contains("\\tests\\");
    }

    private void extractJavaFileInfo(File javaFile) throws IOException {
        JavaParser parser = new JavaParser();
        CompilationUnit cu = parser.parse(javaFile).getResult().orElse(null);
        // A file that fails to parse is reported and skipped, leaving no entry.
        if (cu == null) {
            System.err.println("Failed to parse: " + javaFile.getPath());
            return;
        }

        currentFilePath = javaFile.getAbsolutePath();

        // 使用 getRelativePath 方法获取相对于基础目录的路径
        String relativePath = getRelativePath(currentFilePath);

        // 为当前文件创建对象节点
        ObjectNode fileNode = objectMapper.createObjectNode();
        ArrayNode classesArray = objectMapper.createArrayNode();
        ArrayNode methodsArray = objectMapper.createArrayNode();

        // 分别添加到文件对象中
        fileNode.set("classes", classesArray);
        // The arrays are attached before the visit, so entries the visitor adds show up in
        // fileNode.
        fileNode.set("methods", methodsArray);

        // Each file gets its own arrays while classStack is shared across files.
        InfoVisitor infoVisitor = new InfoVisitor(classesArray, methodsArray);
        cu.accept(infoVisitor, null);

        // 将文件节点添加到根节点，使用相对路径
        rootNode.set(relativePath, fileNode);
    }

    private class InfoVisitor extends VoidVisitorAdapter<Void> {
        private ArrayNode classesArray;
        private ArrayNode methodsArray;

        public InfoVisitor(ArrayNode classesArray, ArrayNode methodsArray) {
            this.classesArray = classesArray;
            this.methodsArray = methodsArray;
        }

        @Override
        public void visit(ClassOrInterfaceDeclaration n, Void arg) {
            String className = n.getNameAsString();
            // -1 marks a declaration without position data.
            int startLine = n.getBegin().map(pos -> pos.line).orElse(-1);
            int endLine = n.getEnd().map(pos -> pos.line).orElse(-1);

            ObjectNode classInfo = objectMapper.createObjectNode();
            // Named with its enclosing types, since this runs before the push below.
            classInfo.put("name", getFullClassNameForClass(className));
            classInfo.put("start_line", startLine);
            classInfo.put("end_line", endLine);
            classesArray.add(classInfo);

            // Pushed after recording, so the body's methods and nested types see this class as
            // enclosing.
            classStack.push(className);
            super.visit(n, arg);
            classStack.pop();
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
         * Enums and records are listed and enclose their methods the way a class does.
         */
        private void visitType(TypeDeclaration<?> n, Runnable visitBody) {
            ObjectNode classInfo = objectMapper.createObjectNode();
            classInfo.put("name", getFullClassNameForClass(n.getNameAsString()));
            classInfo.put("start_line", n.getBegin().map(pos -> pos.line).orElse(-1));
            classInfo.put("end_line", n.getEnd().map(pos -> pos.line).orElse(-1));
            classesArray.add(classInfo);

            classStack.push(n.getNameAsString());
            visitBody.run();
            classStack.pop();
        }

        @Override
        public void visit(MethodDeclaration n, Void arg) {
            String methodName = n.getNameAsString();

            // 检查是否是测试方法
            if (isTestMethod(n, methodName)) {
                // Returning here also leaves out anything declared in the method body, such as an
                // anonymous class's methods.
                return;
            }

            int startLine = n.getBegin().map(pos -> pos.line).orElse(-1);
            int endLine = n.getEnd().map(pos -> pos.line).orElse(-1);

            // "Unknown" covers methods with no enclosing type on the stack. Methods of an anonymous
            // class go to the named class around it.
            String currentClass = classStack.isEmpty() ? "Unknown" : getFullClassNameForCurrentClass();

            ObjectNode methodInfo = objectMapper.createObjectNode();
            methodInfo.put("class_name", currentClass);
            methodInfo.put("method_name", methodName);
            methodInfo.put("start_line", startLine);
            methodInfo.put("end_line", endLine);
            methodsArray.add(methodInfo);

            super.visit(n, arg);
        }

        @Override
        public void visit(ConstructorDeclaration n, Void arg) {
            // Constructors skip isTestMethod and are stored under the name <init>.
            int startLine = n.getBegin().map(pos -> pos.line).orElse(-1);
            int endLine = n.getEnd().map(pos -> pos.line).orElse(-1);

            String currentClass = classStack.isEmpty() ? "Unknown" : getFullClassNameForCurrentClass();

            ObjectNode methodInfo = objectMapper.createObjectNode();
            methodInfo.put("class_name", currentClass);
            methodInfo.put("method_name", "<init>");
            methodInfo.put("start_line", startLine);
            methodInfo.put("end_line", endLine);
            methodsArray.add(methodInfo);

            super.visit(n, arg);
        }

        private String getFullClassNameForClass(String className) {
            // Stack [Outer, Mid] with className Inner gives Outer.Mid.Inner; an empty stack gives
            // the bare name.
            if (classStack.isEmpty()) {
                return className;
            }

            StringBuilder fullName = new StringBuilder();
            for (int i = 0; i < classStack.size(); i++) {
                if (i > 0) fullName.append(".");
                fullName.append(classStack.get(i));
            }
            fullName.append(".").append(className);
            return fullName.toString();
        }

        private String getFullClassNameForCurrentClass() {
            if (classStack.isEmpty()) {
                return "Unknown";
            }

            // Stack [Outer, Inner] gives Outer.Inner.
            StringBuilder fullName = new StringBuilder();
            for (int i = 0; i < classStack.size(); i++) {
                if (i > 0) fullName.append(".");
                fullName.append(classStack.get(i));
            }
            return fullName.toString();
        }

        private boolean isTestMethod(MethodDeclaration n, String methodName) {
            if (n.getAnnotations().stream().anyMatch(ann ->
                    ann.getNameAsString().equals("Test") ||
                            ann.getNameAsString().equals("org.junit.Test") ||
                            ann.getNameAsString().equals("org.junit.jupiter.api.Test"))) {
                return true;
            }
            // Case-sensitive, like the before and after prefixes below.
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

    public void saveToJson(String outputPath) throws IOException {
        try (FileWriter writer = new FileWriter(outputPath)) {
            // Writes whatever has been collected so far; with no files processed this is an empty
            // object.
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(writer, rootNode);
        }
        System.out.println("Class and method info written to: " + outputPath);
    }

    private String getRelativePath(String absolutePath) {
        if (baseDirectoryPath == null) {
            return absolutePath;
        }

        // Root C:\proj and file C:\proj\src\A.java become C:/proj/ and C:/proj/src/A.java, giving
        // src/A.java.
        String normalizedBase = baseDirectoryPath.replace('\\', '/');
        String normalizedAbsolute = absolutePath.replace('\\', '/');

        if (!normalizedBase.endsWith("/")) {
            normalizedBase += "/";
        }

        if (normalizedAbsolute.startsWith(normalizedBase)) {
            return normalizedAbsolute.substring(normalizedBase.length());
        }

        // A path outside the root is returned as given, with its separators unchanged.
        return absolutePath;
    }

    public void printStatistics() {
        int totalFiles = rootNode.size();
        int totalClasses = 0;
        int totalMethods = 0;

        Iterator<String> fieldNames = rootNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fileName = fieldNames.next();
            // The casts hold because every value in rootNode is an object built by
            // extractJavaFileInfo with both arrays.
            ObjectNode fileNode = (ObjectNode) rootNode.get(fileName);
            // 每个文件节点包含classes和methods数组
            ArrayNode classes = (ArrayNode) fileNode.get("classes");
            ArrayNode methods = (ArrayNode) fileNode.get("methods");
            totalClasses += classes.size();
            totalMethods += methods.size();
        }

        System.out.println("\nExtraction Statistics:");
        System.out.println("Total files processed: " + totalFiles);
        System.out.println("Total classes found: " + totalClasses);
        System.out.println("Total methods found: " + totalMethods);
    }
}
