/*
 * Sends login, registration and password-recovery requests to a server as JSON POSTs, and provides
 * the field validators, offline UUID derivation and server-message cleanup that callers use around
 * those requests. Each public async method first validates its inputs. A failure is reported
 * through quickFail on the caller's thread; otherwise the method builds a JSON body and passes it
 * to postAsync. postAsync runs postWithRetry on a new thread, which calls post at most twice; post
 * performs one HTTP exchange and wraps its code, parsed JSON and raw text in an ApiResult, so
 * callbacks arrive on that background thread.
 */
package net.telvira.pojavlaunch.cobblemon.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AuthApiClient {

    /**
     * Length bounds used by the validators below, and PASS_MIN also by AuthStore.isLoggedIn; name
     * and email lengths are measured after trimming, password length is not.
     */
    public static final int NAME_MIN = 3, NAME_MAX = 16;
    public static final int EMAIL_MIN = 5, EMAIL_MAX = 254;
    public static final int PASS_MIN = 5, PASS_MAX = 30;

    private final String baseUrl;
    private final Gson gson = new Gson();

    /**
     * Applied separately to connecting and to reading, for each attempt.
     */
    private static final int TIMEOUT_MS = 6000;
    /**
     * With a value of 1, each request is sent at most twice.
     */
    private static final int MAX_RETRIES = 1;

    public AuthApiClient(@Nullable String baseUrl) {
        if (baseUrl == null) baseUrl = "";
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
    }


    /**
     * Outcome of one request: success is true only for 2xx codes, status and message are copied
     * from top-level JSON fields of those names when present, body is null when the reply is empty
     * or not a JSON object, and rawBody keeps the text as read.
     */
    public static class ApiResult<T> {
        public final boolean success;
        public final int httpCode;
        @Nullable public final String status;
        @Nullable public final String message;
        @Nullable public final T body;
        @Nullable public final String rawBody;

        public ApiResult(boolean success, int httpCode, @Nullable String status,
                         @Nullable String message, @Nullable T body, @Nullable String rawBody) {
            this.success = success; this.httpCode = httpCode;
            this.status = status; this.message = message; this.body = body; this.rawBody = rawBody;
        }
    }

    /**
     * onSuccess receives every completed HTTP exchange, including 4xx and 5xx, so callers must
     * check result.success; onError receives validation failures with a synthetic result, or
     * network exceptions with a null result.
     */
    public interface ApiCallback<T> {
        void onSuccess(@NonNull ApiResult<T> result);
        void onError(@NonNull Exception e, @Nullable ApiResult<T> apiResult);
    }


    public void loginAsync(@Nullable String name, @Nullable String email, @Nullable String password,
                           @NonNull ApiCallback<JsonObject> cb) {
        // Either a nick or an email is enough, and both are sent when both are given, but a
        // password is always required; the email is trimmed and lowercased, the name only trimmed,
        // the password sent unchanged.
        if ((name == null || name.isEmpty()) && (email == null || email.isEmpty())) {
            quickFail(cb, "Forneça nick ou email e senha"); return;
        }
        if (password == null || password.isEmpty()) {
            quickFail(cb, "Senha é obrigatória"); return;
        }
        JsonObject body = new JsonObject();
        if (email != null && !email.isEmpty()) body.addProperty("email", email.trim().toLowerCase());
        if (name != null && !name.isEmpty()) body.addProperty("name", name.trim());
        body.addProperty("password", password);
        postAsync("/login", body.toString(), cb);
    }

    public void registerAsync(@NonNull String name, @NonNull String email,
                              @NonNull String password, @NonNull String confirmPassword,
                              @NonNull ApiCallback<JsonObject> cb) {
        String e;
        if ((e = validateName(name)) != null) { quickFail(cb, e); return; }
        if ((e = validateEmail(email)) != null) { quickFail(cb, e); return; }
        // The confirmation match is checked before the password's own rules, so mismatched entries
        // report the mismatch even when the password is also invalid.
        if (!password.equals(confirmPassword)) { quickFail(cb, "Senha e confirmação não batem"); return; }
        if ((e = validatePassword(password)) != null) { quickFail(cb, e); return; }
        JsonObject body = new JsonObject();
        body.addProperty("name", name.trim());
        body.addProperty("email", email.trim().toLowerCase());
        body.addProperty("password", password);
        body.addProperty("confirmPassword", confirmPassword);
        postAsync("/register", body.toString(), cb);
    }

    public void recoverRequestAsync(@NonNull String email, @NonNull ApiCallback<JsonObject> cb) {
        String e = validateEmail(email);
        if (e != null) { quickFail(cb, e); return; }
        JsonObject body = new JsonObject();
        body.addProperty("email", email.trim().toLowerCase());
        postAsync("/recover/request", body.toString(), cb);
    }

    public void recoverConfirmAsync(@NonNull String email, @Nullable String code,
                                    @NonNull String newPassword, @NonNull ApiCallback<JsonObject> cb) {
        String e;
        if ((e = validateEmail(email)) != null) { quickFail(cb, e); return; }
        if ((e = validatePassword(newPassword)) != null) { quickFail(cb, e); return; }
        // The recovery code is checked only after email and password pass, and is sent trimmed.
        if (code == null || code.trim().isEmpty()) { quickFail(cb, "Código obrigatório"); return; }
        JsonObject body = new JsonObject();
        body.addProperty("email", email.trim().toLowerCase());
        body.addProperty("code", code.trim());
        body.addProperty("newPassword", newPassword);
        postAsync("/recover/confirm", body.toString(), cb);
    }


    /**
     * Reports a local validation failure synchronously on the caller's thread, as an
     * IllegalArgumentException plus a result shaped like an HTTP 400 error, so handlers can treat
     * it like a server rejection.
     */
    private void quickFail(@NonNull ApiCallback<JsonObject> cb, @NonNull String msg) {
        cb.onError(new IllegalArgumentException(msg),
                new ApiResult<>(false, 400, "error", msg, null, null));
    }

    private void postAsync(@NonNull final String path, @NonNull final String jsonBody,
                           @NonNull final ApiCallback<JsonObject> cb) {
        // Each request gets its own new thread, and cb runs on it too, so UI updates must be
        // posted to the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ApiResult<JsonObject> r = postWithRetry(path, jsonBody);
                    cb.onSuccess(r);
                } catch (Exception e) {
                    cb.onError(e, null);
                }
            }
        }, "CobblemonAuth").start();
    }

    // Retries once, with backoff, on network errors, 429 and 5xx responses
    private ApiResult<JsonObject> postWithRetry(@NonNull String path, @NonNull String body)
            throws IOException {
        IOException lastIo = null;
        long backoff = 400L;
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            try {
                ApiResult<JsonObject> r = post(path, body);
                // On 429 or 5xx the first attempt sleeps 400 ms and tries again; the second
                // attempt's response is returned as it is, even if it is still 429 or 5xx.
                if (r.httpCode == 429 || (r.httpCode >= 500 && r.httpCode < 600)) {
                    if (attempt < MAX_RETRIES) { sleep(backoff); backoff *= 2; continue; }
                }
                return r;
            } catch (IOException e) {
                lastIo = e;
                if (attempt < MAX_RETRIES) { sleep(backoff); backoff *= 2; continue; }
                break;
            }
        }
        throw lastIo != null ? lastIo : new IOException("Falha de rede");
    }

    private ApiResult<JsonObject> post(@NonNull String path, @NonNull String body) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // doOutput must be set before getOutputStream; writing and closing that stream sends
            // the body before getResponseCode reads the reply.
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }

            int code = conn.getResponseCode();
            // Codes 200 to 399 read the normal stream and others the error stream, which can be
            // null; readStream then returns null and the result has no body.
            InputStream in = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String raw = readStream(in);
            JsonObject json = null;
            String status = null, message = null;
            if (raw != null && !raw.isEmpty()) {
                // Text that does not parse, or non-string status or message values, leave json or
                // those fields null without failing the request; rawBody still carries the text.
                try {
                    json = gson.fromJson(raw, JsonObject.class);
                    if (json != null) {
                        if (json.has("status")) status = json.get("status").getAsString();
                        if (json.has("message")) message = json.get("message").getAsString();
                    }
                } catch (Exception ignore) {}
            }
            boolean ok = code >= 200 && code < 300;
            return new ApiResult<>(ok, code, status, message, json, raw);
        } finally {
            // Runs even when writing or reading throws, so the connection is released before any
            // retry.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so "a\r\nb" becomes "a\nb\n".
     */
    private static String readStream(@Nullable InputStream in) throws IOException {
        if (in == null) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static void sleep(long ms) {
        // Restores the interrupt flag and returns at once, so an interrupted retry proceeds
        // without waiting.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }


    /**
     * Each validator returns a user-facing error message, or null when the value is acceptable.
     */
    @Nullable public static String validateName(@Nullable String v) {
        if (v == null) return "Nick inválido";
        String s = v.trim();
        // Length is measured after trimming, so " ab " counts as 2 characters and is rejected;
        // after that only ASCII letters, digits and underscore are allowed.
        if (s.length() < NAME_MIN || s.length() > NAME_MAX)
            return "Nick deve ter entre " + NAME_MIN + " e " + NAME_MAX + " caracteres";
        if (!s.matches("^[A-Za-z0-9_]+$")) return "Nick inválido: use só letras, números e _";
        return null;
    }
    @Nullable public static String validateEmail(@Nullable String v) {
        if (v == null) return "Email inválido";
        String s = v.trim();
        if (s.length() < EMAIL_MIN || s.length() > EMAIL_MAX) return "Email inválido";
        if (!s.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) return "Email em formato inválido";
        return null;
    }
    @Nullable public static String validatePassword(@Nullable String v) {
        if (v == null) return "Senha inválida";
        // The value is not trimmed, and the range 0x21 to 0x7E is printable ASCII without space,
        // so any space or accented letter is rejected.
        if (v.length() < PASS_MIN || v.length() > PASS_MAX)
            return "Senha deve ter entre " + PASS_MIN + " e " + PASS_MAX + " caracteres";
        if (!v.matches("^[\\x21-\\x7E]+$")) return "Senha tem caracteres inválidos";
        return null;
    }

    // Name-based (version 3, MD5) UUID, as used for offline-mode players
    public static String nameToOfflineUUID(String name) {
        // Returns null for a null name, or if MD5 is unavailable.
        if (name == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String seed = "OfflinePlayer:" + name;
            byte[] hash = md.digest(seed.getBytes(StandardCharsets.UTF_8));
            // Keeps the low nibble and sets the version nibble to 3: 0xAB becomes 0x3B.
            hash[6] = (byte) (hash[6] & 0x0F | 0x30);
            // Sets the top two bits to binary 10 for the variant: 0xFF becomes 0xBF.
            hash[8] = (byte) (hash[8] & 0x3F | 0x80);
            String hex = bytesToHex(hash);
            // The 32 hex characters are split 8-4-4-4-12 into the usual UUID form.
            return hex.substring(0,8) + "-" + hex.substring(8,12) + "-" +
                   hex.substring(12,16) + "-" + hex.substring(16,20) + "-" + hex.substring(20,32);
        } catch (Exception e) { return null; }
    }
    private static String bytesToHex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length*2);
        // Pads values below 0x10 so each byte yields two characters: 5 gives "05", and -1 gives
        // "ff".
        for (byte x : b) { int v = x & 0xFF; if (v < 0x10) s.append('0'); s.append(Integer.toHexString(v)); }
        return s.toString();
    }

    public static String cleanServerMessage(String raw) {
        if (raw == null || raw.isEmpty()) return "Erro desconhecido.";
        if (!raw.contains("\uFFFD")) return raw;
        String cleaned = raw.replace("\uFFFD", "").trim();
        String lower = cleaned.toLowerCase();
        if (lower.contains("senha"))                    return "Senha inválida.";
        if (lower.contains("usu") || lower.contains("nick") || lower.contains("nome"))
            return "Nick inválido.";
        if (lower.contains("email") || lower.contains("e-mail"))
            return "Email inválido.";
        if (lower.contains("rate") || lower.contains("limite"))
            return "Muitas tentativas. Aguarde alguns minutos.";
        if (lower.contains("conex") || lower.contains("rede"))
            return "Erro de conexão. Tente de novo.";
        return cleaned.isEmpty() ? "Erro desconhecido." : cleaned;
    }
}
