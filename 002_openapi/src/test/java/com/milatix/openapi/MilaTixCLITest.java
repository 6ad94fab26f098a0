/*
 * Runs 002's MilaTixCLI through 001's CliRun helper. Unlike 001, this CLI offers a SERVICE_NAME
 * option and ends with exit code 1 on each failure shown here: missing configuration, a missing
 * project code or source, a transfer refused by the allowed counts, a failed srcExecute and a
 * timeout.
 */
package com.milatix.openapi;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Map;

import static com.milatix.openapi.CliRun.SECRET_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 002's own MilaTixCLI: its test classes come first on the classpath, before 001's. */
class MilaTixCLITest {

    private static final Path HERE = Path.of(".");


    @Test
    void helpListsTheServiceNameOption() throws Exception {
        // -H exits with 0 even when nothing is configured.
        CliRun run = CliRun.run(HERE, Map.of(), "-H");
        assertTrue(run.output.contains("-SN,--SERVICE_NAME"), run.output);
        assertEquals(0, run.exitCode);
    }

    @Test
    void missingConfigurationExitsWithOne() throws Exception {
        // With no arguments and an empty environment, the configuration check fails first and the
        // process exits with 1.
        CliRun run = CliRun.run(HERE, Map.of());
        assertTrue(run.output.contains("Missing configuration"), run.output);
        assertEquals(1, run.exitCode);
    }

    @Test
    void missingProjectCodeOrSourceExitsWithOne() throws Exception {
        // All four configuration values are given, so the run gets past that check. It then fails
        // because neither PC_CODE nor SRC_URL was given.
        CliRun run = CliRun.run(HERE, Map.of(), "-SU", "http://localhost:1", "-AK", "a", "-SK", "s", "-SN", "n");
        assertTrue(run.output.contains("Missing required: PC_CODE and SRC_URL"), run.output);
        assertEquals(1, run.exitCode);
    }

    @Test
    void environmentWinsOverOptionWhichWinsOverPropertiesFile() throws Exception {
        CliRun.assertEnvironmentWinsOverOptionWhichWinsOverPropertiesFile();
    }

    @Test
    void exitCodeFollowsTransfer() throws Exception {
        String serverUrl = CliRun.startServer(0);
        // Both runs use one server. The scan finds 2 critical lines: with -CCNT 2 the check 2 > 2
        // is false, so the transfer goes ahead and the exit code is 0. With -CCNT 1, 2 > 1 refuses
        // the transfer and the exit code is 1.
        CliRun allowed = CliRun.analyse(serverUrl, SECRET_KEY, "-CALL", "Y", "-CCNT", "2");
        assertTrue(allowed.output.contains("critical: 2 ( 2 allowed)"), allowed.output);
        assertEquals(0, allowed.exitCode, allowed.output);

        CliRun over = CliRun.analyse(serverUrl, SECRET_KEY, "-CALL", "Y", "-CCNT", "1");
        assertTrue(over.output.contains("Analysis transfer failed. Exiting with code 1."), over.output);
        assertEquals(1, over.exitCode);
    }

    @Test
    void wrongSecretKeyAbortsWithOne() throws Exception {
        // The JWT check rejects the wrong secret as it does in 001, but here the process ends with
        // 1.
        CliRun run = CliRun.analyse(CliRun.startServer(0), "not-the-secret");
        assertTrue(run.output.contains("srcExecute returned an error. Status = FAIL. Aborting."), run.output);
        assertEquals(1, run.exitCode);
    }

    @Test
    void runOutlastingTimeoutExitsWithOne() throws Exception {
        // Two files at 2000 ms each outlast the 1-second timeout, and in 002 the timeout ends the
        // process with 1.
        CliRun run = CliRun.analyse(CliRun.startServer(2000), SECRET_KEY, "-TS", "1");
        assertTrue(run.output.contains("TIMEOUT: getProjectStatus took too long."), run.output);
        assertEquals(1, run.exitCode);
    }
}
