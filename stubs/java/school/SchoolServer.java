/*
 * Stand-in for the school server https://school.example/intranet/plan/app/, which can't be had
 * here. It serves, over HTTPS on 127.0.0.1:443, from a data folder (stubs/school):
 *  - sp.php?user=...&password=...: the user's timetable XML (<user>.xml) when the pair stands in
 *    accounts.txt, each week's numberInYear set from today (the first week is last week), else the
 *    page the app takes for a wrong login;
 *  - Ferien_Rheinland_Pfalz_<year>.ics: the four vacations of vacations.txt in that year, as an
 *    iCalendar.
 * Start: java -cp target/classes school.SchoolServer [data folder], after `mvn test-compile`.
 * The host name and the certificate come from the build (target/hosts, target/school.p12).
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SchoolServer {

    static final String WRONG_LOGIN = "Falsche Login-Daten. Bitte erneut anmelden.";
    private static final Pattern ICS = Pattern.compile("Ferien_Rheinland_Pfalz_(\\d{4})\\.ics");

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : System.getProperty("school.data", "stubs/school"));
        start(data);
        System.out.println("School stand-in serving " + data + " on https://127.0.0.1:443/intranet/plan/app/");
    }

    /** Starts the server, unless one already listens on the port. */
    public static synchronized void start(File data) throws Exception {
        char[] pass = System.getProperty("school.pass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("school.keystore", "target/school.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/intranet/plan/app/", exchange -> handle(exchange, data));
        server.start();
    }

    private static void handle(HttpExchange exchange, File data) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Matcher ics = ICS.matcher(name);
        int status = 200;
        String body;
        if (name.equals("sp.php")) {
            body = timetable(query(exchange.getRequestURI().getRawQuery()), data);
        } else if (ics.matches()) {
            body = vacations(Integer.parseInt(ics.group(1)), data);
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The user's timetable for a right pair, with the weeks numbered from last week on. */
    static String timetable(Map<String, String> query, File data) throws IOException {
        String user = query.get("user");
        boolean known = false;
        for (String line : lines(new File(data, "accounts.txt")))
            known |= line.equals(user + " " + query.get("password"));
        if (!known)
            return "<html><body><p>" + WRONG_LOGIN + "</p></body></html>";

        String xml = new String(Files.readAllBytes(new File(data, user + ".xml").toPath()), StandardCharsets.UTF_8);
        Matcher week = Pattern.compile("<week>").matcher(xml);
        StringBuilder numbered = new StringBuilder();
        LocalDate day = LocalDate.now().minusWeeks(1);
        while (week.find()) {
            week.appendReplacement(numbered, "<week numberInYear=\"" + day.get(WeekFields.ISO.weekOfWeekBasedYear()) + "\">");
            day = day.plusWeeks(1);
        }
        return week.appendTail(numbered).toString();
    }

    /**
     * One event a vacation, twelve lines each after a five-line head, so that DTSTART and DTEND
     * stand on lines 9/10, 21/22, 33/34 and 45/46. An end before its begin falls in the next year.
     */
    static String vacations(int year, File data) throws IOException {
        DateTimeFormatter date = DateTimeFormatter.BASIC_ISO_DATE;
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//school stand-in//DE\r\n"
                + "CALSCALE:GREGORIAN\r\nMETHOD:PUBLISH\r\n");
        for (String line : lines(new File(data, "vacations.txt"))) {
            String[] field = line.split(" ");
            LocalDate begin = LocalDate.parse(year + "-" + field[1]);
            LocalDate end = LocalDate.parse(year + "-" + field[2]);
            if (end.isBefore(begin))
                end = end.plusYears(1);
            ics.append("BEGIN:VEVENT\r\nUID:").append(field[0]).append(year).append("@school.example\r\n")
                    .append("DTSTAMP:").append(year).append("0101T000000Z\r\nSUMMARY:").append(field[0])
                    .append(" Rheinland-Pfalz ").append(year).append("\r\nDTSTART;VALUE=DATE:").append(begin.format(date))
                    .append("\r\nDTEND;VALUE=DATE:").append(end.format(date))
                    .append("\r\nTRANSP:TRANSPARENT\r\nSTATUS:CONFIRMED\r\nCATEGORIES:Ferien\r\n")
                    .append("LOCATION:Rheinland-Pfalz\r\nDESCRIPTION:Schulferien\r\nEND:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    /** The lines of a data file, without blank lines and # comments. */
    private static List<String> lines(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.trim().isEmpty() || line.startsWith("#"));
        return lines;
    }
}
