/*
 * Runs one remote source-analysis job from the command line and turns its outcome into the process
 * exit code. Each setting comes from an environment variable, then a command-line option, then
 * ConfigLoader, in that order of precedence. main starts the job on a worker thread and polls it
 * against a deadline. It then polls project status every three seconds until the status leaves P
 * or R, fetches the report and logs the per-severity counts. A shared Jackson mapper reads the
 * top-level fields of each JSON response.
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
	/**
	 * Calling toString on a Class gives "class " followed by the full name, so the logger name
	 * carries that prefix.
	 */
	static final Logger logger = LoggerFactory.getLogger(MilaTixCLI.class.toString()); 
	/**
	 * Shared by every extractJsonValue call; main uses it only from its own thread.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * A non-empty environment variable wins over the command line, and the command line wins over
	 * the property file. An empty variable falls through, so ACCESS_KEY="" with --ACCESS_KEY=x
	 * returns "x". The result is null when no source supplies a value.
	 */
	private static String getParam(CommandLine cmd, String cliOpt, String env, String prop) {
        String val = System.getenv(env);
        if (val != null && !val.isEmpty()) return  val;
        if (cmd.hasOption(cliOpt)) return cmd.getOptionValue(cliOpt);
        return ConfigLoader.getProperty(prop);
    }
	
    /**
     * Every error path and every final transfer value ends in System.exit. Only the help path
     * returns normally.
     */
    public static void main(String[] args) {
        // Each option has a short and a long name. Every one except HELP takes a value.
        Options options = new Options();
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
        options.addOption("SN", "SERVICE_NAME", true, "Service Name");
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
            CommandLine cmd = parser.parse(options, args);
            // Commons CLI matches either the short or the long name, so both -H and --HELP print
            // usage and stop.
            if (cmd.hasOption("HELP")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("MilaTixCLI", options);
                return;
            }

	        // The deadline is measured from this startTime, so one budget covers the worker thread
	        // and the status polling together.
	        String timeoutStr = getParam(cmd, "TIMEOUT_SECONDS", "TIMEOUT_SECONDS", "TIMEOUT_SECONDS");
	        final long startTime = System.currentTimeMillis();
	        // Defaults to 600 seconds, which is 600000 ms. A non-numeric value throws
	        // NumberFormatException, which the outer catch turns into exit code 1.
	        final int timeoutSeconds = timeoutStr != null ? Integer.parseInt(timeoutStr) : 600;
	        // The 1000L literal makes the multiplication run in long arithmetic rather than int.
	        final long timeoutMillis = timeoutSeconds * 1000L;
	        
            String serverUrl = getParam(cmd, "SERVER_URL", "SERVER_URL", "SERVER_URL");
            String accessKey = getParam(cmd, "ACCESS_KEY", "ACCESS_KEY", "ACCESS_KEY");
            String secretKey = getParam(cmd, "SECRET_KEY", "SECRET_KEY", "SECRET_KEY");
            String serviceName = getParam(cmd, "SERVICE_NAME", "SERVICE_NAME", "SERVICE_NAME");
            // All four connection settings must be non-null before the client is built. Otherwise
            // the tool prints a message and exits with code 1.
            if (!(serverUrl != null && accessKey != null && secretKey != null && serviceName != null)) {
                System.out.println("Missing configuration: SERVER_URL, ACCESS_KEY, SECRET_KEY, SERVICE_NAME");
                System.exit(1);
                return;
            }
            MilaTixClient client = new MilaTixClient(serverUrl, accessKey, secretKey, serviceName);

	        String pcCode = getParam(cmd, "PC_CODE", "PC_CODE", "PC_CODE");
	        String srcUrl = getParam(cmd, "SRC_URL", "SRC_URL", "SRC_URL");
	        String accCode = getParam(cmd, "ACC_CODE", "ACC_CODE", "ACC_CODE");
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
            
	        // Both the project code and the source URL are needed to start an analysis. Without
	        // them the else branch exits with code 1.
	        if (pcCode != null && srcUrl != null) {
                // A one-element array lets the lambda store its result, since captured locals must
                // be effectively final. If srcExecute throws IOException, the slot stays null.
                String[] resultHolder = new String[1];
                logger.info("Executing analysis...");
                // srcExecute를 별도 스레드에서 실행하고, timeout 체크
                Thread execThread = new Thread(() -> {
                    try {
                        // accCode and revision become empty strings when absent. The remaining
                        // settings are passed as they are, possibly null.
                        resultHolder[0] = client.srcExecute(pcCode, srcUrl, accCode != null ? accCode : "", revision != null ? revision : "", SUB_MODULE, EXCEPT, ALL_SAVE, INCREMENTAL, PRECISE_ANALYSIS, CRITICAL_CNT, HIGH_CNT, MIDDLE_CNT, LOW_CNT, CRITICAL_ALLOW, HIGH_ALLOW, MIDDLE_ALLOW, LOW_ALLOW);
                    } catch (IOException e) {
                    	logger.info("EXCEPTION", e); 
                    }
                });
                execThread.start();
                // Checks the deadline every 200 ms while the worker runs. Past the deadline it
                // interrupts the worker and exits with code 1.
                while (execThread.isAlive()) {
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        logger.info("TIMEOUT: srcExecute took too long.");
                        logger.info("ERROR");
                        execThread.interrupt();
                        System.exit(1);
                        return;
                    }
                    Thread.sleep(200);
                }
                String result = resultHolder[0];
                // result json 파싱하여 status 값 확인
                logger.info("src_execute response: " + result);
                // A null result, from an IOException in the worker, yields a null status. The
                // check below then treats that as a failure.
                String firstStatus = extractJsonValue(result, "status");
				// The comparison ignores case and is null-safe, so a null or any non-SUCCESS
				// status exits with code 1.
				if(!"SUCCESS".equalsIgnoreCase(firstStatus))
				{
					logger.info("srcExecute returned an error. Status = " + firstStatus + ". Aborting.");
					logger.info("ERROR");
					System.exit(1);
					return;
				}
				// This code from the first response identifies the run in the status and report
				// calls below.
				String wdhCode = extractJsonValue(result, "wdhCode");
				
				// status 값이 P, R인 경우 주기적으로 getProjectStatus 호출
                while (true) {
                    // Uses the same startTime as the worker phase, so time spent in srcExecute
                    // reduces the polling budget.
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        logger.info("TIMEOUT: getProjectStatus took too long.");
                        System.exit(1);
                        return;
                    }
                    String statusResp = client.getProjectStatus(pcCode, wdhCode, null);
                    String status = extractJsonValue(statusResp, "statusCode");
                    String progress = extractJsonValue(statusResp, "progress");
                    // Only P and R keep polling. Any other value, including null from a missing or
                    // unparsable field, ends the loop.
                    if ("P".equalsIgnoreCase(status) || "R".equalsIgnoreCase(status)) {
                    	logger.info("Analysis Progress: " + progress + "%");
                        Thread.sleep(3000);
                        continue;
                    }
                    // 완료 or 기타 상태
                    logger.info("Analysis finished with state: " + status);
                    break;
                }

                // 분석 리포트 가져오기
                String finalResult = client.getAnalysisReport(pcCode, wdhCode, null);
                
                // A null report is only logged here. Every later extraction then returns null, and
                // the null transfer value leads to exit code 1.
                if(finalResult == null){
                	logger.info("An error occurred during analysis. Please contact your administrator.");
                }
                
                // 최종 JSON에서 설정값, 검출 건수, transfer 값 추출
                String configuredCAllow   = extractJsonValue(finalResult, "configuredCAllow");
				String configuredHAllow   = extractJsonValue(finalResult, "configuredHAllow");
				String configuredMAllow   = extractJsonValue(finalResult, "configuredMAllow");
				String configuredLAllow   = extractJsonValue(finalResult, "configuredLAllow");
				
				String configuredCCnt     = extractJsonValue(finalResult, "configuredCCnt");
				String configuredHCnt     = extractJsonValue(finalResult, "configuredHCnt");
				String configuredMCnt     = extractJsonValue(finalResult, "configuredMCnt");
				String configuredLCnt     = extractJsonValue(finalResult, "configuredLCnt");
				
				String analysisCCnt 	  = extractJsonValue(finalResult, "analysisCCnt");
				String analysisHCnt 	  = extractJsonValue(finalResult, "analysisHCnt");
				String analysisMCnt 	  = extractJsonValue(finalResult, "analysisMCnt");
				String analysisLCnt 	  = extractJsonValue(finalResult, "analysisLCnt");
				
				// For example, configuredCAllow "y" and configuredCCnt "3" give " ( 3 allowed)".
				// Any other allow value gives " (skip)".
				String critical = "Y".equalsIgnoreCase(configuredCAllow) ? " ( " + configuredCCnt + " allowed)" : " (skip)";
	            String high     = "Y".equalsIgnoreCase(configuredHAllow) ? " ( " + configuredHCnt + " allowed)" : " (skip)";
	            String middle   = "Y".equalsIgnoreCase(configuredMAllow) ? " ( " + configuredMCnt + " allowed)" : " (skip)";
	            String low      = "Y".equalsIgnoreCase(configuredLAllow) ? " ( " + configuredLCnt + " allowed)" : " (skip)";

	            
                // A JSON boolean true becomes the string "true" through toString, and a JSON
                // string "true" comes back as text, so both forms match below.
                String analysisResult = extractJsonValue(finalResult, "transfer");
                logger.info("Fetching report...");
                logger.info("=========================================");
                logger.info("          Detected Information");
                logger.info("=========================================");
                logger.info("       critical: " + analysisCCnt + critical);
                logger.info("           high: " + analysisHCnt + high);
                logger.info("         middle: " + analysisMCnt + middle);
                logger.info("            low: " + analysisLCnt + low);
                logger.info("=========================================");
                logger.info("");
                logger.info("End analysis");
                logger.info("");
                logger.info(analysisResult);
                // 종료 코드 설정
				if (analysisResult == null || analysisResult.equalsIgnoreCase("false")) {
					logger.info("Analysis transfer failed. Exiting with code 1.");
                    System.exit(1);
                }
				if(analysisResult.equalsIgnoreCase("true")) {
                    logger.info("Analysis transfer succeeded. Exiting with code 0.");
                    System.exit(0);
                }
                // Any transfer value other than true or false, such as "partial", also exits with
                // code 1.
                logger.info("Unexpected transfer value: " + analysisResult + ". Exiting with code 1.");
                System.exit(1);
                return;
	            } else {
	                logger.info("Missing required: PC_CODE and SRC_URL");
	                System.exit(1);
	                return;
	            }
            
        } catch (Exception e) {
        	// This catch also handles parse errors, a bad timeout number and an
        	// InterruptedException from the sleeps, and exits with code 1 in each case.
        	logger.info("EXCEPTION", e); 
        	logger.info("ERROR");
            System.exit(1);
        }
    }

    // 간단 JSON status 추출 유틸
    private static String extractStatus(String json) {
        // Reads the text between the first pair of double quotes after the first "status" key. For
        // {"status":"DONE"} it finds the colon, then the quote after it, then the next quote, and
        // returns DONE. It returns "" for null input or when the key is absent.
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

    //범용 JSON key 값 추출 유틸
	private static String extractJsonValue(String jsonResponse, String key) {
		// Each call parses the whole document again, so repeated lookups on one response re-read
		// it every time.
		if (jsonResponse == null || key == null) return null;
		try {
			JsonNode root = objectMapper.readTree(jsonResponse);
			// Looks up only top-level fields. A key nested inside an object or array gives null.
			JsonNode valueNode = root.get(key);
			if (valueNode == null || valueNode.isNull()) return null;
			// Strings come back unquoted. Other nodes come back as JSON text, so {"progress":42}
			// gives "42" and an object gives its serialized form.
			return valueNode.isTextual() ? valueNode.asText() : valueNode.toString();
		} catch (Exception e) {
			// Malformed JSON and non-object roots both produce null rather than an exception, so
			// callers only see a missing value.
			return null;
		}
	}
}
