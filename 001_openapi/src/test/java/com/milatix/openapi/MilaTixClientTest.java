/*
 * Calls MilaTixClient's methods directly against one StubServer, which startServer opens once for
 * the whole class. Each test first runs an analysis through analyse under its own project code, so
 * tests don't depend on each other's projects. It then parses the client's JSON answers with
 * Jackson and checks single fields.
 */
package com.milatix.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MilaTixClientTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static MilaTixClient client;

    @BeforeAll
    static void startServer() throws Exception {
        client = new MilaTixClient(CliRun.startServer(0), CliRun.ACCESS_KEY, CliRun.SECRET_KEY, "test-service");
    }

    /** Runs one analysis of pcCode through the client and waits for it to finish. */
    private static void analyse(String pcCode) throws Exception {
        JsonNode started = JSON.readTree(client.srcExecute(pcCode, CliRun.sourceFolder().toString(), "", "", null, null, null, null, null,
                null, null, null, null, null, null, null, null));
        // Any status other than SUCCESS fails the test at once, with the server's whole answer as
        // the message.
        assertEquals("SUCCESS", started.get("status").asText(), started.toString());
        String wdhCode = started.get("wdhCode").asText();
        // Polls at most 50 times, 100 ms apart (about 5 seconds), until statusCode is C. If that
        // time runs out the loop ends without an error, and the assertions that follow are left to
        // fail.
        for (int i = 0; i < 50 && !"C".equals(JSON.readTree(client.getProjectStatus(pcCode, wdhCode, null)).get("statusCode").asText()); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void settingsUpdateWithLogoShowsInProjectSettingAndTheProjectIsListed() throws Exception {
        analyse("P-SETTINGS");
        // The project is listed only after srcExecute created it under this code.
        assertTrue(client.projectList().contains("\"pcCode\":\"P-SETTINGS\""));
        // A three-byte file is enough, because the test checks only the name and size the server
        // records for the logo.
        File logo = Files.write(Files.createTempFile("logo", ".png"), new byte[]{1, 2, 3}).toFile();

        JsonNode updated = JSON.readTree(client.updateProjectSetting(Map.of("PC_CODE", "P-SETTINGS", "title", "Nightly"), null, logo));

        assertEquals("SUCCESS", updated.get("status").asText(), updated.toString());
        JsonNode settings = JSON.readTree(client.projectSetting("P-SETTINGS")).get("settings");
        assertEquals("Nightly", settings.get("title").asText());
        assertEquals(logo.getName(), settings.get("logoImageFile").get("name").asText());
        assertEquals(3, settings.get("logoImageFile").get("size").asInt());
    }

    @Test
    void countHistoryGivesTheReportThatDownloads() throws Exception {
        analyse("P-HISTORY");
        // Entry 0 is this project's only analysis. The folder's two CRITICAL lines give
        // analysisCCnt 2.
        JsonNode analysis = JSON.readTree(client.countHistory("P-HISTORY")).get("list").get(0);
        assertEquals(2, analysis.get("analysisCCnt").asInt());
        Path download = Files.createTempFile("report", ".txt");

        // FILE_PATH from the history names the report the server wrote. The test then reads that
        // report from the download file.
        client.reportDownload(analysis.get("FILE_PATH").asText(), download.toString());

        String report = Files.readString(download);
        assertTrue(report.contains("CRITICAL\tsub/notes.txt\t1"), report);
        assertTrue(report.contains("HIGH\tMain.java\t2"), report);
    }

    @Test
    void deleteRemovesTheProject() throws Exception {
        analyse("P-DELETE");
        // The code is matched with its quotes, so only the whole JSON string counts.
        assertTrue(client.projectList().contains("\"P-DELETE\""));

        // The delete also names the group. The server refuses a PG_CODE that differs from the
        // project's group, and CliRun.PG_CODE is the group the server was started with.
        assertEquals("SUCCESS", JSON.readTree(client.projectDelete(CliRun.PG_CODE, "P-DELETE")).get("status").asText());
        assertFalse(client.projectList().contains("\"P-DELETE\""));
    }
}
