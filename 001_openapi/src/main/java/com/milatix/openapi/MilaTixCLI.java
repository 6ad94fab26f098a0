/*
 * Runs one analysis from the command line. It gathers settings, starts srcExecute on a worker
 * thread, polls getProjectStatus until the run leaves states P and R, then fetches the analysis
 * report and logs the detected counts per severity. Each setting is looked up through getParam, so
 * an environment variable beats a command-line option, which beats ConfigLoader. A single
 * deadline, started right after the timeout setting is read, covers both the wait for srcExecute
 * and the polling loop. Responses are JSON strings read with extractJsonValue, which yields null
 * for anything it cannot find or parse, and those nulls steer the abort paths.
 */
package com.milatix.openapi;

import com.milatix.openapi.util.ConfigLoader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MilaTixCLI {


    static final Logger logger = LoggerFactory.getLogger(MilaTixCLI.class.toString());



    /**
     * One mapper is reused by every extractJsonValue call instead of building one per lookup.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 우선순위: 환경변수 → CLI 옵션 → ConfigLoader 설정값
    private static String getParam(CommandLine cmd, String cliOpt, String env, String prop) {
        // An empty environment value counts as unset and falls through. A CLI option that is
        // present wins next, and ConfigLoader's answer, possibly null, is the last resort. Every
        // call site below passes the same name for all three lookups.
        String val = System.getenv(env);
        if (val != null && !val.isEmpty()) return val;
        if (cmd.hasOption(cliOpt)) {
            return cmd.getOptionValue(cliOpt);
        }
        return ConfigLoader.getProperty(prop);
    }

    /**
     * Returns early, with no exit status, on help, on missing connection settings or on any
     * timeout. Every exception, including a NumberFormatException from a bad TIMEOUT_SECONDS, ends
     * in the outer catch, where it is logged and followed by ERROR.
     */
    public static void main(String[] args) {

        // Commons CLI Option 등록
        Options options = new Options();
        // Every option takes a value except HELP. getParam looks options up by their long names,
        // so the short names matter only when typing the command line.
        options.addOption("H", "HELP", false, "Print help");
        options.addOption("C", "CMD", true, "Command Name");
        options.addOption("PC", "PC_CODE", true, "Project Code");
        options.addOption("PG", "PG_CODE", true, "Project Group Code");
        options.addOption("URL", "SRC_URL", true, "Source URL");
        options.addOption("ACC", "ACC_CODE", true, "Account Code");
        options.addOption("REV", "REV", true, "Revision");
        options.addOption("SU", "SERVER_URL", true, "Server URL");
        options.addOption("AK", "ACCESS_KEY", true, "Access Key");
        options.addOption("SK", "SECRET_KEY", true, "Secret Key");
        options.addOption("TS", "TIMEOUT_SECONDS", true, "Timeout Seconds");
        options.addOption("SM", "SUB_MODULE", true, "Sub Module");
        options.addOption("E", "EXCEPT", true, "EXCEPT");
        options.addOption("AS", "ALL_SAVE", true, "ALL_SAVE");
        options.addOption("INC", "INCREMENTAL", true, "INCREMENTAL");
        options.addOption("PA", "PRECISE_ANALYSIS", true, "PRECISE_ANALYSIS");
        options.addOption("CCNT", "CRITICAL_CNT", true, "CRITICAL_CNT");
        options.addOption("CALL", "CRITICAL_ALLOW", true, "CRITICAL_ALLOW");
        options.addOption("HCNT", "HIGH_CNT", true, "HIGH_CNT");
        options.addOption("HALL", "HIGH_ALLOW", true, "HIGH_ALLOW");
        options.addOption("MCNT", "MIDDLE_CNT", true, "MIDDLE_CNT");
        options.addOption("MALL", "MIDDLE_ALLOW", true, "MIDDLE_ALLOW");
        options.addOption("LCNT", "LOW_CNT", true, "LOW_CNT");
        options.addOption("LALL", "LOW_ALLOW", true, "LOW_ALLOW");

        CommandLineParser parser = new DefaultParser();
        try {
            // Parsing errors, for example an unrecognized option, throw ParseException and land in
            // the outer catch.
            CommandLine cmd = parser.parse(options, args);

            // 도움말(-H)
            if (cmd.hasOption("HELP")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("MilaTixCLI", options);
                return;
            }

            // 타임아웃 및 서버 접속 정보 설정
            String timeoutStr = getParam(cmd, "TIMEOUT_SECONDS", "TIMEOUT_SECONDS", "TIMEOUT_SECONDS");
            // The deadline clock starts here, so client setup and srcExecute count against the
            // same budget as the status polling below.
            long startTime = System.currentTimeMillis();
            // Without a setting the limit is 600 seconds, which becomes 600000 ms. Multiplying by
            // 1000L keeps the product in long arithmetic.
            int timeoutSeconds = (timeoutStr != null) ? Integer.parseInt(timeoutStr) : 600;
            long timeoutMillis = timeoutSeconds * 1000L;

            String serverUrl = getParam(cmd, "SERVER_URL", "SERVER_URL", "SERVER_URL");
            String accessKey = getParam(cmd, "ACCESS_KEY", "ACCESS_KEY", "ACCESS_KEY");
            String secretKey = getParam(cmd, "SECRET_KEY", "SECRET_KEY", "SECRET_KEY");
            String serviceName = getParam(cmd, "SERVICE_NAME", "SERVICE_NAME", "SERVICE_NAME");

            // Only null is rejected, and none of the four has a default; an empty CLI or config
            // value passes this check.
            if (serverUrl == null || accessKey == null || secretKey == null || serviceName == null) {
                System.out.println("Missing configuration: SERVER_URL, ACCESS_KEY, SECRET_KEY, SERVICE_NAME");
                return;
            }
            MilaTixClient client = new MilaTixClient(serverUrl, accessKey, secretKey, serviceName);

            // 파라미터 가져오기
            String pcCode   = getParam(cmd, "PC_CODE", "PC_CODE", "PC_CODE");
            String srcUrl   = getParam(cmd, "SRC_URL", "SRC_URL", "SRC_URL");
            String accCode  = getParam(cmd, "ACC_CODE", "ACC_CODE", "ACC_CODE");
            String revision = getParam(cmd, "REV", "REV", "REV");
            String CRITICAL_CNT = getParam(cmd, "CRITICAL_CNT", "CRITICAL_CNT", "CRITICAL_CNT");
            String CRITICAL_ALLOW = getParam(cmd, "CRITICAL_ALLOW", "CRITICAL_ALLOW", "CRITICAL_ALLOW");
            String HIGH_CNT = getParam(cmd, "HIGH_CNT", "HIGH_CNT", "HIGH_CNT");
            String HIGH_ALLOW = getParam(cmd, "HIGH_ALLOW", "HIGH_ALLOW", "HIGH_ALLOW");
            String MIDDLE_CNT = getParam(cmd, "MIDDLE_CNT", "MIDDLE_CNT", "MIDDLE_CNT");
            String MIDDLE_ALLOW = getParam(cmd, "MIDDLE_ALLOW", "MIDDLE_ALLOW", "MIDDLE_ALLOW");
            String LOW_CNT = getParam(cmd, "LOW_CNT", "LOW_CNT", "LOW_CNT");
            String LOW_ALLOW = getParam(cmd, "LOW_ALLOW", "LOW_ALLOW", "LOW_ALLOW");
            String SUB_MODULE = getParam(cmd, "SUB_MODULE", "SUB_MODULE", "SUB_MODULE");
            String EXCEPT = getParam(cmd, "EXCEPT", "EXCEPT", "EXCEPT");
            String ALL_SAVE = getParam(cmd, "ALL_SAVE", "ALL_SAVE", "ALL_SAVE");
            String INCREMENTAL = getParam(cmd, "INCREMENTAL", "INCREMENTAL", "INCREMENTAL");
            String PRECISE_ANALYSIS = getParam(cmd, "PRECISE_ANALYSIS", "PRECISE_ANALYSIS", "PRECISE_ANALYSIS");





            // Analysis runs only when both the project code and the source URL were found. The
            // account code and revision become empty strings when absent, while the remaining
            // options are passed on as they are, possibly null.
            if (pcCode != null && srcUrl != null) {

                // client.srcExecute() 비동기 실행을 위해 별도 스레드로 호출
                final String[] resultHolder = new String[1];
                logger.info("Executing analysis...");
                // The lambda cannot assign a local, so the worker stores its response in the
                // one-slot array. On IOException the slot stays null, which the status check below
                // turns into an abort.
                Thread execThread = new Thread(() -> {
                    try {
                        resultHolder[0] = client.srcExecute(
                                pcCode,
                                srcUrl,
                                (accCode != null) ? accCode : "",
                                (revision != null) ? revision : "",

                                SUB_MODULE,
                                EXCEPT,
                                ALL_SAVE,
                                INCREMENTAL,
                                PRECISE_ANALYSIS,
                                CRITICAL_CNT,
                                HIGH_CNT,
                                MIDDLE_CNT,
                                LOW_CNT,
                                CRITICAL_ALLOW,
                                HIGH_ALLOW,
                                MIDDLE_ALLOW,
                                LOW_ALLOW

                        );
                    } catch (IOException e) {
                        logger.info("EXCEPTION",e);
                    }
                });
                // As a daemon, the worker cannot keep the JVM running once main gives up on it.
                execThread.setDaemon(true);
                execThread.start();

                // srcExecute가 끝나거나 타임아웃 발생 시점까지 대기
                while (execThread.isAlive()) {
                    // This is checked every 200 ms. The worker is a daemon thread, so after main
                    // returns the JVM ends whether or not it stopped on the interrupt.
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        logger.info("TIMEOUT: srcExecute took too long.");
                        logger.info("ERROR");
                        execThread.interrupt();
                        return;
                    }
                    Thread.sleep(200);
                }

                // srcExecute 결과
                String result = resultHolder[0];
                // The worker's write is visible here because a thread's end happens-before
                // isAlive() returning false.
                logger.info("src_execute response: " + result);
                String firstStatus = extractJsonValue(result, "status");
                // A null response, a body that is not JSON or a missing status all make
                // firstStatus null, which fails this case-insensitive SUCCESS test.
                if (!"SUCCESS".equalsIgnoreCase(firstStatus)) {
                    logger.info("srcExecute returned an error. Status = " + firstStatus + ". Aborting.");
                    logger.info("ERROR");
                    return;
                }
                // wdhCode may be null here. getProjectStatus and getAnalysisReport then leave it
                // out of their parameters.
                String wdhCode = extractJsonValue(result, "wdhCode");

                // 진행 상태를 3초에 한 번씩 최대 타임아웃 내에서 체크
                while (true) {
                    // The deadline is checked before every request, so a timeout ends the loop
                    // without fetching any report.
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        logger.info("TIMEOUT: getProjectStatus took too long.");
                        return;
                    }

                    // An IOException from this request leaves main through the outer catch.
                    String statusResp = client.getProjectStatus(pcCode, wdhCode, null);
                    String status = extractJsonValue(statusResp, "statusCode");
                    String progress = extractJsonValue(statusResp, "progress");

                    // Only statuses P and R keep polling, and any other value, null included,
                    // counts as finished. For example, statusCode R with progress 40 logs "40%"
                    // and waits three seconds.
                    if (!"P".equalsIgnoreCase(status) && !"R".equalsIgnoreCase(status)) {
                        logger.info("Analysis finished with state: " + status);
                        break;
                    }

                    logger.info("Analysis Progress: " + progress + "%");
                    Thread.sleep(3000);
                }


                // 분석 보고서 가져오기
                result = client.getAnalysisReport(pcCode, wdhCode, null);
                // Processing continues after this message. Every value extracted below is then
                // null and prints as "null".
                if (result == null) {
                    logger.info("An error occurred during analysis. Please contact your administrator.");
                }



                String configuredCAllow = extractJsonValue(result, "configuredCAllow");
                String configuredHAllow = extractJsonValue(result, "configuredHAllow");
                String configuredMAllow = extractJsonValue(result, "configuredMAllow");
                String configuredLAllow = extractJsonValue(result, "configuredLAllow");

                String configuredCCnt = extractJsonValue(result, "configuredCCnt");
                String configuredHCnt = extractJsonValue(result, "configuredHCnt");
                String configuredMCnt = extractJsonValue(result, "configuredMCnt");
                String configuredLCnt = extractJsonValue(result, "configuredLCnt");

                String analysisCCnt = extractJsonValue(result, "analysisCCnt");
                String analysisHCnt = extractJsonValue(result, "analysisHCnt");
                String analysisMCnt = extractJsonValue(result, "analysisMCnt");
                String analysisLCnt = extractJsonValue(result, "analysisLCnt");


                // A flag of "Y" in any case shows the allowed count, so configuredCAllow "Y" with
                // configuredCCnt 3 gives " ( 3 allowed)". Any other flag, or none, shows " (skip)".
                String criticalAllowed ="Y".equalsIgnoreCase(configuredCAllow)	? " ( "+configuredCCnt+" allowed)" : " (skip)";
                String highAllowed ="Y".equalsIgnoreCase(configuredHAllow)	? " ( "+configuredHCnt+" allowed)" : " (skip)";
                String middleAllowed ="Y".equalsIgnoreCase(configuredMAllow)	? " ( "+configuredMCnt+" allowed)" : " (skip)";
                String lowAllowed ="Y".equalsIgnoreCase(configuredLAllow)	? " ( "+configuredLCnt+" allowed)" : " (skip)";



                // The transfer field is logged as is; a non-text node comes back as its JSON text.
                String analysisResult = extractJsonValue(result, "transfer");


                logger.info("Fetching report...");

                // Each line pairs the server's detected count with the allowance text built above.
                // For example, 2 critical against an allowed 3 prints "critical: 2 ( 3 allowed)".
                logger.info("=========================================");
                logger.info("          Detected Information");
                logger.info("=========================================");
                logger.info("       critical: "+analysisCCnt+criticalAllowed);
                logger.info("           high: "+analysisHCnt+highAllowed);
                logger.info("         middle: "+analysisMCnt+middleAllowed);
                logger.info("            low: "+analysisLCnt+lowAllowed);
                logger.info("=========================================");
                logger.info("");
                logger.info("End analysis");
                logger.info("");
                logger.info(analysisResult);





            } else {
                // Reached when either code is missing; no request is sent.
                logger.info("Missing required: PC_CODE and SRC_URL");
            }


        } catch (Exception e) {
            // Catches everything from option parsing, number conversion, the status and report
            // requests and the interrupted sleeps.
            logger.info("EXCEPTION",e);
            logger.info("ERROR");
        }
    }



    /**
     * Finds the first "status" key and returns the text between the next two double quotes after
     * the following colon. For example, {"status":"OK"} gives OK, while a null input or an absent
     * key gives an empty string.
     */
    private static String extractStatus(String json) {
        // 아주 단순 파싱(정식으론 Jackson 사용 권장)
        if (json == null) return "";
        if (json.contains("\"status\"")) {
            int idx = json.indexOf("\"status\"");
            int colon = json.indexOf(":", idx);
            int quote1 = json.indexOf("\"", colon);
            int quote2 = json.indexOf("\"", quote1 + 1);
            return json.substring(quote1 + 1, quote2);
        }
        return "";
    }

    private static String extractJsonValue(String json, String key) {
        // Only top-level keys are looked up; nested objects are not searched.
        if (json == null || key == null) return null;
        try {
            // The whole string is parsed again on each call, so the report is parsed once per
            // extracted field.
            JsonNode root = objectMapper.readTree(json);
            JsonNode valueNode = root.get(key);

            if (valueNode == null || valueNode.isNull()) return null;
            // Text nodes give their raw text, while numbers, booleans, arrays and objects give
            // their JSON form. For example, 42 becomes "42" and {"a":1} stays {"a":1}.
            return valueNode.isTextual() ? valueNode.asText() : valueNode.toString();
        } catch (Exception e) {
            // Malformed JSON gives null, the same as a missing key, so callers cannot tell the two
            // apart.
            return null;
        }
    }
}
