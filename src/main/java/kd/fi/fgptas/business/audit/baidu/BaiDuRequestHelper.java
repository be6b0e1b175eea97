/*
 * Sends an attachment to the OCR service's multiple_invoice endpoint and returns the parsed JSON
 * reply. getOcr reads the file bytes from the attachment file service and Base64-encodes them into
 * a form field chosen by extension. It then gets a token from getAccessToken and posts both
 * through post. The token, its owner key and its expiry are static state shared by all threads,
 * guarded by synchronizing getAccessToken. The base URL and key pair are read from system
 * properties on every call.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.io.IOUtils;

/**
 * 百度OCR：增值税发票等多票据识别
 * 配置（系统属性）：fgptas.ocr.baidu.url、fgptas.ocr.baidu.apikey、fgptas.ocr.baidu.secretkey
 */
public class BaiDuRequestHelper {
    private static final Log log = LogFactory.getLog(BaiDuRequestHelper.class);

    private static final String DEFAULT_URL = "https://aip.baidubce.com";

    // access_token缓存，按地址和密钥对区分，到期前60秒失效
    private static String accessToken;
    /**
     * Base URL, API key and secret key joined by '#'. A cached token is reused only while this
     * still matches, so changing any of the three fetches a new one.
     */
    private static String tokenOwner;
    private static long tokenExpireAt;

    /**
     * @param relativeUrl 附件在文件服务器的相对路径
     * @param type        附件扩展名：pdf、ofd或图片
     * @return 识别结果JSON
     */
    public static Map<String, Object> getOcr(String relativeUrl, String type) throws IOException {
        byte[] file;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(relativeUrl)) {
            file = IOUtils.toByteArray(in);
        }
        // The extension picks the form field: pdf gives pdf_file, ofd gives ofd_file, and anything
        // else, null included, is sent as image.
        String field = "pdf".equalsIgnoreCase(type) ? "pdf_file" : "ofd".equalsIgnoreCase(type) ? "ofd_file" : "image";
        // The Base64 text is URL-encoded because its +, / and = characters would otherwise be
        // misread in a form body.
        String body = field + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(file), "UTF-8");
        String token = getAccessToken();
        String response = post(baseUrl() + "/rest/2.0/ocr/v1/multiple_invoice?access_token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"), body);
        return JSON.parseObject(response);
    }

    /**
     * A reply counts as an error exactly when it carries an error_code key.
     */
    public static boolean isError(Map<String, Object> result) {
        return result.containsKey("error_code");
    }

    private static synchronized String getAccessToken() throws IOException {
        String apiKey = System.getProperty("fgptas.ocr.baidu.apikey", "");
        String secretKey = System.getProperty("fgptas.ocr.baidu.secretkey", "");
        String owner = baseUrl() + "#" + apiKey + "#" + secretKey;
        if (accessToken != null && owner.equals(tokenOwner) && System.currentTimeMillis() < tokenExpireAt) {
            return accessToken;
        }
        String url = baseUrl() + "/oauth/2.0/token?grant_type=client_credentials&client_id=" + URLEncoder.encode(apiKey, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(secretKey, "UTF-8");
        JSONObject result = JSON.parseObject(post(url, ""));
        // On a reply without access_token nothing is cached and null is returned, so getOcr then
        // sends an empty token.
        if (result.getString("access_token") == null) {
            log.error("fail to get baidu access token: " + result);
            return null;
        }
        accessToken = result.getString("access_token");
        tokenOwner = owner;
        // Keeps a 60-second margin: with expires_in 2592000 the token is reused for 2591940
        // seconds. A missing expires_in reads as 0, which puts the expiry in the past, so the next
        // call asks again.
        tokenExpireAt = System.currentTimeMillis() + (result.getLongValue("expires_in") - 60) * 1000L;
        return accessToken;
    }

    private static String baseUrl() {
        return System.getProperty("fgptas.ocr.baidu.url", DEFAULT_URL);
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so the body is
        // read from the error stream instead and the service's error JSON still reaches the
        // caller.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream response = in) {
            return new String(IOUtils.toByteArray(response), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
