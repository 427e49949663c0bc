// Stand-in for the SAFE API server (not reachable here): a small HTTP server on this machine that
// answers every endpoint the app calls, in the envelope the app reads, over an embedded H2 database
// seeded from seed.sql.
package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SafeApiServer extends NanoHTTPD {
    final File store;
    private final Map<String, Connection> databases = new HashMap<>();
    public String smtpHost = "127.0.0.1";
    public int smtpPort = 25;

    public SafeApiServer(File store) throws IOException {
        super("127.0.0.1", 0);
        this.store = store;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public String base() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Each serverdb name is its own database, seeded alike. */
    public synchronized Connection database(String name) throws Exception {
        Connection db = databases.get(name);
        if (db == null) {
            db = DriverManager.getConnection("jdbc:h2:mem:" + name.replaceAll("\\W", "_") + "_" + getListeningPort()
                    + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
            try (InputStream seed = SafeApiServer.class.getResourceAsStream("seed.sql");
                 Statement st = db.createStatement()) {
                st.execute(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
            }
            databases.put(name, db);
        }
        return db;
    }

    static String answer(Object nilai) {
        try {
            return new JSONObject().put("meta", new JSONObject().put("http_status", 200))
                    .put("data", new JSONObject().put("nilai", nilai)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String error(int status, String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message)))
                    .put("meta", new JSONObject().put("http_status", status)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            if (uri.startsWith("/files/")) {
                return file(uri.substring("/files/".length()));
            }
            String name = uri.substring(uri.lastIndexOf('/') + 1);
            switch (name) {
                case "getfile":
                    return json(page(new JSONObject(files.get("postData"))));
                case "ambil": case "gettsql": case "ambilorc": case "simpanorc": case "getplsql": case "loginsqltgllahir":
                    JSONObject request = new JSONObject(files.get("postData"));
                    return json(sql(request.getString("serverdb"), request.getString("sqlsyntax")));
                case "PostUserImage": case "PostFile":
                    return json(keep(files, session.getParameters(), "hidden_data", "user"));
                case "uploadpicture":
                    return json(keep(files, session.getParameters(), "isifile", param(session, "path")));
                case "putimgfolder":
                    return json(keep(files, session.getParameters(), "isifile", param(session, "folder") + "/" + param(session, "tgl")));
                case "sendemailsafe":
                    return json(mail(new JSONObject(files.get("postData"))));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", error(404, "Not found: " + uri));
            }
        } catch (Exception e) {
            return json(error(422, String.valueOf(e.getMessage())));
        }
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null ? "" : values.get(0);
    }

    private Response file(String name) throws IOException {
        InputStream in = SafeApiServer.class.getResourceAsStream("files/" + name);
        if (in == null || name.contains("..")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found: " + name);
        }
        byte[] bytes = in.readAllBytes();
        String type = name.endsWith(".pdf") ? "application/pdf" : "text/html";
        return newFixedLengthResponse(Response.Status.OK, type, new java.io.ByteArrayInputStream(bytes), bytes.length);
    }

    private String page(JSONObject request) throws Exception {
        Connection db = database("SAFE");
        try (java.sql.PreparedStatement st = db.prepareStatement("select html from halaman where namafile = ? and isdev = ?")) {
            st.setString(1, request.getString("namafile"));
            st.setBoolean(2, request.optBoolean("isdev"));
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return error(404, "File tidak ada: " + request.getString("namafile"));
                }
                return answer(rs.getString(1));
            }
        }
    }

    /** Runs the page's SQL: a query answers its rows as Table, anything else the rows it changed. */
    public String sql(String serverdb, String sql) {
        try (Statement st = database(serverdb).createStatement()) {
            if (!st.execute(sql)) {
                return answer(new JSONObject().put("Table", new JSONArray().put(new JSONObject().put("rows", st.getUpdateCount()))));
            }
            JSONArray table = new JSONArray();
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        row.put(meta.getColumnLabel(i), value instanceof Number || value instanceof Boolean
                                ? value : value == null ? JSONObject.NULL : rs.getString(i));
                    }
                    table.put(row);
                }
            }
            return answer(new JSONObject().put("Table", table));
        } catch (SQLException e) {
            return error(422, e.getMessage());
        } catch (Exception e) {
            return error(500, String.valueOf(e.getMessage()));
        }
    }

    /** Stores an uploaded file under folder and answers where. */
    private String keep(Map<String, String> files, Map<String, List<String>> params, String field, String folder) throws IOException {
        String temp = files.get(field);
        if (temp == null) {
            return error(422, "No file in " + field);
        }
        String name = new File(params.get(field).get(0)).getName();
        File dir = new File(store, folder.replace("..", ""));
        dir.mkdirs();
        File kept = new File(dir, name);
        Files.copy(new File(temp).toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return answer(kept.getPath());
    }

    private String mail(JSONObject request) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(request.optString("from", "safeapi@localhost")));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(request.getString("to")));
        message.setSubject(request.optString("subject"));
        message.setText(request.optString("body"));
        Transport.send(message);
        return answer("terkirim");
    }
}
