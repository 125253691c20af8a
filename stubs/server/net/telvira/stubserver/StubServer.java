// Stand-in for the servers the app talks to, which can't be had here: the accounts API
// (api.example, auth.launcher.example: POST /register, /login, /recover/request, /recover/confirm)
// and the modpack CDN (cdn.launcher.example: the manifest and its files). One HTTPS server on the
// JDK's own HTTP server; accounts are kept in memory. The app's URLs stay as written: the JVM's
// -Djdk.net.hosts.file maps those names to 127.0.0.1, and -Djavax.net.ssl.trustStore trusts the
// self-signed key that 002_pojavlaunch/build-res.sh makes with keytool.
// Run: java stubs/server/net/telvira/stubserver/StubServer.java [cdn-folder] [cdn-version] [keystore]
package net.telvira.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String MANIFEST_PATH = "/download/pojav/update_cobblemon_central.js";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, String[]> byName = new ConcurrentHashMap<>(); // {name, email, password}
    private final Map<String, String[]> byEmail = new ConcurrentHashMap<>();
    private final Map<String, String> recoveryCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File cdnDir;
    private final String cdnVersion;

    private StubServer(File cdnDir, String cdnVersion) {
        this.cdnDir = cdnDir;
        this.cdnVersion = cdnVersion;
    }

    public static void main(String[] args) throws Exception {
        File cdn = new File(args.length > 0 ? args[0] : "stubs/server/cdn");
        String version = args.length > 1 ? args[1] : "1";
        File keystore = new File(args.length > 2 ? args[2] : "002_pojavlaunch/target/stub-tls.p12");
        start(443, keystore, cdn, version);
        System.out.println("Stand-in accounts API and CDN on https://127.0.0.1:443 (CDN folder " + cdn
                + ", version " + version + ")");
    }

    /** Serves the accounts API and the CDN of {@code cdnDir} at {@code cdnVersion} over TLS. */
    public static HttpsServer start(int port, File keystore, File cdnDir, String cdnVersion) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StubServer stub = new StubServer(cdnDir, cdnVersion);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals(MANIFEST_PATH)) {
                send(ex, 200, "text/plain", manifest(ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                File file = new File(cdnDir, path.substring("/files/".length()));
                if (!file.getCanonicalPath().startsWith(cdnDir.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(ex, 404, "text/plain", "Arquivo não encontrado".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else {
                Map<String, String> in = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] answer = api(path, in);
                send(ex, Integer.parseInt(answer[0]), "application/json; charset=utf-8",
                        answer[1].getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** {code, JSON body} for one API call. */
    private synchronized String[] api(String path, Map<String, String> in) {
        String name = in.getOrDefault("name", "").trim();
        String email = in.getOrDefault("email", "").trim().toLowerCase();
        String password = in.getOrDefault("password", "");
        switch (path) {
            case "/register": {
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    return error(400, "Preencha nick, e-mail e senha.");
                }
                if (byName.containsKey(name.toLowerCase())) return error(409, "Esse nick já está em uso.");
                if (byEmail.containsKey(email)) return error(409, "Esse e-mail já está em uso.");
                String[] account = {name, email, password};
                byName.put(name.toLowerCase(), account);
                byEmail.put(email, account);
                return ok(201, "message", "Conta criada.", "name", name, "token", token());
            }
            case "/login": {
                String[] account = !email.isEmpty() ? byEmail.get(email) : byName.get(name.toLowerCase());
                if (account == null) return error(404, "Conta não encontrada.");
                if (!account[2].equals(password)) return error(401, "Senha incorreta.");
                return ok(200, "name", account[0], "token", token());
            }
            case "/recover/request": {
                if (!byEmail.containsKey(email)) return error(404, "E-mail não cadastrado.");
                String code = String.format("%06d", random.nextInt(1_000_000));
                recoveryCodes.put(email, code);
                return ok(200, "message", "Código de recuperação gerado.", "code", code);
            }
            case "/recover/confirm": {
                String code = recoveryCodes.get(email);
                if (code == null || !code.equals(in.get("code"))) return error(400, "Código inválido.");
                recoveryCodes.remove(email);
                byEmail.get(email)[2] = in.getOrDefault("newPassword", "");
                return ok(200, "message", "Senha alterada.");
            }
            default:
                return error(404, "Rota desconhecida.");
        }
    }

    /** "version|url|url@path=dir": files at the top of the folder go to mods/, others to their folder. */
    private String manifest(String host) throws IOException {
        Path root = cdnDir.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            return cdnVersion + files.filter(Files::isRegularFile).sorted().map(f -> {
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                String url = "https://" + host + "/files/" + rel;
                int slash = rel.lastIndexOf('/');
                return "|" + (slash < 0 ? url : url + "@path=" + rel.substring(0, slash));
            }).collect(Collectors.joining());
        }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String[] ok(int code, String... fields) {
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\"");
        for (int i = 0; i < fields.length; i += 2) {
            sb.append(",\"").append(fields[i]).append("\":\"").append(escape(fields[i + 1])).append('"');
        }
        return new String[]{String.valueOf(code), sb.append('}').toString()};
    }

    private static String[] error(int code, String message) {
        return new String[]{String.valueOf(code), "{\"status\":\"error\",\"message\":\"" + escape(message) + "\"}"};
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The string fields of a flat JSON object, as the app sends them. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            String raw = m.group(2);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\') {
                    sb.append(c);
                } else if (raw.charAt(++i) == 'u') {
                    sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    char e = raw.charAt(i);
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                }
            }
            fields.put(m.group(1), sb.toString());
        }
        return fields;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
