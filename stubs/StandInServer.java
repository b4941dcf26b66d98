// Stand-in for the network services the app calls, for local tests only:
//   - api.aladhan.com  (GET /v1/calendarByCity/{year}/{month}, GET /v1/hToG/{dd-MM-yyyy})
//   - updates.example  (GET /telletra-version.json)
// Prayer times are computed with com.batoulapps.adhan; Hijri dates with java.time.chrono.HijrahDate.
// Run: java -cp <adhan.jar> stubs/StandInServer.java <port> <keystore.p12> <password> [versionFile]
// (the version file can also be given as -Dstub.versionFile=...; default stubs/telletra-version.json)

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final ZoneId ZONE = ZoneId.of("Africa/Cairo");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm '('z')'", Locale.ENGLISH);
    static final String[] HIJRI_MONTHS_AR = {
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
    };
    static final Map<String, double[]> CITIES = new HashMap<>();
    static {
        CITIES.put("zagazig", new double[] {30.5877, 31.5020});
        CITIES.put("cairo", new double[] {30.0444, 31.2357});
        CITIES.put("alexandria", new double[] {31.2001, 29.9187});
        CITIES.put("giza", new double[] {30.0131, 31.2089});
        CITIES.put("mansoura", new double[] {31.0409, 31.3785});
        CITIES.put("tanta", new double[] {30.7865, 31.0004});
        CITIES.put("port said", new double[] {31.2653, 32.3019});
        CITIES.put("suez", new double[] {29.9668, 32.5498});
        CITIES.put("ismailia", new double[] {30.5965, 32.2715});
        CITIES.put("asyut", new double[] {27.1809, 31.1837});
        CITIES.put("luxor", new double[] {25.6872, 32.6396});
        CITIES.put("aswan", new double[] {24.0889, 32.8998});
        CITIES.put("banha", new double[] {30.4667, 31.1833});
        CITIES.put("damietta", new double[] {31.4165, 31.8133});
        CITIES.put("shibin el kom", new double[] {30.5500, 31.0100});
    }

    static Path versionFile;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInServer <port> <keystore.p12> <password> [versionFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] pw = args[2].toCharArray();
        versionFile = Path.of(args.length > 3 ? args[3]
                : System.getProperty("stub.versionFile", "stubs/telletra-version.json"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in listening on https://127.0.0.1:" + port + ", version file " + versionFile.toAbsolutePath());
        // Ends with the process that started it (the build, or the shell), so none is left behind.
        String watch = System.getenv("STUB_WATCH_PID");
        if (watch != null && !watch.isEmpty()) {
            ProcessHandle.of(Long.parseLong(watch)).ifPresentOrElse(
                    h -> h.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            int colon = host.indexOf(':');
            if (colon >= 0) host = host.substring(0, colon);
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + host + " " + ex.getRequestURI());
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, error(405, "Method Not Allowed", "only GET"));
            } else if (host.equals("updates.example") && path.equals("/telletra-version.json")) {
                send(ex, 200, Files.readString(versionFile, StandardCharsets.UTF_8));
            } else if (host.equals("api.aladhan.com") && path.startsWith("/v1/calendarByCity/")) {
                calendar(ex, path.substring("/v1/calendarByCity/".length()));
            } else if (host.equals("api.aladhan.com") && path.startsWith("/v1/hToG/")) {
                hijriToGregorian(ex, path.substring("/v1/hToG/".length()));
            } else {
                send(ex, 404, error(404, "Not Found", "no such endpoint"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error(500, "Internal Server Error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static void calendar(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        int year, month;
        try {
            if (parts.length != 2) throw new NumberFormatException();
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            if (month < 1 || month > 12 || year < 1900 || year > 2100) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            send(ex, 400, error(400, "Bad Request", "Please specify a valid year and month."));
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String city = q.getOrDefault("city", "").trim();
        // Only the fifteen cities in this table are found and the country parameter is never read,
        // unlike the real service, which locates a city by name and country; any other name here
        // gives 400.
        double[] ll = CITIES.get(city.toLowerCase(Locale.ROOT));
        if (ll == null) {
            send(ex, 400, error(400, "Bad Request", "Unable to locate city (" + city + ")."));
            return;
        }
        // The app asks with its stored method, 5 (Egyptian), the only one it offers.
        CalculationMethod calc = CalculationMethod.EGYPTIAN;

        // Only the fields the app reads.
        StringBuilder sb = new StringBuilder();
        // The zone is always Africa/Cairo whatever the city, where the real service reports the
        // zone of the place; every city in the table lies in Egypt.
        sb.append("{\"code\":200,\"status\":\"OK\",\"meta\":{\"timezone\":\"").append(ZONE.getId())
          .append("\"},\"data\":[");
        LocalDate first = LocalDate.of(year, month, 1);
        for (LocalDate d = first; d.getMonthValue() == month; d = d.plusDays(1)) {
            if (d.getDayOfMonth() > 1) sb.append(',');
            PrayerTimes pt = new PrayerTimes(new Coordinates(ll[0], ll[1]),
                    new DateComponents(d.getYear(), d.getMonthValue(), d.getDayOfMonth()), calc.getParameters());
            sb.append("{\"timings\":{")
              .append("\"Fajr\":\"").append(fmt(pt.fajr)).append("\",")
              .append("\"Sunrise\":\"").append(fmt(pt.sunrise)).append("\",")
              .append("\"Dhuhr\":\"").append(fmt(pt.dhuhr)).append("\",")
              .append("\"Asr\":\"").append(fmt(pt.asr)).append("\",")
              .append("\"Maghrib\":\"").append(fmt(pt.maghrib)).append("\",")
              .append("\"Isha\":\"").append(fmt(pt.isha)).append("\"},");
            sb.append("\"date\":{\"gregorian\":{\"date\":\"").append(d.format(DMY)).append("\"},");
            HijrahDate h = HijrahDate.from(d);
            int hd = h.get(ChronoField.DAY_OF_MONTH), hm = h.get(ChronoField.MONTH_OF_YEAR), hy = h.get(ChronoField.YEAR);
            sb.append("\"hijri\":{\"day\":\"").append(String.format("%02d", hd))
              .append("\",\"month\":{\"ar\":\"").append(HIJRI_MONTHS_AR[hm - 1])
              .append("\"},\"year\":\"").append(hy).append("\"}}}");
        }
        sb.append("]}");
        send(ex, 200, sb.toString());
    }

    static void hijriToGregorian(HttpExchange ex, String dmy) throws IOException {
        LocalDate g;
        try {
            String[] p = dmy.split("-");
            if (p.length != 3) throw new NumberFormatException();
            HijrahDate h = HijrahDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
            g = LocalDate.from(h);
        } catch (NumberFormatException | DateTimeException e) {
            send(ex, 400, error(400, "Bad Request", "Invalid date or unable to convert it."));
            return;
        }
        send(ex, 200, "{\"code\":200,\"status\":\"OK\",\"data\":{\"gregorian\":{\"date\":\"" + g.format(DMY) + "\"}}}");
    }


    static String fmt(Date t) {
        return t.toInstant().atZone(ZONE).format(TIME);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String error(int code, String status, String msg) {
        return "{\"code\":" + code + ",\"status\":\"" + status + "\",\"data\":\"" + esc(msg) + "\"}";
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
