/*
 * STAND-IN for the analysis server, which this project cannot have. It answers the JWT-signed
 * POSTs that MilaTixClient sends, keeps its projects in memory and, in place of the analysis
 * engine, counts the lines of a local folder's text files that hold the whole word CRITICAL,
 * HIGH, MIDDLE or LOW. Written from the project's callers alone.
 */
package com.milatix.stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    private static final String[] SEVERITIES = {"CRITICAL", "HIGH", "MIDDLE", "LOW"};
    private static final String[] PARAM_PREFIXES = {"critical", "high", "middle", "low"};
    private static final String[] REPORT_LETTERS = {"C", "H", "M", "L"};
    private static final Pattern[] WORDS = Stream.of(SEVERITIES).map(word -> Pattern.compile("\\b" + word + "\\b")).toArray(Pattern[]::new);

    private final ObjectMapper json = new ObjectMapper();
    private final String accessKey;
    private final String secretKey;
    private final String pgCode;
    private final long delayMillisPerFile;
    private final Path reportDir;
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Set<String> issuedReports = new HashSet<>();

    private static class Project {
        final String pcCode;
        final String pgCode;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<Analysis> analyses = new ArrayList<>();

        Project(String pcCode, String pgCode) {
            this.pcCode = pcCode;
            this.pgCode = pgCode;
        }
    }

    private static class Analysis {
        final int wdhNo;
        final String wdhCode = UUID.randomUUID().toString();
        final Map<String, Object> params;
        final int[] found = new int[SEVERITIES.length];
        String state = "R";
        int progress;
        String filePath;

        Analysis(int wdhNo, Map<String, Object> params) {
            this.wdhNo = wdhNo;
            this.params = params;
        }
    }

    public StubServer(String accessKey, String secretKey, String pgCode, long delayMillisPerFile) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.pgCode = pgCode;
        this.delayMillisPerFile = delayMillisPerFile;
        this.reportDir = Files.createTempDirectory("milatix-stub-reports");
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jwt/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java -jar milatix-stub.jar PORT ACCESS_KEY SECRET_KEY PG_CODE [DELAY_MS_PER_FILE]");
            System.exit(2);
        }
        StubServer stub = new StubServer(args[1], args[2], args[3], args.length > 4 ? Long.parseLong(args[4]) : 0);
        System.out.println("Stand-in analysis server at http://localhost:" + stub.start(Integer.parseInt(args[0])));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            Map<String, Object> query = JWT.require(Algorithm.HMAC256(secretKey)).withClaim("ACCESS_KEY", accessKey).build()
                    .verify(token).getClaim("QUERY_PARAM").asMap();
            String endpoint = exchange.getRequestURI().getPath().substring("/jwt/".length());
            synchronized (this) {
                answer = answer(endpoint, query == null ? Map.of() : query, exchange);
            }
        } catch (Exception e) {
            answer = Map.of("status", "FAIL", "message", String.valueOf(e.getMessage()));
        }
        byte[] body = answer instanceof Path ? Files.readAllBytes((Path) answer) : json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof Path ? "application/octet-stream" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String endpoint, Map<String, Object> query, HttpExchange exchange) throws Exception {
        switch (endpoint) {
            case "src_execute.do": {
                Path src = Path.of(required(query, "srcUrl"));
                if (!Files.isDirectory(src)) throw new IllegalArgumentException("srcUrl is not a folder: " + src);
                Project project = projects.computeIfAbsent(required(query, "pcCode"), pcCode -> new Project(pcCode, pgCode));
                Analysis analysis = new Analysis(project.analyses.size() + 1, query);
                project.analyses.add(analysis);
                new Thread(() -> scan(project, analysis, src)).start();
                return success("wdhCode", analysis.wdhCode, "wdhNo", analysis.wdhNo);
            }
            case "getProjectStatus.do": {
                Analysis analysis = analysis(query);
                return success("statusCode", analysis.state, "progress", analysis.progress);
            }
            case "getAnalysisReport.do":
                return describe(analysis(query), success());
            case "countHistory.do": {
                List<Object> history = new ArrayList<>();
                for (Analysis analysis : project(query).analyses) history.add(describe(analysis, new LinkedHashMap<>()));
                return success("list", history);
            }
            case "reportDownload.do": {
                String filePath = required(query, "FILE_PATH");
                if (!issuedReports.contains(filePath)) throw new IllegalArgumentException("no such report: " + filePath);
                return Path.of(filePath);
            }
            case "projectList.do": {
                List<Object> list = new ArrayList<>();
                for (Project project : projects.values()) list.add(Map.of("pcCode", project.pcCode, "pgCode", project.pgCode));
                return success("list", list);
            }
            case "projectSetting.do": {
                Project project = project(query);
                return success("pcCode", project.pcCode, "pgCode", project.pgCode, "settings", project.settings);
            }
            case "updateProjectSetting.do": {
                Project project = project(query);
                project.settings.putAll(query);
                for (FileItem item : multipartItems(exchange)) {
                    if (!item.isFormField()) project.settings.put(item.getFieldName(), Map.of("name", item.getName(), "size", item.getSize()));
                }
                return success();
            }
            case "projectDelete.do": {
                Project project = project(query);
                if (!project.pgCode.equals(query.get("PG_CODE"))) throw new IllegalArgumentException("project " + project.pcCode + " is not in group " + query.get("PG_CODE"));
                projects.remove(project.pcCode);
                return success();
            }
            default:
                throw new IllegalArgumentException("unknown endpoint: " + endpoint);
        }
    }

    /** The stand-in for the analysis engine; runs on its own thread. */
    private void scan(Project project, Analysis analysis, Path src) {
        try {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(src)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            int[] found = new int[SEVERITIES.length];
            StringBuilder report = new StringBuilder("# " + project.pcCode + " analysis " + analysis.wdhNo + ": severity, file, line\n");
            for (int i = 0; i < files.size(); i++) {
                Thread.sleep(delayMillisPerFile);
                byte[] bytes = Files.readAllBytes(files.get(i));
                // A file with a NUL byte is not text and is skipped.
                if (new String(bytes, StandardCharsets.ISO_8859_1).indexOf('\0') < 0) {
                    String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\\R");
                    for (int line = 0; line < lines.length; line++) {
                        for (int s = 0; s < SEVERITIES.length; s++) {
                            if (WORDS[s].matcher(lines[line]).find()) {
                                found[s]++;
                                report.append(SEVERITIES[s]).append('\t').append(src.relativize(files.get(i))).append('\t').append(line + 1).append('\n');
                            }
                        }
                    }
                }
                synchronized (this) {
                    analysis.progress = (i + 1) * 100 / files.size();
                }
            }
            String filePath = Files.writeString(reportDir.resolve(analysis.wdhCode + ".txt"), report).toString();
            synchronized (this) {
                System.arraycopy(found, 0, analysis.found, 0, found.length);
                analysis.filePath = filePath;
                issuedReports.add(filePath);
                analysis.state = "C";
            }
        } catch (Exception e) {
            synchronized (this) {
                analysis.state = "F";
            }
        }
    }

    /** The settings sent with the analysis, what it found, and whether it may be transferred. */
    private Map<String, Object> describe(Analysis analysis, Map<String, Object> into) {
        into.put("wdhNo", analysis.wdhNo);
        into.put("wdhCode", analysis.wdhCode);
        into.put("state", analysis.state);
        boolean transfer = true;
        for (int s = 0; s < SEVERITIES.length; s++) {
            // The settings are reported as sent, null where none was; the check reads a missing count as 0.
            Object allow = analysis.params.get(PARAM_PREFIXES[s] + "Allow");
            Object count = analysis.params.get(PARAM_PREFIXES[s] + "Cnt");
            into.put("configured" + REPORT_LETTERS[s] + "Allow", allow);
            into.put("configured" + REPORT_LETTERS[s] + "Cnt", count);
            into.put("analysis" + REPORT_LETTERS[s] + "Cnt", analysis.found[s]);
            if ("Y".equalsIgnoreCase(String.valueOf(allow)) && analysis.found[s] > Integer.parseInt(Objects.requireNonNullElse(count, "0").toString())) {
                transfer = false;
            }
        }
        into.put("transfer", transfer);
        into.put("FILE_PATH", analysis.filePath);
        return into;
    }

    private List<FileItem> multipartItems(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/")) return List.of();
        byte[] body = exchange.getRequestBody().readAllBytes();
        RequestContext request = new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return contentType; }
            public int getContentLength() { return body.length; }
            public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        };
        List<FileItem> items = new ArrayList<>();
        new FileUpload(new DiskFileItemFactory()).parseParameterMap(request).values().forEach(items::addAll);
        return items;
    }

    private Project project(Map<String, Object> query) {
        Project project = projects.get(required(query, "PC_CODE"));
        if (project == null) throw new IllegalArgumentException("no such project: " + query.get("PC_CODE"));
        return project;
    }

    private Analysis analysis(Map<String, Object> query) {
        Project project = projects.get(required(query, "pcCode"));
        for (Analysis analysis : project == null ? List.<Analysis>of() : project.analyses) {
            if (analysis.wdhCode.equals(query.get("wdhCode")) || String.valueOf(analysis.wdhNo).equals(query.get("wdhNo"))) return analysis;
        }
        throw new IllegalArgumentException("no such analysis of project " + query.get("pcCode"));
    }

    private static String required(Map<String, Object> query, String key) {
        Object value = query.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is required");
        return value.toString();
    }

    private static Map<String, Object> success(Object... keysAndValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "SUCCESS");
        for (int i = 0; i < keysAndValues.length; i += 2) answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return answer;
    }
}
