// Part of the stand-in for the queue system's servers (see README, "Stand-ins").
package queueserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the queue system's databases and branch machines: countries, categories and branches read from
 * the data file, and the state the servers keep (accounts, numbers issued per service and their queues, likes,
 * feedback, comments, password reset requests). Callers hold the QueueServer's lock.
 */
final class Store {

    static final class Country {
        String code, name, infoHost, transHost;
    }

    static final class Category {
        int id, type;
        String name, image;
    }

    static final class Service {
        int id, deptId, avgSecs;
        String name, prefix;
        int lastNo;
        final List<Ticket> waiting = new ArrayList<>();
        Ticket calling;
        String current = "-";
    }

    static final class Question {
        int obj, qType, btnType;
        String text;
        List<String> answers;
    }

    static final class Branch {
        int machineId, clientId, industry, maxKm, waitVsKm, away, ready;
        String tag, country, name, keyword, address, website, node, msgAway, msgComeBack, msgReady, feedbackTitle;
        double lat, lng;
        boolean open;
        final List<String> nfc = new ArrayList<>();
        final List<Service> services = new ArrayList<>();
        final List<Question> questions = new ArrayList<>();

        String nodeHost() {
            return node.split(",")[0];
        }

        int nodeHttpsPort() {
            return Integer.parseInt(node.split(",")[2].trim()) + 1;
        }

        Service service(int id) {
            for (Service s : services) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }
    }

    static final class Ticket {
        int transId;
        Branch branch;
        Service service;
        String qno, email = "", name = "", phone = "", uuid = "", counter = "", paperCode;
        int status;
        boolean cancelled, feedbackGiven;
        long issued;
    }

    int minVersion = 1;
    final List<Country> countries = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<Branch> branches = new ArrayList<>();

    final Map<String, QueueServer.Account> accounts = new LinkedHashMap<>();
    final List<String> resetRequests = new ArrayList<>();
    final List<QueueServer.Comment> comments = new ArrayList<>();
    final Map<Integer, String> feedbackAnswers = new LinkedHashMap<>();
    final Map<Integer, Set<String>> likes = new HashMap<>();
    final List<Ticket> tickets = new ArrayList<>();
    final Map<String, Ticket> paperTickets = new HashMap<>();
    private int lastTransId;

    // ---------------------------------------------------------------- data file

    static Store load(Path file) throws IOException {
        Store store = new Store();
        Map<String, String> defaults = new HashMap<>();
        Map<String, String> props = null;
        Branch branch = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            String key = sp < 0 ? line : line.substring(0, sp);
            String value = sp < 0 ? "" : line.substring(sp + 1).trim();
            String[] f = value.split("\\s*\\|\\s*", -1);
            try {
                if (key.equals("branch")) {
                    if (branch != null) {
                        store.finish(branch, props, defaults);
                    }
                    branch = new Branch();
                    branch.machineId = Integer.parseInt(value);
                    props = new HashMap<>();
                } else if (branch == null) {
                    store.readGeneral(key, value, f, defaults);
                } else {
                    readBranch(branch, key, value, f, props);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": cannot read \"" + line + "\" (" + e + ")", e);
            }
        }
        if (branch != null) {
            store.finish(branch, props, defaults);
        }
        return store;
    }

    /** Lines before the first branch: general entries, other keys are defaults for every branch. */
    private void readGeneral(String key, String value, String[] f, Map<String, String> defaults) {
        switch (key) {
            case "minversion" -> minVersion = Integer.parseInt(value);
            case "country" -> {
                Country c = new Country();
                c.code = f[0];
                c.name = f[1];
                c.infoHost = f[2];
                c.transHost = f[3];
                countries.add(c);
            }
            case "category" -> {
                Category c = new Category();
                c.id = Integer.parseInt(f[0]);
                c.type = Integer.parseInt(f[1]);
                c.name = f[2];
                c.image = f.length > 3 ? f[3] : "";
                categories.add(c);
            }
            default -> defaults.put(key, value);
        }
    }

    private static void readBranch(Branch branch, String key, String value, String[] f, Map<String, String> props) {
        switch (key) {
            case "nfc" -> branch.nfc.add(value);
            case "service" -> {
                Service s = new Service();
                s.id = Integer.parseInt(f[0]);
                s.deptId = Integer.parseInt(f[1]);
                s.name = f[2];
                s.prefix = f[3];
                s.avgSecs = Integer.parseInt(f[4]);
                branch.services.add(s);
            }
            case "question" -> {
                Question q = new Question();
                q.obj = Integer.parseInt(f[0]);
                q.qType = Integer.parseInt(f[1]);
                q.btnType = Integer.parseInt(f[2]);
                q.text = f[3];
                q.answers = List.of(f).subList(4, f.length);
                branch.questions.add(q);
            }
            default -> props.put(key, value);
        }
    }

    private void finish(Branch b, Map<String, String> props, Map<String, String> defaults) throws IOException {
        Map<String, String> p = new HashMap<>(defaults);
        p.putAll(props);
        try {
            b.tag = need(p, "tag");
            b.country = need(p, "country");
            b.name = need(p, "name");
            b.keyword = p.getOrDefault("keyword", "");
            b.address = p.getOrDefault("address", "");
            b.website = p.getOrDefault("website", "");
            String[] loc = need(p, "location").split("\\s*\\|\\s*");
            b.lat = Double.parseDouble(loc[0]);
            b.lng = Double.parseDouble(loc[1]);
            b.clientId = Integer.parseInt(need(p, "client"));
            b.industry = Integer.parseInt(need(p, "industry"));
            b.maxKm = Integer.parseInt(p.getOrDefault("maxkm", "0"));
            b.waitVsKm = Integer.parseInt(p.getOrDefault("waitvskm", "0"));
            b.node = need(p, "node");
            b.nodeHttpsPort();
            b.open = !"0".equals(p.getOrDefault("open", "1"));
            String[] th = need(p, "thresholds").split("\\s*\\|\\s*");
            b.away = Integer.parseInt(th[0]);
            b.ready = Integer.parseInt(th[1]);
            b.msgAway = need(p, "msg-away");
            b.msgComeBack = need(p, "msg-comeback");
            b.msgReady = need(p, "msg-ready");
            b.feedbackTitle = p.getOrDefault("feedback-title", "");
        } catch (RuntimeException e) {
            throw new IOException("branch " + b.machineId + ": " + e.getMessage(), e);
        }
        branches.add(b);
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v;
    }

    /** https ports: the fixed servers' and each node's httpPort + 1. */
    Set<Integer> httpsPorts() {
        Set<Integer> ports = new LinkedHashSet<>(List.of(443, 20001, 20101, 81, 10005));
        for (Branch b : branches) {
            ports.add(b.nodeHttpsPort());
        }
        return ports;
    }

    // ---------------------------------------------------------------- look-ups

    Country country(String code) {
        for (Country c : countries) {
            if (c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    Branch branch(int machineId) {
        for (Branch b : branches) {
            if (b.machineId == machineId) {
                return b;
            }
        }
        return null;
    }

    /** By branch tag (QR text) or NFC tag id. */
    Branch branchByTag(String tag) {
        for (Branch b : branches) {
            if (b.tag.equalsIgnoreCase(tag) || b.nfc.stream().anyMatch(n -> n.equalsIgnoreCase(tag))) {
                return b;
            }
        }
        return null;
    }

    Ticket ticket(int transId) {
        for (Ticket t : tickets) {
            if (t.transId == transId) {
                return t;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- queue mechanics

    /** Next number of the service (prefix + 3 digits, in order), put at the end of its queue. */
    Ticket issue(Branch b, Service s) {
        s.lastNo = s.lastNo % 999 + 1;
        Ticket t = new Ticket();
        t.transId = ++lastTransId;
        t.branch = b;
        t.service = s;
        t.qno = s.prefix + String.format("%03d", s.lastNo);
        t.issued = System.currentTimeMillis();
        s.waiting.add(t);
        tickets.add(t);
        return t;
    }

    /** The one being called becomes done; the first waiting becomes calling at the counter. Returns it or null. */
    Ticket callNext(Service s, String counter) {
        if (s.calling != null) {
            s.calling.status = 2;
            s.calling = null;
        }
        if (!s.waiting.isEmpty()) {
            Ticket t = s.waiting.remove(0);
            t.status = 1;
            t.counter = counter;
            s.calling = t;
            s.current = t.qno;
        }
        return s.calling;
    }

    void cancel(Ticket t) {
        t.service.waiting.remove(t);
        t.status = 2;
        t.cancelled = true;
    }

    /** Numbers waiting ahead of a waiting ticket; 0 once called. */
    static int ahead(Ticket t) {
        return t.status == 0 ? Math.max(0, t.service.waiting.indexOf(t)) : 0;
    }

    static int waiting(Branch b) {
        int n = 0;
        for (Service s : b.services) {
            n += s.waiting.size();
        }
        return b.open ? n : 0;
    }
}
