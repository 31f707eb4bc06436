/*
 * Stand-in for the field app's back end (an HTTP front of a database server running stored procedures),
 * which can't be had here. A small HTTP server on 127.0.0.1 takes the form field querys =
 * "exec <procedure> <arguments>" and does the work of the procedures that the sync service calls,
 * answering {"msg":[...]}. A query the database would refuse gets HTTP 500 with {"error": ...}.
 * The rows it serves come from a JSON data file {"members":[...], "demands":[...]}, each row with the
 * nUserId it belongs to; what the device sends is kept in memory, by element name, for the caller to read.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    // Each procedure's arguments: X quoted XML, S quoted text, D quoted date, N number.
    private static final Map<String, String> PROCEDURES = Map.of(
            "App_SyncFrom_Recovery", "XNND",
            "App_SyncFrom_Process", "XXNND",
            "App_SyncFromMember", "XXNN",
            "App_SyncTo_Members", "NN",
            "App_SyncUpdateLog", "S",
            "App_SyncTo_GroupDemand", "NN",
            "App_SyncUpdateTransactionLog", "S");

    public final Map<String, List<Map<String, String>>> stored = new LinkedHashMap<>();
    public final List<String> calls = new ArrayList<>();
    public final Set<String> acknowledgedMembers = new HashSet<>();
    public final Set<String> acknowledgedDemands = new HashSet<>();
    private final JSONArray members;
    private final JSONArray demands;
    private final HttpServer server;

    public Backend(File data) throws Exception {
        JSONObject rows = new JSONObject(new String(Files.readAllBytes(data.toPath()), UTF_8));
        members = rows.getJSONArray("members");
        demands = rows.getJSONArray("demands");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/executequery";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (field.startsWith("querys=")) {
                query = URLDecoder.decode(field.substring(7), UTF_8);
            }
        }
        int status = 200;
        String answer;
        try {
            answer = "{\"msg\":" + run(query) + "}";
        } catch (Exception ex) {
            status = 500;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    synchronized JSONArray run(String query) throws Exception {
        Matcher exec = Pattern.compile("(?s)exec\\s+\\[?(\\w+)]?(.*)").matcher(query.trim());
        if (!exec.matches() || !PROCEDURES.containsKey(exec.group(1))) {
            throw new IllegalArgumentException("Could not find stored procedure in: " + query);
        }
        String procedure = exec.group(1);
        List<Object> args = arguments(exec.group(2).trim(), PROCEDURES.get(procedure));
        calls.add(procedure);
        JSONArray answer = new JSONArray();
        switch (procedure) {
            case "App_SyncTo_Members":
                return pending(members, (Long) args.get(0), "nMemberID", (Long) args.get(1), "nMemberID", acknowledgedMembers);
            case "App_SyncTo_GroupDemand":
                return pending(demands, (Long) args.get(0), "Id", (Long) args.get(1), "nacid", acknowledgedDemands);
            case "App_SyncUpdateLog":
                acknowledge(acknowledgedMembers, (String) args.get(0));
                break;
            case "App_SyncUpdateTransactionLog":
                acknowledge(acknowledgedDemands, (String) args.get(0));
                break;
            default:
                for (Object arg : args) {
                    if (arg instanceof Element) {
                        store((Element) arg);
                    }
                }
        }
        return answer.put(new JSONObject().put("msg", "1"));
    }

    // Splits the T-SQL arguments ('' stands for ' inside quotes) and checks each against its kind.
    private static List<Object> arguments(String text, String kinds) throws Exception {
        List<Object> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (args.size() == kinds.length()) {
                throw new IllegalArgumentException("Too many arguments specified.");
            }
            char kind = kinds.charAt(args.size());
            if (text.charAt(i) == '\'') {
                StringBuilder value = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= text.length()) {
                        throw new IllegalArgumentException("Unclosed quotation mark after the character string.");
                    }
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            i++;
                        } else {
                            i++;
                            break;
                        }
                    }
                    value.append(text.charAt(i));
                }
                args.add(typed(kind, value.toString()));
            } else {
                int end = text.indexOf(',', i) < 0 ? text.length() : text.indexOf(',', i);
                if (kind != 'N') {
                    throw new IllegalArgumentException("Expected a string, got " + text.substring(i, end));
                }
                args.add(Long.parseLong(text.substring(i, end).trim()));
                i = end;
            }
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i < text.length() && text.charAt(i++) != ',') {
                throw new IllegalArgumentException("Incorrect syntax near '" + text.substring(i - 1) + "'.");
            }
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
        }
        if (args.size() != kinds.length()) {
            throw new IllegalArgumentException("Procedure expects " + kinds.length() + " arguments, got " + args.size());
        }
        return args;
    }

    private static Object typed(char kind, String value) throws Exception {
        switch (kind) {
            case 'X':
                return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader("<xml>" + value + "</xml>"))).getDocumentElement();
            case 'D':
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                if (format.parse(value, position) == null || position.getIndex() != value.length()) {
                    throw new IllegalArgumentException("Conversion failed when converting date from '" + value + "'.");
                }
                return value;
            case 'S':
                return value;
            default:
                throw new IllegalArgumentException("Expected a number, got '" + value + "'");
        }
    }

    private void store(Element xml) {
        NodeList elements = xml.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap attributes = elements.item(i).getAttributes();
            if (attributes.getLength() > 0) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int a = 0; a < attributes.getLength(); a++) {
                    row.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                }
                stored.computeIfAbsent(elements.item(i).getNodeName(), name -> new ArrayList<>()).add(row);
            }
        }
    }

    private static JSONArray pending(JSONArray rows, long user, String idKey, long maxId, String ackKey, Set<String> acknowledged) throws Exception {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("nUserId") == user && row.getLong(idKey) > maxId && !acknowledged.contains(row.getString(ackKey))) {
                answer.put(row);
            }
        }
        return answer;
    }

    private static void acknowledge(Set<String> acknowledged, String ids) {
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                acknowledged.add(id.trim());
            }
        }
    }
}
