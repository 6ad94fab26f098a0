/*
 * Tests 001's MilaTixCLI as it runs from the shell: each test starts it through CliRun in a child
 * JVM with only the given environment and working directory, then checks its combined output and
 * exit code. The analysis tests point the CLI at a StubServer that CliRun.startServer opens on a
 * free loopback port, and they analyse CliRun.sourceFolder.
 */
package com.milatix.openapi;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Map;

import static com.milatix.openapi.CliRun.SECRET_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MilaTixCLITest {

    private static final Path HERE = Path.of(".");

    @Test
    void helpListsTheOptionsWithNothingConfigured() throws Exception {
        // With an empty environment, -H still prints the help. 001's help has no --SERVICE_NAME
        // option, because 001 takes that value from the environment.
        CliRun run = CliRun.run(HERE, Map.of(), "-H");
        assertTrue(run.output.contains("-PC,--PC_CODE"), run.output);
        assertFalse(run.output.contains("--SERVICE_NAME"), run.output);
    }

    @Test
    void missingConfigurationIsReportedAndTheRunReturns() throws Exception {
        CliRun run = CliRun.run(HERE, Map.of(), "-SU", "http://localhost:1");
        // Every missing key is reported in one line, and the run still exits with 0. 002 exits
        // with 1 in the same case.
        assertTrue(run.output.contains("Missing configuration: SERVER_URL, ACCESS_KEY, SECRET_KEY, SERVICE_NAME"), run.output);
        assertEquals(0, run.exitCode);
    }

    @Test
    void environmentWinsOverOptionWhichWinsOverPropertiesFile() throws Exception {
        // The shared check needs the CLI to quote a non-numeric TIMEOUT_SECONDS in its logged
        // exception, which shows whether the properties file, the option or the environment won.
        CliRun.assertEnvironmentWinsOverOptionWhichWinsOverPropertiesFile();
    }

    @Test
    void analysisRunLogsTheDetectedCounts() throws Exception {
        // No flag is sent for HIGH, MIDDLE or LOW, so the report has none for them.
        CliRun run = CliRun.analyse(CliRun.startServer(0), SECRET_KEY, "-CALL", "Y", "-CCNT", "5");
        // State C is the one the server sets when its scan of the folder has finished.
        assertTrue(run.output.contains("Analysis finished with state: C"), run.output);
        assertTrue(run.output.contains("critical: 2 ( 5 allowed)"), run.output);
        assertTrue(run.output.contains("high: 1 (skip)"), run.output);
        assertTrue(run.output.contains("middle: 0 (skip)"), run.output);
        assertTrue(run.output.contains("low: 1 (skip)"), run.output);
    }

    @Test
    void wrongSecretKeyMakesSrcExecuteFailAndTheRunAbort() throws Exception {
        // The server rejects the JWT signed with the wrong secret, so srcExecute answers FAIL and
        // the CLI stops before it prints any counts.
        CliRun run = CliRun.analyse(CliRun.startServer(0), "not-the-secret");
        assertTrue(run.output.contains("srcExecute returned an error. Status = FAIL. Aborting."), run.output);
        assertFalse(run.output.contains("Detected Information"), run.output);
    }

    @Test
    void runOutlastingTimeoutEndsWithTheTimeoutLine() throws Exception {
        // The server sleeps 2000 ms before each of the folder's two files, so a TIMEOUT_SECONDS of
        // 1 runs out while the CLI is still polling getProjectStatus.
        CliRun run = CliRun.analyse(CliRun.startServer(2000), SECRET_KEY, "-TS", "1");
        assertTrue(run.output.contains("TIMEOUT: getProjectStatus took too long."), run.output);
        assertFalse(run.output.contains("Detected Information"), run.output);
    }
}
