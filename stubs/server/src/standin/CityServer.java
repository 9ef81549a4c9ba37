/*
 * Stand-in for the city's web server, written for this project from the app's callers so the
 * app and its tests have something to talk to. It is NOT the real server and holds none of its
 * code: it keeps its own small data (stubs/server/seed.txt) and keeps accounts, devices,
 * requests and research answers in memory while it runs.
 *
 * Run from the project root:  java stubs/server/src/standin/CityServer.java [port] [seed file]
 * It listens on 127.0.0.1 only (default port 18090) and answers the paths under /server/ that
 * the app calls, plus /files/<name> for pictures. Plain JDK 17, no libraries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CityServer {

    static final int PORT = 18090;
    static final String SEED = "stubs/server/seed.txt";
    static final int PAGE_SIZE = 5;
    static final DateTimeFormatter SEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private static CityServer instance;

    // ---- seed data (read once, never changed) ----
    record District(int id, int city, String name) {}
    record Entity(int id, int city, int anonymous, String name, String description) {}
    record News(int id, int city, int entity, LocalDateTime time, String colour, String text) {
        String image() { return colour.isEmpty() ? "" : "noticia-" + id + ".png"; }
    }
    record Research(int id, int city, int entity, String title, String question, List<String> responses) {}

    private final Map<Integer, String> cities = new LinkedHashMap<>();
    private final List<District> districts = new ArrayList<>();
    private final Map<String, Integer> ceps = new HashMap<>();
    private final Map<Integer, String> reasons = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<News> news = new ArrayList<>();
    private final Map<Integer, Research> researches = new LinkedHashMap<>();

    // ---- state received while running ----
    static final class Req {
        final Map<String, String> fields = new LinkedHashMap<>(); // data[Request][...] by inner name
        String protocol, account, date, photo = "";
        final List<Map<String, Object>> statuses = new ArrayList<>();
    }
    private final Map<String, String> passwords = new HashMap<>();       // e-mail -> SHA-256 hex
    private final Map<String, String> tokens = new HashMap<>();          // token -> e-mail
    private final Map<String, Map<String, String>> deviceMap = new LinkedHashMap<>();
    private final List<Req> requestList = new ArrayList<>();
    private final Map<String, Integer> answers = new HashMap<>();        // "research|e-mail" -> answer id
    private final Map<String, Integer> answerChoice = new HashMap<>();   // same key -> response number
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private int protocolSeq, statusSeq, answerSeq;

    private final SecureRandom random = new SecureRandom();
    private final String base;
    private HttpServer http;
    private ExecutorService pool;

    private CityServer(int port) {
        this.base = "http://localhost:" + port + "/";
    }

    // ======================= public API =======================

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path seed = Path.of(args.length > 1 ? args[1] : SEED);
        start(port, seed);
        System.out.println("Stand-in city server on http://127.0.0.1:" + port + "/ (seed " + seed + "); Ctrl-C stops it.");
    }

    /** Starts the shared server on 127.0.0.1:18090 unless this class already did; null if another copy holds the port. */
    public static synchronized CityServer ensureRunning() {
        if (instance == null) {
            try {
                instance = start(PORT, Path.of(SEED));
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException)) throw e;
            }
        }
        return instance;
    }

    public static CityServer start(int port, Path seed) {
        System.setProperty("java.awt.headless", "true");
        CityServer s = new CityServer(port);
        try {
            s.load(seed);
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "city-server");
                t.setDaemon(true);
                return t;
            });
            h.setExecutor(s.pool);
            h.createContext("/", s::serve);
            h.start();
            s.http = h;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (CityServer.class) {
            if (instance == this) instance = null;
        }
    }

    public synchronized Map<String, Map<String, String>> devices() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        deviceMap.forEach((k, v) -> copy.put(k, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
        return Collections.unmodifiableMap(copy);
    }

    public synchronized List<Map<String, String>> requests() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Req r : requestList) {
            Map<String, String> m = new LinkedHashMap<>(r.fields);
            m.put("protocol", r.protocol);
            m.put("account", r.account);
            m.put("photo", r.photo.isEmpty() ? "" : base + "files/" + r.photo);
            copy.add(Collections.unmodifiableMap(m));
        }
        return Collections.unmodifiableList(copy);
    }

    // ======================= seed =======================

    private void load(Path seed) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
            try {
                switch (f[0]) {
                    case "city" -> cities.put(num(f[1]), f[2]);
                    case "district" -> districts.add(new District(num(f[1]), num(f[2]), f[3]));
                    case "cep" -> ceps.put(digits(f[1]), num(f[2]));
                    case "reason" -> reasons.put(num(f[1]), f[2]);
                    case "entity" -> entities.put(num(f[1]), new Entity(num(f[1]), num(f[2]), num(f[3]), f[4], f[5]));
                    case "news" -> news.add(new News(num(f[1]), num(f[2]), num(f[3]),
                            LocalDateTime.parse(f[4], SEED_TIME), f[5].equals("-") ? "" : f[5], f[6]));
                    case "research" -> researches.put(num(f[1]), new Research(num(f[1]), num(f[2]), num(f[3]), f[4], f[5],
                            List.of(f).subList(6, Math.min(f.length, 11))));
                    default -> throw new IllegalArgumentException("unknown kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(seed + ":" + lineNo + ": bad record (" + e.getMessage() + "): " + line, e);
            }
        }
        news.sort(Comparator.comparing(News::time).thenComparing(News::id).reversed());
        for (News n : news) {
            if (!n.colour().isEmpty()) putFile(n.image(), png(Color.decode(n.colour())), "image/png");
        }
    }

    private static byte[] png(Color colour) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void putFile(String name, byte[] bytes, String type) {
        files.put(name, bytes);
        fileTypes.put(name, type);
    }

    // ======================= HTTP =======================

    record Reply(int status, String type, byte[] body) {
        static Reply json(Object value) { return json(200, value); }
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Reply NOT_FOUND = Reply.json(404, obj("success", false, "error", "Não encontrado."));

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("success", false, "error", "Erro interno: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String method = ex.getRequestMethod();
        if (p.length == 2 && p[0].equals("files")) {
            if (!method.equals("GET") && !method.equals("HEAD")) return notAllowed();
            synchronized (this) {
                byte[] b = files.get(p[1]);
                return b == null ? NOT_FOUND : new Reply(200, fileTypes.get(p[1]), b);
            }
        }
        if (p.length < 2 || !p[0].equals("server")) return NOT_FOUND;
        String op = p[1];
        int args = p.length - 2;
        boolean isGet = switch (op) {
            case "cep", "news", "newsDetails", "reasons", "canRequest" -> true;
            default -> false;
        };
        int[] argCounts = switch (op) {
            case "createAccount", "login", "addDevice", "reasons", "protocols" -> new int[] {0};
            case "cep", "newsDetails", "canRequest", "addRequest", "protocolDetails", "researches", "research" -> new int[] {1};
            case "news", "answerResearch" -> new int[] {2};
            default -> null;
        };
        if (argCounts == null || args != argCounts[0]) return NOT_FOUND;
        if (isGet ? !(method.equals("GET") || method.equals("HEAD")) : !method.equals("POST")) return notAllowed();
        // The path arguments other than a CEP are whole numbers; anything else names nothing.
        int a1 = 0, a2 = 0;
        if (!op.equals("cep")) {
            try {
                if (args > 0) a1 = Integer.parseInt(p[2]);
                if (args > 1) a2 = Integer.parseInt(p[3]);
            } catch (NumberFormatException e) {
                return NOT_FOUND;
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        Upload upload = isGet ? null : readBody(ex, form);
        synchronized (this) {
            return switch (op) {
                case "createAccount" -> createAccount(form);
                case "login" -> login(form);
                case "cep" -> cep(p[2]);
                case "news" -> newsPage(a1, a2);
                case "newsDetails" -> newsDetails(a1);
                case "addDevice" -> addDevice(form);
                case "reasons" -> reasons();
                case "canRequest" -> canRequest(a1);
                case "addRequest" -> addRequest(a1, form, upload);
                case "protocols" -> protocols(form);
                case "protocolDetails" -> protocolDetails(p[2], form);
                case "researches" -> researchList(a1, form);
                case "research" -> research(a1);
                case "answerResearch" -> answerResearch(a1, a2, form);
                default -> NOT_FOUND;
            };
        }
    }

    private static Reply notAllowed() {
        return Reply.json(405, obj("success", false, "error", "Método não permitido."));
    }

    // ======================= endpoints =======================

    private Reply createAccount(Map<String, String> form) {
        String email = form.getOrDefault("Account.email", "").strip().toLowerCase();
        String password = form.getOrDefault("Account.password", "");
        String confirm = form.getOrDefault("Account.password_confirm", "");
        String source = null, message = null;
        if (email.isEmpty()) { source = "email"; message = "Informe o e-mail."; }
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { source = "email"; message = "E-mail inválido."; }
        else if (passwords.containsKey(email)) { source = "email"; message = "Este e-mail já está cadastrado."; }
        else if (password.isEmpty()) { source = "password"; message = "Informe a senha."; }
        else if (password.length() < 6) { source = "password"; message = "A senha deve ter pelo menos 6 caracteres."; }
        else if (!confirm.equals(password)) { source = "password_confirm"; message = "A confirmação não confere com a senha."; }
        if (source != null) return Reply.json(obj("success", false, "error", obj("source", source, "message", message)));
        passwords.put(email, sha256(password));
        return Reply.json(obj("success", true, "token", newToken(email)));
    }

    private Reply login(Map<String, String> form) {
        String email = form.getOrDefault("Account.email", "").strip().toLowerCase();
        String password = form.getOrDefault("Account.password", "");
        if (email.isEmpty() || password.isEmpty()) return fail("Informe o e-mail e a senha.");
        if (!passwords.containsKey(email)) return fail("E-mail não cadastrado.");
        if (!passwords.get(email).equals(sha256(password))) return fail("Senha incorreta.");
        return Reply.json(obj("success", true, "token", newToken(email)));
    }

    private Reply cep(String typed) {
        Integer city = ceps.get(digits(typed));
        if (city == null) return Reply.json(obj("success", false));
        List<Object> list = new ArrayList<>();
        for (District d : districts) if (d.city() == city) list.add(obj("id", d.id(), "nome", d.name()));
        return Reply.json(obj("success", true, "cidade_id", city, "cidade", cities.get(city), "bairros", list));
    }

    private Reply newsPage(int city, int page) {
        List<Object> list = new ArrayList<>();
        List<News> ofCity = news.stream().filter(n -> n.city() == city).toList();
        LocalDateTime now = LocalDateTime.now();
        for (int i = Math.max(page, 0) * PAGE_SIZE; page >= 0 && i < ofCity.size() && list.size() < PAGE_SIZE; i++) {
            News n = ofCity.get(i);
            list.add(obj("News", obj("id", n.id(), "text", n.text(), "time_diff", timeDiff(n.time(), now),
                            "image", n.image(), "picture", n.image().isEmpty() ? "" : base + "files/" + n.image()),
                    "Entity", obj("name", entityName(n.entity()))));
        }
        return Reply.json(list);
    }

    private Reply newsDetails(int id) {
        for (News n : news) {
            if (n.id() == id) {
                return Reply.json(obj("News", obj("image", n.image().isEmpty() ? "" : base + "files/" + n.image(),
                                "date", n.time().format(SHOWN_TIME), "text", n.text()),
                        "Entity", obj("name", entityName(n.entity()))));
            }
        }
        return NOT_FOUND;
    }

    private Reply addDevice(Map<String, String> form) {
        Map<String, String> device = new LinkedHashMap<>();
        form.forEach((k, v) -> { if (k.startsWith("Device.")) device.put(k.substring(7), v); });
        device.put("token", form.getOrDefault("Account.token", ""));
        String uuid = device.getOrDefault("uuid", "").strip();
        if (uuid.isEmpty()) return fail("Dispositivo sem identificador (uuid).");
        deviceMap.put(uuid, device);
        return Reply.json(obj("success", true));
    }

    private Reply reasons() {
        List<Object> list = new ArrayList<>();
        reasons.forEach((id, name) -> list.add(obj("Reason", obj("id", id, "name", name))));
        return Reply.json(list);
    }

    private Reply canRequest(int city) {
        List<Object> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.city() == city) {
                list.add(obj("Entity", obj("id", e.id(), "name", e.name(), "description", e.description(),
                        "flag_anonymous", e.anonymous())));
            }
        }
        return Reply.json(list);
    }

    private Reply addRequest(int city, Map<String, String> form, Upload upload) {
        String account = tokens.get(form.getOrDefault("Account.token", ""));
        if (account == null) return fail("Sessão inválida. Entre novamente na sua conta.");
        Map<String, String> fields = new LinkedHashMap<>();
        form.forEach((k, v) -> { if (k.startsWith("Request.")) fields.put(k.substring(8), v.strip()); });
        Entity entity = entities.get(intOr(fields.get("entity_id"), -1));
        if (!reasons.containsKey(intOr(fields.get("reason_id"), -1))) return fail("Escolha um motivo válido para a solicitação.");
        if (entity == null || entity.city() != city) return fail("Escolha um órgão válido desta cidade.");
        if (fields.getOrDefault("description", "").isEmpty()) return fail("Descreva a solicitação.");
        if (fields.getOrDefault("address", "").isEmpty()) return fail("Informe o endereço da solicitação.");
        fields.put("city_id", Integer.toString(city));
        Req r = new Req();
        r.fields.putAll(fields);
        LocalDateTime now = LocalDateTime.now();
        r.protocol = String.format("%d%05d", now.getYear(), ++protocolSeq);
        r.account = account;
        r.date = now.format(SHOWN_TIME);
        if (upload != null && upload.bytes().length > 0) {
            String type = imageType(upload.bytes(), upload.type());
            r.photo = "solicitacao-" + r.protocol + (type.equals("image/png") ? ".png" : ".jpg");
            putFile(r.photo, upload.bytes(), type);
        }
        r.statuses.add(obj("id", ++statusSeq, "status", 0, "message", "Solicitação recebida", "date", r.date));
        requestList.add(r);
        return Reply.json(obj("success", true, "protocol", r.protocol));
    }

    private Reply protocols(Map<String, String> form) {
        String account = tokens.get(form.getOrDefault("Account.token", ""));
        if (account == null) return fail("Sessão inválida. Entre novamente na sua conta.");
        List<Object> list = new ArrayList<>();
        for (Req r : requestList) if (r.account.equals(account)) list.add(r.protocol);
        return Reply.json(obj("success", true, "protocols", list));
    }

    private Reply protocolDetails(String number, Map<String, String> form) {
        String account = tokens.get(form.getOrDefault("Account.token", ""));
        Req found = null;
        for (Req r : requestList) if (r.protocol.equals(number) && r.account.equals(account)) found = r;
        String[] who = {"requestor_name", "requestor_cpf", "requestor_rg", "requestor_address",
                "requestor_ddd", "requestor_telephone", "requestor_ddd2", "requestor_cellphone"};
        Map<String, Object> req = obj("id", found == null ? 0 : Integer.parseInt(found.protocol));
        if (found == null) {
            for (String k : new String[] {"date", "photo", "description", "address"}) req.put(k, "");
            for (String k : who) req.put(k, "");
            return Reply.json(obj("Request", req, "Reason", obj("name", ""), "RequestStatus", List.of()));
        }
        req.put("date", found.date);
        req.put("photo", found.photo.isEmpty() ? "" : base + "files/" + found.photo);
        req.put("description", found.fields.get("description"));
        req.put("address", found.fields.get("address"));
        boolean anonymous = "1".equals(found.fields.get("flag_anonymous"));
        for (String k : who) {
            String v = found.fields.getOrDefault(k, "");
            req.put(k, anonymous || v.isEmpty() ? null : v);
        }
        String reason = reasons.getOrDefault(intOr(found.fields.get("reason_id"), -1), "");
        return Reply.json(obj("Request", req, "Reason", obj("name", reason), "RequestStatus", new ArrayList<>(found.statuses)));
    }

    private Reply researchList(int city, Map<String, String> form) {
        String account = tokens.get(form.getOrDefault("Account.token", ""));
        if (account == null) return fail("Sessão inválida. Entre novamente na sua conta.");
        List<Object> list = new ArrayList<>();
        for (Research r : researches.values()) {
            if (r.city() != city) continue;
            list.add(obj("Research", obj("id", r.id(), "title", r.title()),
                    "Entity", obj("name", entityName(r.entity())),
                    "ResearchResponse", obj("id", answers.get(r.id() + "|" + account))));
        }
        return Reply.json(list);
    }

    private Reply research(int id) {
        Research r = researches.get(id);
        if (r == null) return NOT_FOUND;
        Map<String, Object> m = obj("id", r.id(), "title", r.title(), "question", r.question());
        for (int i = 0; i < 5; i++) m.put("response_" + (i + 1), i < r.responses().size() ? r.responses().get(i) : "");
        return Reply.json(obj("Research", m));
    }

    private Reply answerResearch(int id, int response, Map<String, String> form) {
        String account = tokens.get(form.getOrDefault("Account.token", ""));
        Research r = researches.get(id);
        if (account == null) return fail("Sessão inválida. Entre novamente na sua conta.");
        if (r == null) return fail("Pesquisa não encontrada.");
        if (response < 1 || response > r.responses().size()) return fail("Resposta inválida.");
        String key = id + "|" + account;
        if (answers.containsKey(key)) return fail("Você já respondeu esta pesquisa.");
        answers.put(key, ++answerSeq);
        answerChoice.put(key, response);
        return Reply.json(obj("success", true));
    }

    // ======================= helpers =======================

    private static Reply fail(String message) {
        return Reply.json(obj("success", false, "error", message));
    }

    private String newToken(String email) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, email);
        return token;
    }

    private String entityName(int id) {
        Entity e = entities.get(id);
        return e == null ? "" : e.name();
    }

    static String timeDiff(LocalDateTime then, LocalDateTime now) {
        long min = Duration.between(then, now).toMinutes();
        if (min < 1) return "agora mesmo";
        if (min < 60) return plural(min, "minuto", "minutos");
        if (min < 60 * 24) return plural(min / 60, "hora", "horas");
        long days = min / (60 * 24);
        if (days < 30) return plural(days, "dia", "dias");
        if (days < 365) return plural(days / 30, "mês", "meses");
        return plural(days / 365, "ano", "anos");
    }

    private static String plural(long n, String one, String many) {
        return "há " + n + " " + (n == 1 ? one : many);
    }

    /** A JPEG or PNG is recognised by its first bytes; otherwise the type the client gave is kept. */
    private static String imageType(byte[] b, String given) {
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        return given == null || given.isBlank() ? "image/jpeg" : given;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int num(String s) {
        return Integer.parseInt(s.strip());
    }

    private static int intOr(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ======================= request bodies =======================

    record Upload(byte[] bytes, String type) {}

    /**
     * Reads a url-encoded or multipart body into form ("data[Group][name]" becomes "Group.name",
     * other names are kept as they are) and returns the part named "file", if any.
     */
    private static Upload readBody(HttpExchange ex, Map<String, String> form) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/form-data")) return multipart(body, param(type, "boundary"), form);
        for (String pair : text(body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(fieldName(k), v);
        }
        return null;
    }

    private static String fieldName(String k) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("data\\[([^\\]]*)\\]\\[([^\\]]*)\\]").matcher(k);
        return m.matches() ? m.group(1) + "." + m.group(2) : k;
    }

    /** Value of a header parameter such as boundary=... or name="...", or "" when absent. */
    private static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Upload multipart(byte[] body, String boundary, Map<String, String> form) {
        if (boundary.isEmpty()) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Upload upload = null;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) { at = next; continue; }
            String headers = text(java.util.Arrays.copyOfRange(body, start, headEnd));
            int end = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4; // drop the CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            String disposition = "", partType = "";
            for (String h : headers.split("\r\n")) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String hn = h.substring(0, c).strip().toLowerCase();
                if (hn.equals("content-disposition")) disposition = h.substring(c + 1);
                if (hn.equals("content-type")) partType = h.substring(c + 1).strip();
            }
            String name = param(disposition, "name");
            if (name.equals("file")) upload = new Upload(content, partType.replaceAll(";.*", "").strip());
            else if (!name.isEmpty()) form.put(fieldName(name), text(content));
            at = next;
        }
        return upload;
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 (what some clients send for text parts). */
    private static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ======================= JSON writer =======================

    static final class Json {
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) sb.append("null");
            else if (v instanceof Boolean || v instanceof Number) sb.append(v);
            else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    string(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List<?> l) {
                sb.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(',');
                    write(sb, l.get(i));
                }
                sb.append(']');
            } else string(sb, v.toString());
        }

        private static void string(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }
}
