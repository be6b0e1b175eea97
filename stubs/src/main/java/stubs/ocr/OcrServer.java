// Stand-in for Baidu's OCR server: the token and multiple_invoice calls on 127.0.0.1, recognition done by tesseract.
package stubs.ocr;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Runs an HTTP server on a free loopback port: the token call hands out a random UUID when the
 * grant type and key pair match, and the invoice call takes a base64 image or PDF (first page
 * only, rendered at 300 DPI), runs tesseract on it and returns each non-blank trimmed line as a
 * words entry. Errors come back as error_code and error_msg in a JSON body with HTTP status 200.
 */
public class OcrServer {
    private final HttpServer server;
    private final String apiKey;
    private final String secretKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private OcrServer(String apiKey, String secretKey) throws IOException {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/2.0/token", this::token);
        server.createContext("/rest/2.0/ocr/v1/multiple_invoice", this::multipleInvoice);
        server.start();
    }

    /** Starts a server on a free port that grants tokens to the given key pair. */
    public static OcrServer start(String apiKey, String secretKey) throws IOException {
        return new OcrServer(apiKey, secretKey);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("client_credentials".equals(params.get("grant_type")) && apiKey.equals(params.get("client_id"))
                && secretKey.equals(params.get("client_secret"))) {
            String token = UUID.randomUUID().toString();
            // Tokens stay valid in memory until the server stops, whatever expires_in says. This
            // is unlike Baidu, whose tokens stop working once that many seconds have passed.
            tokens.add(token);
            answer.put("access_token", token);
            answer.put("expires_in", 2592000);
        } else {
            answer.put("error", "invalid_client");
            answer.put("error_description", "unknown client id or secret");
        }
        reply(exchange, answer);
    }

    private void multipleInvoice(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!tokens.contains(params.get("access_token"))) {
            reply(exchange, error(110, "Access token invalid or no longer valid"));
            return;
        }
        File image = File.createTempFile("ocr", ".png");
        try {
            if (params.containsKey("pdf_file")) {
                try (PDDocument document = PDDocument.load(Base64.getMimeDecoder().decode(params.get("pdf_file")))) {
                    BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 300);
                    ImageIO.write(page, "png", image);
                }
            } else if (params.containsKey("image")) {
                Files.write(image.toPath(), Base64.getMimeDecoder().decode(params.get("image")));
            } else {
                reply(exchange, error(216201, "image format error"));
                return;
            }
            List<String> lines = recognise(image);
            if (lines == null) {
                reply(exchange, error(216201, "image format error"));
                return;
            }
            List<Map<String, Object>> words = new ArrayList<>();
            for (String line : lines) {
                Map<String, Object> item = new HashMap<>();
                item.put("words", line);
                words.add(item);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("words_result_num", words.size());
            answer.put("words_result", words);
            answer.put("log_id", ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50));
            reply(exchange, answer);
        } catch (Exception e) {
            reply(exchange, error(216201, "image format error: " + e.getMessage()));
        } finally {
            Files.deleteIfExists(image.toPath());
        }
    }

    /** The non-blank lines tesseract reads, or null when it can't read the file. */
    private static List<String> recognise(File image) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout")
                .redirectError(new File("/dev/null")).start();
        String text = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error_code", code);
        answer.put("error_msg", message);
        return answer;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String form : new String[]{query, body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
