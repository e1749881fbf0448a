/*
 * Stand-in servers for tests and the start command, all on this machine (127.0.0.1):
 *  - the shop PC's sync server: plain HTTP on port 8585 (/health, /backup?token=...);
 *  - an online backup link host: HTTPS /backup.gz, /page (not a backup), /insecure (http downgrade);
 *  - the Download Key server: HTTPS POST /account_ledger/download.php;
 *  - the licence server: HTTPS POST /account_ledger/check_status.php and activate.php, which
 *    always refuse (not_registered).
 * HTTPS uses the PKCS12 keystore in -Dstandin.keyStore / -Dstandin.password on port
 * -Dstandin.httpsPort (default 443); -Djdk.net.hosts.file=stubs/hosts maps the host names.
 * Data comes from -Dstandin.data (default stubs/standin-data.json). JDK 17 plus sqlite-jdbc only.
 */
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public final class StandInServer {
    public static final int PC_PORT = 8585;
    /*
     * Robolectric may load this class in more than one sandbox classloader. The first start()
     * in the JVM binds the ports and publishes its state as a system property; later loads read
     * it back (under a JVM-wide interned lock) instead of binding again.
     */
    private static final String SHARED_STATE = "standin.sharedState";
    private static final Object JVM_LOCK = "standin.StandInServer.jvmLock".intern();
    private static StandInServer instance;

    private final String token, generation, downloadKey, databaseName;
    private final int httpsPort;
    private final byte[] jsonBackup, sqliteBackup;

    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        synchronized (JVM_LOCK) {
            String shared = System.getProperty(SHARED_STATE);
            instance = shared != null ? fromShared(shared) : launch();
        }
        return instance;
    }

    private StandInServer(String token, String generation, String downloadKey, int httpsPort,
                          String databaseName, byte[] jsonBackup, byte[] sqliteBackup) {
        this.token = token; this.generation = generation; this.downloadKey = downloadKey;
        this.httpsPort = httpsPort; this.databaseName = databaseName;
        this.jsonBackup = jsonBackup; this.sqliteBackup = sqliteBackup;
    }

    private static StandInServer fromShared(String shared) {
        String[] f = shared.split("\\|", 7);
        Base64.Decoder b64 = Base64.getDecoder();
        return new StandInServer(f[0], f[1], f[2], Integer.parseInt(f[3]), f[6], b64.decode(f[4]), b64.decode(f[5]));
    }

    private static StandInServer launch() {
        try {
            SecureRandom random = new SecureRandom();
            Map<String, Object> data = asMap(new JsonParser(Files.readString(
                    Path.of(System.getProperty("standin.data", "stubs/standin-data.json")), StandardCharsets.UTF_8)).parse());
            String name = (String) data.get("sql_database_name");
            StandInServer s = new StandInServer(hex(random, 16), hex(random, 16),
                    Integer.toString(10_000_000 + random.nextInt(90_000_000)),
                    Integer.parseInt(System.getProperty("standin.httpsPort", "443")),
                    name, buildJsonBackup(data, name), buildSqliteBackup(data, name));
            // Servers are created on a daemon thread so their dispatcher threads are daemons too
            // and never keep a test JVM alive.
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> { try { s.bind(); } catch (Exception e) { failure[0] = e; } }, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null) throw failure[0];
            Base64.Encoder b64 = Base64.getEncoder();
            System.setProperty(SHARED_STATE, String.join("|", s.token, s.generation, s.downloadKey,
                    Integer.toString(s.httpsPort), b64.encodeToString(s.jsonBackup),
                    b64.encodeToString(s.sqliteBackup), s.databaseName));
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server failed to start: " + e, e);
        }
    }

    private void bind() throws Exception {
        String keyStore = System.getProperty("standin.keyStore");
        if (keyStore == null) throw new IllegalStateException("-Dstandin.keyStore is not set");
        char[] password = System.getProperty("standin.password", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { store.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PC_PORT), 16);
        http.createContext("/", this::handlePc);
        http.setExecutor(pool());
        http.start(); // started first: stop() only releases the port of a running server
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handleHttps);
            https.setExecutor(pool());
            https.start();
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
    }

    private static ExecutorService pool() {
        return Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin-worker"); t.setDaemon(true); return t; });
    }

    public String qrPayload() { return "RBS-SQLSYNC|1|127.0.0.1|" + PC_PORT + "|" + token; }
    public String token() { return token; }
    public String downloadKey() { return downloadKey; }
    public String generation() { return generation; }
    public String databaseName() { return databaseName; }
    public int httpsPort() { return httpsPort; }
    public String backupLink() { return "https://localhost" + (httpsPort == 443 ? "" : ":" + httpsPort) + "/backup.gz"; }
    public byte[] jsonBackup() { return jsonBackup.clone(); }
    public byte[] sqliteBackup() { return sqliteBackup.clone(); }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("QR payload: " + s.qrPayload());
        System.out.println("Download Key: " + s.downloadKey());
        System.out.println("Backup link: " + s.backupLink());
        new CountDownLatch(1).await();
    }

    // ---- handlers ----

    private void handlePc(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "Method not allowed"); return; }
            if ("/health".equals(path)) {
                ex.getResponseHeaders().set("X-QuaneFen-Server", "QuaneFen-Ledger");
                send(ex, 200, "text/plain; charset=utf-8", "QuaneFen stand-in PC server OK\n");
            } else if ("/backup".equals(path)) {
                if (!same(pairs(ex.getRequestURI().getRawQuery()).get("token"), token)) { send(ex, 403, "text/plain; charset=utf-8", "Invalid sync token"); return; }
                send(ex, 200, "application/gzip", jsonBackup);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        }
    }

    private void handleHttps(HttpExchange ex) throws IOException {
        try (ex) {
            boolean post = "POST".equals(ex.getRequestMethod());
            switch (ex.getRequestURI().getPath()) {
                case "/account_ledger/check_status.php", "/account_ledger/activate.php" -> {
                    if (!post) { send(ex, 405, "text/plain", "Method not allowed"); return; }
                    readForm(ex);
                    send(ex, 200, "application/json", "{\"result\":\"not_registered\",\"message\":\"This device is not registered for a licence.\"}");
                }
                case "/account_ledger/download.php" -> {
                    if (!post) { send(ex, 405, "text/plain", "Method not allowed"); return; }
                    Map<String, String> form = readForm(ex);
                    String action = form.get("action");
                    if (!same(form.get("key"), downloadKey)) send(ex, 403, "text/plain; charset=utf-8", "Invalid Download Key");
                    else if ("check".equals(action)) send(ex, 200, "text/plain; charset=utf-8", "OK " + generation + "\n");
                    else if (!"download".equals(action)) send(ex, 400, "text/plain; charset=utf-8", "Invalid action");
                    else if (!generation.equals(form.get("generation"))) send(ex, 409, "text/plain; charset=utf-8", "Download Key generation changed");
                    else send(ex, 200, "application/gzip", sqliteBackup);
                }
                case "/backup.gz" -> { if (!post) send(ex, 200, "application/gzip", sqliteBackup); else send(ex, 405, "text/plain", "Method not allowed"); }
                case "/page" -> send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Shared file</h1><p>This is a web page, not a backup.</p></body></html>");
                case "/insecure" -> {
                    ex.getResponseHeaders().set("Location", "http://localhost:" + PC_PORT + "/health");
                    ex.sendResponseHeaders(302, -1);
                }
                default -> send(ex, 404, "text/plain", "Not found");
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length); // fixed Content-Length
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static boolean same(String given, String expected) {
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes "a=1&b=2" from a form body or a raw query string. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        return pairs(new String(ex.getRequestBody().readNBytes(64 * 1024), StandardCharsets.UTF_8));
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---- backups ----

    private static byte[] buildJsonBackup(Map<String, Object> data, String name) throws IOException {
        Map<String, Object> backup = new LinkedHashMap<>();
        backup.put("metadata", Map.of("sql_database_name", name));
        for (String key : new String[]{"accounts", "ledger", "ac", "an"}) backup.put(key, data.get(key));
        return gzip(toJson(backup).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] buildSqliteBackup(Map<String, Object> data, String name) throws Exception {
        Path file = Files.createTempFile("standin-backup", ".db");
        try {
            // org.sqlite.JDBC directly, not DriverManager, which may not see a driver loaded by
            // a sandbox classloader.
            try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                db.setAutoCommit(false);
                try (Statement st = db.createStatement()) { // LargeLedgerStore.onCreate
                    st.execute("CREATE TABLE IF NOT EXISTS accounts (code TEXT PRIMARY KEY, name TEXT NOT NULL, distribution TEXT, raw_json TEXT NOT NULL)");
                    st.execute("CREATE TABLE IF NOT EXISTS ledger (seq INTEGER PRIMARY KEY AUTOINCREMENT, account_code TEXT NOT NULL, distribution TEXT, date_value TEXT, debit REAL NOT NULL DEFAULT 0, credit REAL NOT NULL DEFAULT 0, raw_json TEXT NOT NULL)");
                    st.execute("CREATE INDEX IF NOT EXISTS ledger_account_seq ON ledger(account_code,distribution,seq)");
                    st.execute("CREATE INDEX IF NOT EXISTS ledger_account_date ON ledger(account_code,distribution,date_value)");
                    st.execute("CREATE INDEX IF NOT EXISTS ledger_distribution_account ON ledger(distribution,account_code)");
                    st.execute("CREATE INDEX IF NOT EXISTS accounts_name ON accounts(name COLLATE NOCASE)");
                    st.execute("CREATE TABLE IF NOT EXISTS masters (table_name TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, raw_json TEXT NOT NULL, PRIMARY KEY(table_name,code))");
                    st.execute("CREATE TABLE IF NOT EXISTS metadata (\"key\" TEXT PRIMARY KEY, \"value\" TEXT NOT NULL)");
                }
                try (PreparedStatement ps = db.prepareStatement("INSERT INTO accounts(code,name,distribution,raw_json) VALUES(?,?,?,?)")) {
                    for (Object o : (List<?>) data.get("accounts")) { Map<String, Object> r = asMap(o);
                        exec(ps, r.get("cc"), r.get("cn"), r.getOrDefault("dcode", ""), toJson(r)); }
                }
                try (PreparedStatement ps = db.prepareStatement("INSERT INTO ledger(account_code,distribution,date_value,debit,credit,raw_json) VALUES(?,?,?,?,?,?)")) {
                    for (Object o : (List<?>) data.get("ledger")) { Map<String, Object> r = asMap(o);
                        exec(ps, r.get("cc"), r.getOrDefault("dcode", ""), r.getOrDefault("date", ""),
                                ((BigDecimal) r.get("debit")).doubleValue(), ((BigDecimal) r.get("credit")).doubleValue(), toJson(r)); }
                }
                try (PreparedStatement ps = db.prepareStatement("INSERT INTO masters(table_name,code,name,raw_json) VALUES(?,?,?,?)")) {
                    for (String table : new String[]{"ac", "an"})
                        for (Object o : (List<?>) data.get(table)) { Map<String, Object> r = asMap(o); exec(ps, table, r.get("code"), r.get("name"), toJson(r)); }
                }
                try (PreparedStatement ps = db.prepareStatement("INSERT INTO metadata(\"key\",\"value\") VALUES(?,?)")) {
                    exec(ps, "sql_database_name", name);
                }
                db.commit();
            }
            return gzip(Files.readAllBytes(file));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static void exec(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
    }

    private static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(raw); }
        return bytes.toByteArray();
    }

    private static String hex(SecureRandom random, int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b); // lowercase
    }

    // ---- tiny JSON: objects, arrays, strings and numbers (BigDecimal); the data file has no true/false/null ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

    private static String toJson(Object v) {
        if (v instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        if (v instanceof BigDecimal d) return d.toPlainString();
        StringJoiner j;
        if (v instanceof Map<?, ?> m) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : m.entrySet()) j.add(toJson(e.getKey()) + ":" + toJson(e.getValue()));
            return j.toString();
        }
        j = new StringJoiner(",", "[", "]");
        for (Object o : (List<?>) v) j.add(toJson(o));
        return j.toString();
    }

    private static final class JsonParser {
        private final String s;
        private int i;
        JsonParser(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            skip();
            if (i != s.length()) throw error("trailing text");
            return v;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (peek('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip() && peek('}')) return m;
                do { skip(); String k = string(); skip(); expect(':'); m.put(k, value()); skip(); } while (peek(','));
                expect('}');
                return m;
            }
            if (peek('[')) {
                List<Object> l = new ArrayList<>();
                if (skip() && peek(']')) return l;
                do { l.add(value()); skip(); } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error("unexpected '" + c + "'");
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e); // \" \\ \/
            }
        }

        private boolean skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return true; }
        private boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!peek(c)) throw error("expected '" + c + "'"); }
        private IllegalArgumentException error(String what) { return new IllegalArgumentException("standin data JSON: " + what + " at " + i); }
    }
}
