/*
 * Stand-in for the publisher's server, which can't be reached from here: plain Java on the JDK's
 * HTTP server. A client folder's issues are listed in <folder>.tsv beside this file. It answers
 * the issue feed of a folder, draws a placeholder JPEG (the issue's colour, the page number on it)
 * for each page, low-res page and thumbnail of a listed issue, and records the device tokens
 * POSTed to it. Anything else gets 404.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each request goes through answer, which picks a route by path and method. Any route whose checks
 * fail drops through to the 404, and the exchange is closed whatever happens. The client folder's
 * TSV is read again for each request that needs it and sorted newest first, so edits to it show on
 * the next request. The feed is cut into pages by the number_issues and page query values.
 */
public class PublisherServer {

    private static final Pattern IMAGE_PATH = Pattern.compile("/files/([^/]+)/(\\d+)/(pages|lowres|thumbs)/(\\d+)\\.jpg");

    public final List<String> deviceTokens = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /** One catalogue row: id, short name, name, access, product id, permission, type, pages,
     * published (yyyy-MM-dd), page aspect ratio, colour, sample pages, index (page:text;...). */
    private static class Issue {
        String[] fields;
        long published;
        int pages;
    }

    public PublisherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Matcher image = IMAGE_PATH.matcher(path);
        if (path.equals("/pdf/") && exchange.getRequestMethod().equals("GET")) {
            List<Issue> issues = catalogue(query.get("client_folder"));
            if (issues != null) {
                send(exchange, "application/json", feed(issues, "http://" + exchange.getRequestHeaders().getFirst("Host"), query));
                return;
            }
        } else if (path.equals("/push/register") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (catalogue(form.get("client_folder")) != null && form.containsKey("device_token")) {
                deviceTokens.add(form.get("device_token"));
                send(exchange, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (image.matches()) {
            List<Issue> issues = catalogue(image.group(1));
            for (Issue issue : issues != null ? issues : new ArrayList<Issue>()) {
                int page = Integer.parseInt(image.group(4));
                if (issue.fields[0].equals(image.group(2)) && page >= 1 && page <= issue.pages) {
                    int height = image.group(3).equals("pages") ? 1200 : image.group(3).equals("lowres") ? 600 : 200;
                    send(exchange, "image/jpeg", placeholder(issue, page, height));
                    return;
                }
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    private static List<Issue> catalogue(String clientFolder) throws IOException {
        if (clientFolder == null || !clientFolder.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        InputStream in = PublisherServer.class.getResourceAsStream(clientFolder + ".tsv");
        if (in == null) {
            return null;
        }
        List<Issue> issues = new ArrayList<Issue>();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Issue issue = new Issue();
            issue.fields = line.split("\t", -1);
            try {
                issue.published = date.parse(issue.fields[8]).getTime() / 1000;
            } catch (java.text.ParseException e) {
                throw new IOException("Bad date in " + clientFolder + ".tsv: " + line);
            }
            issue.pages = Integer.parseInt(issue.fields[7]);
            issues.add(issue);
        }
        reader.close();
        Collections.sort(issues, new Comparator<Issue>() {
            @Override
            public int compare(Issue a, Issue b) {
                return Long.compare(b.published, a.published);
            }
        });
        return issues;
    }

    private static byte[] feed(List<Issue> issues, String baseURL, Map<String, String> query) {
        int perPage = query.containsKey("number_issues") ? Integer.parseInt(query.get("number_issues")) : issues.size();
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int totalPages = (issues.size() + perPage - 1) / perPage;
        StringBuilder json = new StringBuilder("{\"totalPages\":" + totalPages + ",\"files\":[");
        String folder = query.get("client_folder");
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(page * perPage, issues.size()); i++) {
            String[] f = issues.get(i).fields;
            String files = baseURL + "/files/" + folder + "/" + f[0] + "/";
            json.append(i > (page - 1) * perPage ? "," : "").append('{')
                    .append("\"issueID\":").append(f[0])
                    .append(",\"issueProductID\":").append(quote(f[4]))
                    .append(",\"issueFileName\":").append(quote(f[1] + ".pdf"))
                    .append(",\"issueFileNameShort\":").append(quote(f[1]))
                    .append(",\"issueDisplayName\":").append(quote(f[2]))
                    .append(",\"issuePricing\":").append(quote(f[3]))
                    .append(",\"issueAccess\":").append(quote(f[3]))
                    .append(",\"issueFileSize\":").append(issues.get(i).pages * 250000L)
                    .append(",\"issueTotalPages\":").append(f[7])
                    .append(",\"issueDocumentType\":").append(quote(f[6]))
                    .append(",\"issueImage\":").append(quote(files + "pages/1.jpg"))
                    .append(",\"issueImageThumb\":").append(quote(files + "thumbs/1.jpg"))
                    .append(",\"issuePermission\":").append(quote(f[5]))
                    .append(",\"issuePublishDateTime\":").append(quote(String.valueOf(issues.get(i).published)))
                    .append(",\"issueAllowPreview\":").append(quote(f[11].isEmpty() ? "no" : "yes"))
                    .append(",\"issuePreviewContent\":\"\"")
                    .append(",\"issuePagesURL\":").append(quote(files + "pages/#.jpg"))
                    .append(",\"issuePagesLowResURL\":").append(quote(files + "lowres/#.jpg"))
                    .append(",\"issueThumbnailsURL\":").append(quote(files + "thumbs/#.jpg"))
                    .append(",\"pageAspectRatio\":").append(quote(f[9]))
                    .append(",\"issueSamplePageURLsArray\":[");
            String[] samples = f[11].isEmpty() ? new String[0] : f[11].split(",");
            for (int s = 0; s < samples.length; s++) {
                json.append(s > 0 ? "," : "").append(quote(files + "pages/" + samples[s] + ".jpg"));
            }
            json.append("],\"issueIndexContent\":[");
            String[] entries = f[12].isEmpty() ? new String[0] : f[12].split(";");
            for (int e = 0; e < entries.length; e++) {
                String[] entry = entries[e].split(":", 2);
                json.append(e > 0 ? "," : "").append("{\"page\":").append(entry[0]).append(",\"content\":").append(quote(entry[1])).append('}');
            }
            json.append("]}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] placeholder(Issue issue, int page, int height) throws IOException {
        int width = (int) Math.round(height * Double.parseDouble(issue.fields[9]));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color colour = Color.decode(issue.fields[10]);
        graphics.setColor(colour);
        graphics.fillRect(0, 0, width, height);
        boolean light = colour.getRed() * 299 + colour.getGreen() * 587 + colour.getBlue() * 114 > 128000;
        graphics.setColor(light ? Color.BLACK : Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 4));
        String text = String.valueOf(page);
        graphics.drawString(text, (width - graphics.getFontMetrics().stringWidth(text)) / 2, (height + graphics.getFontMetrics().getAscent()) / 2);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return values;
    }
}
