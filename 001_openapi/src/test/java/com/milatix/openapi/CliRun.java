package com.milatix.openapi;

import com.milatix.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs this test classpath's MilaTixCLI in a child JVM, as from the shell, with only the given
 * environment and working directory; also starts the stand-in server the CLI runs against.
 */
public final class CliRun {

    public static final String ACCESS_KEY = "test-access";
    public static final String SECRET_KEY = "test-secret";
    public static final String PG_CODE = "PG-TEST";

    public final int exitCode;
    public final String output;

    private CliRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static CliRun run(Path workDir, Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                // Surefire's class path ends with an empty entry, which would put the working directory on it.
                "-cp", System.getProperty("java.class.path").replaceAll(File.pathSeparator + "+$", ""), MilaTixCLI.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().putAll(env);
        File log = Files.createTempFile("cli", ".log").toFile();
        Process process = builder.redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return new CliRun(process.waitFor(), Files.readString(log.toPath(), StandardCharsets.UTF_8));
    }

    /** Starts a stand-in server and returns its SERVER_URL. */
    public static String startServer(long delayMillisPerFile) throws IOException {
        return "http://localhost:" + new StubServer(ACCESS_KEY, SECRET_KEY, PG_CODE, delayMillisPerFile).start(0);
    }

    /** A folder to analyse: 2 CRITICAL, 1 HIGH, 0 MIDDLE and 1 LOW finding. */
    public static Path sourceFolder() throws IOException {
        Path folder = Files.createTempDirectory("src");
        Files.writeString(folder.resolve("Main.java"), "// CRITICAL: one\n// HIGH: two\nint LOWER = 0;\n");
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub/notes.txt"), "CRITICAL again\nLOW\n");
        return folder;
    }

    /** Runs one analysis of sourceFolder(); SERVICE_NAME comes from the environment, which 001 needs. */
    public static CliRun analyse(String serverUrl, String secretKey, String... more) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(List.of("-SU", serverUrl, "-AK", ACCESS_KEY, "-SK", secretKey,
                "-PC", "P-CLI", "-URL", sourceFolder().toString()));
        args.addAll(List.of(more));
        return run(Path.of("."), Map.of("SERVICE_NAME", "test-service"), args.toArray(new String[0]));
    }

    /** TIMEOUT_SECONDS is read first, and a non-numeric value names itself in the logged exception. */
    public static void assertEnvironmentWinsOverOptionWhichWinsOverPropertiesFile() throws IOException, InterruptedException {
        Path workDir = Files.createTempDirectory("cwd");
        Files.writeString(workDir.resolve("milatix.properties"), "TIMEOUT_SECONDS=fromProperties\n");
        assertTrue(run(workDir, Map.of()).output.contains("\"fromProperties\""));
        assertTrue(run(workDir, Map.of(), "-TS", "fromOption").output.contains("\"fromOption\""));
        assertTrue(run(workDir, Map.of("TIMEOUT_SECONDS", "fromEnv"), "-TS", "fromOption").output.contains("\"fromEnv\""));
    }
}
