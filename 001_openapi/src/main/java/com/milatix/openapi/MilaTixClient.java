/*
 * Wraps the server's JWT-authorized endpoints, each reached by an HTTP POST to the server URL plus
 * a fixed path. Every call builds a fresh token with JwtUtils from the four stored settings and
 * that call's parameter map. It also opens and closes its own HTTP client, limited to TLS 1.2 and
 * 1.3. Request parameters travel only inside the token: sendRequest and downloadFile send no body,
 * and the multipart overload sends only files. Most public methods return the response body as a
 * UTF-8 string for the caller to parse, while reportDownload writes it to a file instead.
 */
package com.milatix.openapi;

import com.milatix.openapi.util.ConfigLoader;
import com.milatix.openapi.util.JwtUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class MilaTixClient {

    /**
     * Endpoint paths, each starting with a slash, are appended to this by plain string
     * concatenation.
     */
    private final String serverUrl;
    private final String accessKey;
    private final String secretKey;
    private final String serviceName;

    /**
     * All four settings are read from ConfigLoader only, without the environment or CLI lookup
     * that MilaTixCLI uses.
     */
    public MilaTixClient() {
        this.serverUrl = ConfigLoader.getProperty("SERVER_URL");
        this.accessKey = ConfigLoader.getProperty("ACCESS_KEY");
        this.secretKey = ConfigLoader.getProperty("SECRET_KEY");
        this.serviceName = ConfigLoader.getProperty("SERVICE_NAME");
    }

    /**
     * Values are stored without checks; MilaTixCLI calls this only after confirming that none is
     * null.
     */
    public MilaTixClient(String serverUrl,String accessKey,String secretKey,String serviceName) {
        this.serverUrl= serverUrl;
        this.accessKey= accessKey;
        this.secretKey=secretKey;
        this.serviceName=serviceName;
    }


    /**
     * TLS 설정이 적용된 HttpClient 생성
     */
    private CloseableHttpClient createSecureClient() {
        try {
            // The JVM's default context supplies trust and key material; only the allowed protocol
            // versions are narrowed.
            SSLContext sslContext = SSLContext.getDefault();

            // Passing null for cipher suites keeps the context's default suites. The default
            // hostname verifier checks the certificate against the requested host.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.2", "TLSv1.3"},
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier()
            );

            return HttpClientBuilder.create()
                    .setSSLSocketFactory(sslsf)
                    .build();
        } catch (Exception e) {
            // SSLContext.getDefault throws a checked exception, rewrapped here as unchecked, so
            // callers see a RuntimeException rather than an IOException.
            throw new RuntimeException("SSL Client init error", e);
        }
    }

    /**
     * [기본] JSON 응답을 String으로 받는 메소드
     */
    private String sendRequest(String endpoint, Map<String, Object> params) throws IOException {
        // The token is built before any connection opens, and it is the only part of the request
        // that carries params.
        String token = JwtUtils.createToken(accessKey, secretKey, serverUrl, serviceName, params);

        // A new client is created per call, and closing it on exit releases its connections after
        // the body has been read into a string.
        try (CloseableHttpClient client = createSecureClient()) {
            HttpPost httpPost = new HttpPost(serverUrl + endpoint);
            httpPost.setHeader("Authorization", "Bearer " + token);
            // The header declares JSON, but no entity is set, so the POST body is empty.
            httpPost.setHeader("Content-Type", "application/json");

            // 요청 전송 및 응답 수신
            CloseableHttpResponse response = client.execute(httpPost);

            // 응답 데이터(Body)를 String으로 변환
            HttpEntity entity = response.getEntity();
            // The body is decoded as UTF-8 whatever the response status code is.
            return EntityUtils.toString(entity, "UTF-8");
        }
    }

    /**
     * 파일 다운로드 전용 메소드
     * 서버로부터 스트림을 수신하여 지정된 경로(outputFilePath)에 물리 파일로 저장합니다.
     */
    private void downloadFile(String endpoint, Map<String, Object> params, String outputFilePath) throws IOException {
        // Same token scheme as sendRequest; the parameters are carried only in the token.
        String token = JwtUtils.createToken(accessKey, secretKey, serverUrl, serviceName, params);

        try (CloseableHttpClient client = createSecureClient()) {
            HttpPost httpPost = new HttpPost(serverUrl + endpoint);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setHeader("Content-Type", "application/json");

            CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();

            // With no entity, nothing is written and no file is created.
            if (entity != null) {
                // 서버에서 전송되는 바이트 스트림을 읽기 시작합니다.
                try (InputStream inputStream = entity.getContent();
                     FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath)) {

                    // Bytes are copied unchanged in chunks of up to 1024 until read returns -1. An
                    // existing file at outputFilePath is overwritten, and both streams close even
                    // when copying fails.
                    byte[] buffer = new byte[1024];
                    int read;
                    // 1KB 단위로 읽어오며 파일에 씁니다.
                    while ((read = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    // 1-1. projectList 조회
    public String projectList() throws IOException {
        return sendRequest("/jwt/projectList.do", new HashMap<>());
    }

    // 1-2. projectSetting 조회
    public String projectSetting(String pcCode) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // Uses the upper-case key PC_CODE, unlike the camelCase pcCode of srcExecute and the
        // status calls.
        params.put("PC_CODE", pcCode);
        return sendRequest("/jwt/projectSetting.do", params);
    }

    /**
     * 1-3. countHistory 조회
     */
    public String countHistory(String pcCode) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("PC_CODE", pcCode);
        return sendRequest("/jwt/countHistory.do",params);

    }

    /**
     * 1-4. updateProjectSetting (로고 이미지 파일을 멀티파트로 전송)
     */
    public String updateProjectSetting(Map<String, Object> params,File topLogo, File logo) throws IOException {
        // params go only into the token; the multipart body holds just the image files.
        String token = JwtUtils.createToken(accessKey, secretKey, serverUrl, serviceName, params);

        try (CloseableHttpClient client = createSecureClient()) {
            HttpPost httpPost = new HttpPost(serverUrl + "/jwt/updateProjectSetting.do");
            httpPost.setHeader("Authorization", "Bearer " + token);
            // Content-Type은 멀티파트 엔티티에서 설정됨

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // Each file is optional; with both null the body is an empty multipart entity.
            if(topLogo != null) builder.addPart("topLogoImageFile", new FileBody(topLogo));
            if(logo != null) builder.addPart("logoImageFile", new FileBody(logo));
            // FileBody reads each file from disk when the request is written, not when the part is
            // added.
            httpPost.setEntity(builder.build());

            CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity, "UTF-8");
        }

    }
    public String updateProjectSetting(Map<String, Object> params) throws IOException {
        // Same endpoint without files, sent through sendRequest with an empty body.
        return sendRequest("/jwt/updateProjectSetting.do",params);

    }



    /**
     * 1-5. reportDownload (보고서 파일 다운로드)
     * @param outputDest 저장할 파일의 전체 경로 (예: "C:/download/report.docx")
     */
    public void reportDownload(String filePath, String outputDest) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // filePath reaches the server only through the token under FILE_PATH, while outputDest is
        // used only locally.
        params.put("FILE_PATH", filePath);

        // 파라미터 순서: (엔드포인트, 추가 파라미터, 저장할 파일 경로)
        downloadFile("/jwt/reportDownload.do", params, outputDest);
    }

    // 1-6. projectDelete
    public String projectDelete(String pgCode, String pcCode) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // Both keys are put even when null, since HashMap accepts null values.
        params.put("PG_CODE", pgCode);
        params.put("PC_CODE", pcCode);
        return sendRequest("/jwt/projectDelete.do", params);
    }


    // 2. srcExecute (통합 분석 요청)
    public String srcExecute(String pcCode, String srcUrl, String accCode, String rev, String subModule, String except, String allSave, String incremental, String preciseAnalysis, String criticalCnt, String highCnt, String middleCnt, String lowCnt, String criticalAllow, String highAllow, String middleAllow, String lowAllow) throws IOException {
        // Every argument is put into the map even when null, so null settings from MilaTixCLI
        // still appear as keys in the token.
        Map<String, Object> params = new HashMap<>();
        params.put("pcCode", pcCode);
        params.put("srcUrl", srcUrl);
        params.put("accCode", accCode);
        params.put("rev", rev);
        params.put("subModule", subModule);
        params.put("except", except);
        params.put("allSave", allSave);
        params.put("incremental", incremental);
        params.put("preciseAnalysis", preciseAnalysis);
        params.put("criticalCnt", criticalCnt);
        params.put("highCnt", highCnt);
        params.put("middleCnt", middleCnt);
        params.put("lowCnt", lowCnt);
        params.put("criticalAllow", criticalAllow);
        params.put("highAllow", highAllow);
        params.put("middleAllow", middleAllow);
        params.put("lowAllow", lowAllow);

        return sendRequest("/jwt/src_execute.do", params);
    }

    // 3. getProjectStatus (진행 상태 조회)
    public String getProjectStatus(String pcCode, String wdhCode, String wdhNo) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("pcCode", pcCode);
        // Optional identifiers are left out of the map when null, so MilaTixCLI's call with wdhNo
        // null puts only pcCode and wdhCode.
        if (wdhCode != null) params.put("wdhCode", wdhCode);
        if (wdhNo != null) params.put("wdhNo", wdhNo);

        return sendRequest("/jwt/getProjectStatus.do", params);
    }

    // 4. getAnalysisReport (상세 보고서 조회)
    public String getAnalysisReport(String pcCode, String wdhCode, String wdhNo) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("pcCode", pcCode);
        // Same rule as getProjectStatus: null identifiers are omitted rather than put as null.
        if (wdhCode != null) params.put("wdhCode", wdhCode);
        if (wdhNo != null) params.put("wdhNo", wdhNo);

        return sendRequest("/jwt/getAnalysisReport.do", params);
    }
}
