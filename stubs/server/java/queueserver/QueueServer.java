// Part of the stand-in for the queue system's servers (see README, "Stand-ins").
package queueserver;

import static queueserver.Codec.KEY;
import static queueserver.Codec.KEY2;
import static queueserver.Codec.decrypt;
import static queueserver.Codec.field;
import static queueserver.Codec.u;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the QueueBee queue system's servers that the app's QWebApi URLs address: accounts (auth2),
 * countries (mobileq), branch info (info-XX), recent visits (trans-XX), the gateway (gtw1), the branch machine
 * nodes and support. HTTPS on 127.0.0.1 (host names reach it through a hosts file), one server per port, every
 * reply computed from the data file and the state kept in memory. A plain HTTP admin port plays the branches'
 * side: a counter calling the next number, a ticket machine printing a paper number, the minimum app version.
 */
public final class QueueServer {

    public static final int ADMIN_PORT = 20999;
    private static final String GUEST = "dummy@acc";
    private static final String PASSWORD = "queuebee";

    public record Account(String name, String phone, String password) {
    }

    public record Comment(String name, String email, String phone, String title, String comment) {
    }

    public record PaperTicket(String qno, String qinfo) {
    }

    private static QueueServer running;

    private final Store store;
    private final List<HttpServer> servers = new ArrayList<>();
    private boolean supportDown;
    private final Map<String, Integer> requests = new HashMap<>();

    private QueueServer(Store store) {
        this.store = store;
    }

    public static synchronized QueueServer start(String dataFile) {
        if (running == null) {
            QueueServer s = null;
            try {
                s = new QueueServer(Store.load(Path.of(dataFile)));
                s.listen();
            } catch (IOException | GeneralSecurityException e) {
                if (s != null) {
                    s.servers.forEach(x -> x.stop(0));
                }
                throw new IllegalStateException("queue server: " + e.getMessage(), e);
            }
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        String data = args.length > 0 ? args[0] : System.getProperty("qb.data", "stubs/server/data.txt");
        QueueServer s = start(data);
        System.out.println("queue server: https on 127.0.0.1 ports " + s.ports() + ", admin http on 127.0.0.1:" + ADMIN_PORT);
        Thread.currentThread().join();
    }

    private void listen() throws IOException, GeneralSecurityException {
        String keystore = System.getProperty("qb.keystore");
        if (keystore == null) {
            throw new IOException("System property qb.keystore (JKS keystore) is not set");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "queueserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int port : store.httpsPorts()) {
            HttpsServer h = HttpsServer.create(new InetSocketAddress(loopback, port), 50);
            h.setHttpsConfigurator(new HttpsConfigurator(ssl));
            h.createContext("/", this::serve);
            h.setExecutor(pool);
            h.start();
            servers.add(h);
        }
        HttpServer admin = HttpServer.create(new InetSocketAddress(loopback, ADMIN_PORT), 50);
        admin.createContext("/", this::admin);
        admin.setExecutor(pool);
        admin.start();
        servers.add(admin);
    }

    public List<Integer> ports() {
        List<Integer> ports = new ArrayList<>();
        servers.forEach(s -> ports.add(s.getAddress().getPort()));
        return ports;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            Map<String, String> q = Codec.query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                Codec.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            reply = route(path, host, q);
        } catch (RuntimeException e) {
            reply = "ER" + e;
        }
        System.out.println("queue server :" + ex.getLocalAddress().getPort() + " " + ex.getRequestMethod() + " " + path
                + " -> " + (reply == null ? "404" : reply.split("\n", 2)[0]));
        send(ex, reply);
    }

    private void admin(HttpExchange ex) throws IOException {
        Map<String, String> q = Codec.query(ex.getRequestURI().getRawQuery());
        String reply;
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/next" -> reply = "OK&qno=" + callNext(q.getOrDefault("tag", ""), toInt(q.get("serv"), 0),
                        q.getOrDefault("counter", "Counter 1"));
                case "/paper" -> {
                    PaperTicket p = printPaperTicket(q.getOrDefault("tag", ""), toInt(q.get("serv"), 0));
                    reply = "OK&qno=" + p.qno() + "&qinfo=" + p.qinfo();
                }
                case "/minver" -> {
                    setMinVersion(toInt(q.get("v"), 1));
                    reply = "OK&v=" + toInt(q.get("v"), 1);
                }
                default -> reply = null;
            }
        } catch (IllegalArgumentException e) {
            reply = "ER" + e.getMessage();
        }
        System.out.println("queue server admin " + ex.getRequestURI() + " -> " + reply);
        send(ex, reply);
    }

    private static void send(HttpExchange ex, String reply) throws IOException {
        byte[] body = (reply == null ? "ERUnknown request!" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String x1(Map<String, String> q, String key) {
        return decrypt(q.get(key), KEY);
    }

    private synchronized String route(String path, String host, Map<String, String> q) {
        requests.merge(path, 1, Integer::sum);
        return switch (path) {
            case "/ath_cust_register_ex_m.php" -> register(q);
            case "/ath_login_m.php" -> login(q);
            case "/ath_reset_pass.php" -> resetPassword(q);
            case "/ath_cust_updateinfo_gen.php" -> updateInfo(q);
            case "/ath_cust_updateinfo_pass.php" -> updatePassword(q);
            case "/getavailablecountries.php" -> countries();
            case "/getcountryinfo.php" -> countryInfo(q);
            case "/bri_getallbranchcategory.php" -> categories();
            case "/bri_getallbranches.php" -> branches(country(q, host), 0);
            case "/bri_getallbranchesinfo.php" -> branches(country(q, host), 1);
            case "/bri_getallbranchesqstatus.php" -> branches(country(q, host), 2);
            case "/bri_isratedbranch.php" -> like(q, false);
            case "/bri_ratebranch.php" -> like(q, true);
            case "/trs_getmytrans.php" -> recentVisits(q, host);
            case "/rsv_resolve_machine_id.php" -> resolved(store.branch(toInt(q.get("id"), 0)), "ERBranch not found!");
            case "/rsv_resolve_tag.php" -> resolved(store.branchByTag(q.getOrDefault("tag", "")), "ERUnknown tag!");
            case "/rsv_pull_q_info.php" -> pullQInfo(q);
            case "/gtw_gettagservices.php" -> tagServices(q);
            case "/gtw_getqueueno.php" -> queueNumber(q);
            case "/gtw_pingstatus.php" -> pingStatus(q);
            case "/gtw_webrequest2machine.php" -> machineRequest(q, host);
            case "/comment" -> supportDown ? null : comment(q);
            default -> null;
        };
    }

    // ---------------------------------------------------------------- accounts (auth2)

    private String register(Map<String, String> q) {
        String email = x1(q, "l");
        if (store.accounts.containsKey(email)) {
            return "ERUser already registered!";
        }
        store.accounts.put(email, new Account(x1(q, "n"), x1(q, "h"), x1(q, "p")));
        return "OK";
    }

    private String login(Map<String, String> q) {
        if (toInt(q.get("v"), 0) < store.minVersion) {
            return "RIA new version of QueueBee is available, please update to continue.";
        }
        String email = q.getOrDefault("l", "");
        Account a = store.accounts.get(email);
        if (a == null || !a.password().equals(x1(q, "p"))) {
            return "ERInvalid email or password!";
        }
        return "OK&l=" + email + "&n=" + u(a.name()) + "&h=" + u(a.phone());
    }

    private String resetPassword(Map<String, String> q) {
        String email = x1(q, "l");
        if (store.accounts.containsKey(email)) {
            store.resetRequests.add(email);
        }
        return "OK";
    }

    private String updateInfo(Map<String, String> q) {
        String email = x1(q, "l");
        Account a = store.accounts.get(email);
        if (a == null) {
            return "ERAccount not found!";
        }
        store.accounts.put(email, new Account(x1(q, "n"), x1(q, "h"), a.password()));
        return "OK";
    }

    private String updatePassword(Map<String, String> q) {
        String email = x1(q, "l");
        Account a = store.accounts.get(email);
        if (a == null) {
            return "ERAccount not found!";
        }
        // p was Uri.encode'd before being added to the query: still percent-encoded once more
        store.accounts.put(email, new Account(a.name(), a.phone(), decrypt(Codec.decode(q.get("p")), KEY)));
        return "OK";
    }

    // ---------------------------------------------------------------- countries (mobileq)

    private String countries() {
        StringBuilder sb = new StringBuilder("OK");
        for (Store.Country c : store.countries) {
            sb.append("\n&c=").append(c.code).append("&n=").append(u(c.name));
        }
        return sb.toString();
    }

    private String countryInfo(Map<String, String> q) {
        Store.Country c = store.country(q.getOrDefault("country", ""));
        return c == null ? "ERCountry not supported!" : "OK&brs=" + c.infoHost + "&trs=" + c.transHost;
    }

    /** The country param, else the XX of an info-XX / trans-XX host name. */
    private Store.Country country(Map<String, String> q, String host) {
        String code = q.get("country");
        if ((code == null || code.isEmpty()) && host.indexOf('-') > 0 && host.indexOf('.') > host.indexOf('-')) {
            code = host.substring(host.indexOf('-') + 1, host.indexOf('.'));
        }
        return code == null ? null : store.country(code);
    }

    // ---------------------------------------------------------------- branches (info-XX)

    private String categories() {
        StringBuilder sb = new StringBuilder("OK");
        for (int type = 0; type <= 2; type++) {
            for (Store.Category c : store.categories) {
                if (c.type == type) {
                    sb.append("\n&i=").append(c.id).append("&t=").append(c.type).append("&n=").append(u(c.name))
                            .append("&m=").append(c.image);
                }
            }
        }
        return sb.toString();
    }

    /** kind 0: basic list, 1: location and category info, 2: queue status. */
    private String branches(Store.Country country, int kind) {
        if (country == null) {
            return "ERCountry not supported!";
        }
        StringBuilder sb = new StringBuilder("OK");
        for (Store.Branch b : store.branches) {
            if (!b.country.equalsIgnoreCase(country.code)) {
                continue;
            }
            sb.append("\n&i=").append(b.machineId);
            if (kind == 0) {
                sb.append("&n=").append(u(b.name)).append("&k=").append(u(b.keyword)).append("&a=").append(u(b.address))
                        .append("&x=").append(b.maxKm).append("&v=").append(b.waitVsKm);
            } else if (kind == 1) {
                sb.append("&d=").append(b.lat).append("&g=").append(b.lng).append("&c=").append(b.clientId)
                        .append("&r=").append(b.industry).append("&u=").append(u(b.website));
            } else {
                int waiting = Store.waiting(b);
                int estSecs = 0;
                for (Store.Service s : b.services) {
                    estSecs = Math.max(estSecs, s.waiting.size() * s.avgSecs);
                }
                int status = !b.open || b.services.isEmpty() ? 1 : waiting >= 10 ? 2 : 3;
                sb.append("&w=").append(waiting).append("&t=").append(b.open ? estSecs : 0)
                        .append("&l=").append(store.likes.getOrDefault(b.machineId, Set.of()).size()).append("&s=").append(status);
            }
        }
        return sb.toString();
    }

    private String like(Map<String, String> q, boolean rate) {
        String email = decrypt(q.get("l"), KEY2);
        Store.Branch b = store.branch(toInt(q.get("b"), 0));
        if (b == null) {
            return "ERBranch not found!";
        }
        Set<String> set = store.likes.computeIfAbsent(b.machineId, k -> new HashSet<>());
        if (rate) {
            if (email.isEmpty() || email.equals(GUEST)) {
                return "ERPlease sign in first!";
            }
            if ("1".equals(q.get("g"))) {
                set.add(email);
            } else {
                set.remove(email);
            }
        }
        return "OK&r=" + (set.contains(email) ? 1 : 0) + "&l=" + set.size();
    }

    // ---------------------------------------------------------------- recent visits (trans-XX)

    private String recentVisits(Map<String, String> q, String host) {
        String email = decrypt(q.get("l"), KEY2);
        Store.Country country = country(Map.of(), host);
        int max = toInt(q.get("t"), 20);
        StringBuilder sb = new StringBuilder("OK");
        for (int i = store.tickets.size() - 1; i >= 0 && max > 0; i--) {
            Store.Ticket t = store.tickets.get(i);
            if (email.isEmpty() || !t.email.equals(email) || (country != null && !t.branch.country.equalsIgnoreCase(country.code))) {
                continue;
            }
            sb.append("\n&i=").append(t.branch.machineId).append("&tag=").append(t.branch.tag).append("&n=").append(u(t.branch.name))
                    .append("&dn=").append(u(t.branch.name)).append("&q=").append(t.qno).append("&tm=").append(t.issued)
                    .append("&tr=").append(t.transId).append("&s=").append(u(t.service.name));
            max--;
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- gateway (gtw1)

    private static String resolved(Store.Branch b, String error) {
        if (b == null) {
            return error;
        }
        return "OK&i=" + b.machineId + "&tag=" + b.tag + "&node=" + b.node + "&n=" + u(b.name) + "&a=" + u(b.address);
    }

    private String pullQInfo(Map<String, String> q) {
        Store.Ticket t = store.paperTickets.get(q.getOrDefault("qinfo", ""));
        return t == null ? "ERUnknown ticket!" : resolved(t.branch, "ERUnknown ticket!");
    }

    // ---------------------------------------------------------------- branch machine nodes

    private String record(Store.Ticket t) {
        Store.Branch b = t.branch;
        int ahead = Store.ahead(t);
        return "OK&svrstts=1&qno=" + t.qno + "&transid=" + t.transId + "&deptnm=" + u(b.name) + "&deptid=" + t.service.deptId
                + "&servid=" + t.service.id + "&servnm=" + u(t.service.name) + "&stts=" + t.status + "&curno=" + t.service.current
                + "&ttlwait=" + ahead + "&tag=" + b.tag + "&nAw=" + b.away + "&nRd=" + b.ready + "&mRd=" + u(b.msgComeBack)
                + "&mAw=" + u(b.msgAway) + "&mGn=" + u(b.msgReady) + (t.status == 1 ? "&wsttnm=" + u(t.counter) : "")
                + "&estwaittm=" + (ahead * t.service.avgSecs + 59) / 60 + "&istm=" + t.issued;
    }

    private String tagServices(Map<String, String> q) {
        Store.Branch b = store.branchByTag(x1(q, "tag"));
        if (b == null) {
            return "ERUnknown tag!";
        }
        StringBuilder sb = new StringBuilder("OK&n=").append(u(b.name));
        String gs = "\u001D";
        for (Store.Service s : b.open ? b.services : List.<Store.Service>of()) {
            sb.append("\nS").append(gs).append(s.deptId).append(gs).append(s.id).append(gs).append(u(s.name)).append(gs)
                    .append(s.waiting.size()).append(gs).append(s.waiting.size() * s.avgSecs).append(gs).append(0).append(gs)
                    .append(s.current);
        }
        return sb.toString();
    }

    private String queueNumber(Map<String, String> q) {
        String email = x1(q, "user");
        if (email.isEmpty() || email.equals(GUEST)) {
            return "ERPlease sign in first!";
        }
        Store.Branch b = store.branchByTag(x1(q, "tag"));
        if (b == null) {
            return "ERUnknown tag!";
        }
        String[] data = q.getOrDefault("data", "").split("\u001F", -1);
        Store.Service s = data.length > 1 ? b.service(toInt(data[1], -1)) : null;
        if (!b.open || s == null) {
            return "ERService not available!";
        }
        Store.Ticket t = store.issue(b, s);
        t.email = email;
        t.name = x1(q, "name");
        t.phone = data.length > 2 ? data[2].replaceFirst("^\\^\\^", "") : "";
        t.uuid = q.getOrDefault("uuid", "");
        return record(t);
    }

    private String pingStatus(Map<String, String> q) {
        Store.Branch b = store.branchByTag(x1(q, "tag"));
        String qno = q.getOrDefault("queue", "");
        int serv = toInt(q.get("serv"), -1);
        for (int i = store.tickets.size() - 1; i >= 0 && b != null; i--) {
            Store.Ticket t = store.tickets.get(i);
            if (t.branch == b && t.service.id == serv && t.qno.equals(qno)) {
                return record(t);
            }
        }
        return "ERTicket not found!";
    }

    private String machineRequest(Map<String, String> q, String host) {
        String info = x1(q, "info");
        String email = x1(q, "user");
        switch (q.getOrDefault("cmd", "")) {
            case "MV": {
                Store.Ticket t = store.paperTickets.get(field(info, "qinfo"));
                if (t == null || !(host.isEmpty() || t.branch.nodeHost().equalsIgnoreCase(host)) || !(t.email.isEmpty() || t.email.equals(email))) {
                    return "ERUnknown ticket!";
                }
                t.email = email;
                t.name = x1(q, "name");
                t.uuid = q.getOrDefault("uuid", "");
                return record(t);
            }
            case "MQ": {
                Store.Branch b = store.branchByTag(x1(q, "tag"));
                int dept = toInt(field(info, "dept"), -1);
                String qno = field(info, "qno");
                for (Store.Ticket t : store.tickets) {
                    if (t.branch == b && t.service.deptId == dept && t.qno.equals(qno) && t.email.equals(email) && t.status == 0) {
                        store.cancel(t);
                        return "OK";
                    }
                }
                return "ERTicket not found!";
            }
            case "FB": {
                Store.Ticket t = store.ticket(toInt(field(info, "transid"), -1));
                if (t == null || t.status != 2 || t.cancelled || t.feedbackGiven) {
                    return "ERNo feedback required!";
                }
                Store.Branch b = t.branch;
                if (b.questions.isEmpty()) {
                    return "OK";
                }
                StringBuilder sb = new StringBuilder("OK\n&seq=0&bn=").append(u(b.name)).append("&tt=").append(u(b.feedbackTitle));
                int seq = 0;
                for (Store.Question qu : b.questions) {
                    sb.append("\n&seq=").append(++seq).append("&obj=").append(qu.obj).append("&qt=").append(qu.qType)
                            .append("&bt=").append(qu.btnType).append("&q=").append(u(qu.text)).append("&na=").append(qu.answers.size());
                    for (int a = 0; a < qu.answers.size(); a++) {
                        sb.append("&a").append(a).append('=').append(u(qu.answers.get(a)));
                    }
                }
                return sb.toString();
            }
            case "GQ": {
                int transId = toInt(field(info.split("\\|", 2)[0], "transid"), -1);
                Store.Ticket t = store.ticket(transId);
                if (t == null) {
                    return "ERTicket not found!";
                }
                store.feedbackAnswers.put(transId, info);
                t.feedbackGiven = true;
                return "OKThank you for your feedback!";
            }
            default:
                return "ERUnknown command!";
        }
    }

    // ---------------------------------------------------------------- support

    private String comment(Map<String, String> q) {
        String text = x1(q, "c");
        if (text.trim().isEmpty()) {
            return "ERComment required!";
        }
        store.comments.add(new Comment(x1(q, "n"), x1(q, "l"), x1(q, "h"), x1(q, "t"), text));
        return "OK";
    }

    // ---------------------------------------------------------------- host's part (admin) and read accessors

    /** A counter of the branch calls the next number of the service; returns the number now calling or "-". */
    public synchronized String callNext(String tag, int serviceId, String counter) {
        Store.Service s = service(tag, serviceId);
        Store.Ticket t = store.callNext(s, counter == null || counter.isEmpty() ? "Counter 1" : counter);
        return t == null ? "-" : t.qno;
    }

    /** The branch's ticket machine prints a number for nobody; qinfo is the code its QR carries. */
    public synchronized PaperTicket printPaperTicket(String tag, int serviceId) {
        Store.Service s = service(tag, serviceId);
        Store.Branch b = store.branchByTag(tag);
        if (!b.open) {
            throw new IllegalArgumentException("Service not available!");
        }
        Store.Ticket t = store.issue(b, s);
        t.paperCode = "QI-" + t.branch.machineId + "-" + t.qno + "-" + t.transId;
        store.paperTickets.put(t.paperCode, t);
        return new PaperTicket(t.qno, t.paperCode);
    }

    public synchronized void setMinVersion(int version) {
        store.minVersion = version;
    }

    /** The support server is out of service (its comment page is not found) while down. */
    public synchronized void setSupportDown(boolean down) {
        supportDown = down;
    }

    private Store.Service service(String tag, int serviceId) {
        Store.Branch b = store.branchByTag(tag);
        if (b == null) {
            throw new IllegalArgumentException("Unknown tag!");
        }
        Store.Service s = b.service(serviceId);
        if (s == null) {
            throw new IllegalArgumentException("Unknown service!");
        }
        return s;
    }

    /** How many requests of the path (e.g. "/ath_login_m.php") were served. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** email -> account. */
    public synchronized Map<String, Account> accounts() {
        return new LinkedHashMap<>(store.accounts);
    }

    /** Emails of password reset requests, in order. */
    public synchronized List<String> resetRequests() {
        return new ArrayList<>(store.resetRequests);
    }

    public synchronized List<Comment> comments() {
        return new ArrayList<>(store.comments);
    }

    /** transid -> the answers string as the app sent it. */
    public synchronized Map<Integer, String> feedbackAnswers() {
        return new LinkedHashMap<>(store.feedbackAnswers);
    }

    /** machine id -> emails that like the branch. */
    public synchronized Map<Integer, Set<String>> likes() {
        Map<Integer, Set<String>> copy = new HashMap<>();
        store.likes.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }
}
