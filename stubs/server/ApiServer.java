/*
 * Loads game-log rows from a CSV into memory once, skipping the header line, then serves replies
 * computed fresh from those rows on a local JDK HttpServer bound to 127.0.0.1. The season and
 * trends replies group each player's finished games in date order and give game counts and shot
 * averages. Trends compares a window with the whole season: either the 7 or 30 days up to the
 * newest date, or the player's last few games. Players with no games in the window are left out.
 * The live reply lists the newest date's games with each player's shots. Email requests are only
 * written to the outbox as base64 .eml files.
 */
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's server (the real one can't be had): a JDK HttpServer answering Api's calls,
 * computed from a CSV of game logs (date,game,away,home,state,id,name,pos,team,shots).
 * Start: java stubs/server/ApiServer.java PORT stubs/server/games.csv [OUTBOX_DIR]
 */
public class ApiServer {
    record Row(LocalDate date, long game, String away, String home, String state,
               long id, String name, String pos, String team, int shots) {}

    private final List<Row> rows = new ArrayList<>();
    private final Path outbox;
    private final HttpServer http;

    /** Serves [data] on [port] (0 picks a free one), keeping mail in [outbox]. */
    public ApiServer(int port, Path data, Path outbox) throws IOException {
        List<String> lines = Files.readAllLines(data);
        for (String l : lines.subList(1, lines.size())) {
            String[] f = l.split(",");
            rows.add(new Row(LocalDate.parse(f[0]), Long.parseLong(f[1]), f[2], f[3], f[4],
                    Long.parseLong(f[5]), f[6], f[7], f[8], Integer.parseInt(f[9])));
        }
        this.outbox = outbox;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/season", x -> answer(x, 200, season()));
        http.createContext("/trends", x -> answer(x, 200, trends(query(x).getOrDefault("win", "week"))));
        http.createContext("/live", x -> answer(x, 200, live()));
        http.createContext("/email", this::email);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] a) throws IOException {
        ApiServer s = new ApiServer(Integer.parseInt(a[0]), Path.of(a[1]), Path.of(a.length > 2 ? a[2] : "outbox"));
        System.out.println("API on http://localhost:" + s.port());
    }

    private LocalDate newest() {
        return rows.stream().map(Row::date).max(LocalDate::compareTo).orElse(LocalDate.now());
    }

    /** Each player's finished games, in date order. */
    private Map<Long, List<Row>> finals() {
        return rows.stream().filter(r -> r.state.equals("final"))
                .sorted((a, b) -> a.date.compareTo(b.date))
                .collect(Collectors.groupingBy(Row::id, LinkedHashMap::new, Collectors.toList()));
    }

    private static double avg(List<Row> games) {
        return games.stream().mapToInt(Row::shots).average().orElse(0);
    }

    private String season() {
        List<String> out = new ArrayList<>();
        finals().forEach((id, g) -> {
            Row p = g.get(0);
            int total = g.stream().mapToInt(Row::shots).sum();
            out.add(obj("id", id, "name", p.name, "pos", p.pos, "team", p.team, "gp", g.size(), "total", total,
                    "avg", avg(g), "best", g.stream().mapToInt(Row::shots).max().orElse(0)));
        });
        return "[" + String.join(",", out) + "]";
    }

    /** week/month: games in the 7/30 days up to the newest date; l5/l10: each player's last 5/10 games. */
    private String trends(String win) {
        LocalDate to = newest();
        Predicate<Row> days = r -> r.date.isAfter(to.minusDays(win.equals("month") ? 30 : 7));
        List<String> out = new ArrayList<>();
        finals().forEach((id, g) -> {
            List<Row> w = win.startsWith("l")
                    ? g.subList(Math.max(0, g.size() - Integer.parseInt(win.substring(1))), g.size())
                    : g.stream().filter(days).toList();
            if (w.isEmpty()) return;
            Row p = g.get(0);
            out.add(obj("id", id, "name", p.name, "pos", p.pos, "team", p.team, "winGp", w.size(), "winAvg", avg(w),
                    "seasonGp", g.size(), "seasonAvg", avg(g), "diff", avg(w) - avg(g)));
        });
        return "[" + String.join(",", out) + "]";
    }

    /** The newest date's games with every player's shots so far. */
    private String live() {
        LocalDate to = newest();
        Map<Long, List<Row>> games = rows.stream().filter(r -> r.date.equals(to))
                .collect(Collectors.groupingBy(Row::game, LinkedHashMap::new, Collectors.toList()));
        List<String> out = new ArrayList<>();
        games.forEach((id, g) -> out.add(obj("id", id, "away", g.get(0).away, "home", g.get(0).home,
                "state", g.get(0).state, "players", new Raw("[" + g.stream().map(r ->
                        obj("id", r.id, "name", r.name, "team", r.team, "shots", r.shots))
                        .collect(Collectors.joining(",")) + "]"))));
        return "[" + String.join(",", out) + "]";
    }

    /** Keeps the mail, its file base64-encoded, as an .eml file in the outbox. */
    private void email(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        byte[] body = x.getRequestBody().readAllBytes();
        String to = q.getOrDefault("to", "");
        if (!x.getRequestMethod().equals("POST") || !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            answer(x, 400, "invalid recipient: " + to);
            return;
        }
        Files.createDirectories(outbox);
        String name = q.getOrDefault("name", "export");
        Files.writeString(outbox.resolve(System.nanoTime() + ".eml"), "To: " + to + "\r\nSubject: "
                + q.getOrDefault("subject", "") + "\r\nContent-Type: " + q.getOrDefault("mime", "application/octet-stream")
                + "; name=\"" + name + "\"\r\nContent-Disposition: attachment; filename=\"" + name
                + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(body) + "\r\n");
        answer(x, 200, "");
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void answer(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** JSON that is written as is. */
    record Raw(String json) {}

    /** A JSON object from name, value pairs. */
    private static String obj(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            s.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":").append(
                    v instanceof Raw r ? r.json : v instanceof String t ? '"' + t.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : v);
        }
        return s.append('}').toString();
    }
}
