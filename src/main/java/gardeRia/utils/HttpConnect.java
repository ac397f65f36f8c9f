/*
 * Sends an already encoded form body by POST and returns the response body decoded as UTF-8, with
 * fixed connect and read timeouts.
 */
package gardeRia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Comunicación con los módulos centrales (ERP) por HTTP POST.
 */
public class HttpConnect {

    /** Envía el cuerpo ya serializado (k=v&k=v) y regresa la respuesta */
    public String HTTPPostRequest(String url, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // A connect wait over 10 s or a read wait over 30 s throws SocketTimeoutException, an
        // IOException, to the caller.
        http.setConnectTimeout(10000);
        http.setReadTimeout(30000);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status such as 404 or 500, getInputStream throws IOException, so failures
        // reach the caller as exceptions rather than as a returned string.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }
}
