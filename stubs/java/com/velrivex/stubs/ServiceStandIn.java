/*
 * start loads accounts.json once and serves every path on the loopback port; a repeated call, or a
 * copy in another class loader that finds the port taken, leaves the first server answering.
 * handle decodes each POST body and answer dispatches on the path; a null answer becomes 404, bad
 * Base64 or JSON becomes 400, and each request runs under the instance's lock.
 */
package com.velrivex.stubs;

// Stand-in for the account and configuration service that datamgr calls at
// https://www.vpnservice.example/v2/... (libetransfer sends there when VPNSERVICE_URL names it).
// Every request is a POST of Base64 JSON, every answer Base64 JSON. configure.json and question.json
// are re-read on each request; accounts.json is read once, accounts and devices then live in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStandIn {
    private static final String PORT_PROPERTY = "vpnservice.standin.port";
    private static ServiceStandIn running;
    private final Path dataDir;
    private final JSONArray accounts;

    private ServiceStandIn(Path dataDir, JSONArray accounts) {
        this.dataDir = dataDir;
        this.accounts = accounts;
    }

    public static synchronized ServiceStandIn start(int port, Path dataDir) {
        if (running != null) return running;
        try {
            ServiceStandIn s = new ServiceStandIn(dataDir, new JSONArray(Files.readString(dataDir.resolve("accounts.json"))));
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/", s::handle);
                server.start();
                System.setProperty(PORT_PROPERTY, String.valueOf(port));
            } catch (BindException e) {
                // a copy of this class from another class loader already serves this port in this JVM
                if (!String.valueOf(port).equals(System.getProperty(PORT_PROPERTY))) throw e;
            }
            running = s;
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("service stand-in: " + e.getMessage(), e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] out = null;
        int status = 404;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                byte[] body = Base64.getMimeDecoder().decode(ex.getRequestBody().readAllBytes());
                JSONObject res = answer(ex.getRequestURI().getPath(), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                if (res != null) {
                    out = Base64.getEncoder().encode(res.toString().getBytes(StandardCharsets.UTF_8));
                    status = 200;
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject answer(String path, JSONObject req) throws IOException, JSONException {
        JSONObject user = null;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getInt("userid") == req.optInt("userid", -1)) user = accounts.getJSONObject(i);
        }
        String uuid = req.optString("uuid");
        switch (path) {
            case "/v2/configure":
                return new JSONObject(Files.readString(dataDir.resolve("configure.json")));
            case "/v2/question":
                return new JSONObject(Files.readString(dataDir.resolve("question.json")));
            case "/v2/registe": {
                String email = req.optString("email").trim();
                if (email.isEmpty() || req.optString("password").isEmpty()) return fail("email or password missing");
                if (byEmail(email) != null) return fail("email used");
                int userid = 10001;
                for (int i = 0; i < accounts.length(); i++) userid = Math.max(userid, accounts.getJSONObject(i).getInt("userid") + 1);
                user = new JSONObject().put("userid", userid).put("email", email)
                        .put("password", req.getString("password").toLowerCase())
                        .put("vipday", (int) (System.currentTimeMillis() / 1000) + 259200)
                        .put("speed", 100).put("devnum", 6).put("plans", "").put("devices", new JSONObject());
                accounts.put(user);
                return bind(user, uuid, req.optString("device"));
            }
            case "/v2/login":
                user = byEmail(req.optString("email").trim());
                if (user == null || !user.getString("password").equalsIgnoreCase(req.optString("password"))) {
                    return fail("wrong email or password");
                }
                return bind(user, uuid, req.optString("device"));
            case "/v2/resetpwd":
                if (user == null || req.optString("newpwd").isEmpty()
                        || !user.getString("password").equals(sha1(req.optString("oldpwd")))) {
                    return fail("wrong password");
                }
                user.put("password", sha1(req.getString("newpwd")));
                return info(user);
            case "/v2/userstatus":
                if (user != null && key(user, uuid) != null) return info(user);
                return new JSONObject().put("code", 0).put("online", false);
            case "/v2/remove_device":
                if (user == null) return fail("unknown user");
                unbind(user, uuid);
                return new JSONObject().put("code", 0).put("devices", devices(user));
            case "/v2/logout":
                if (user != null) unbind(user, uuid);
                return new JSONObject().put("code", 0);
            default:
                return null;
        }
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return accounts.getJSONObject(i);
        }
        return null;
    }

    // the bound uuid that matches (case-insensitively), or null
    private static String key(JSONObject user, String uuid) throws JSONException {
        for (Iterator<String> it = user.getJSONObject("devices").keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(uuid)) return k;
        }
        return null;
    }

    private static JSONObject bind(JSONObject user, String uuid, String device) throws JSONException {
        // quotes and commas would break the "'UUID':'name@os'" list the app parses
        device = device.replaceAll("[',]", "");
        if (!device.contains("@")) device += "@androidphone";
        if (!uuid.isEmpty()) {
            unbind(user, uuid);
            user.getJSONObject("devices").put(uuid, device);
        }
        return info(user);
    }

    private static void unbind(JSONObject user, String uuid) throws JSONException {
        String k = key(user, uuid);
        if (k != null) user.getJSONObject("devices").remove(k);
    }

    private static String devices(JSONObject user) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONObject devices = user.getJSONObject("devices");
        for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
            String k = it.next();
            sb.append(sb.length() > 0 ? "," : "").append('\'').append(k).append("':'").append(devices.getString(k)).append('\'');
        }
        return sb.toString();
    }

    private static JSONObject info(JSONObject user) throws JSONException {
        return new JSONObject().put("code", 0).put("userid", user.getInt("userid")).put("email", user.getString("email"))
                .put("vipday", user.getInt("vipday")).put("speed", user.getInt("speed")).put("devnum", user.getInt("devnum"))
                .put("devices", devices(user)).put("plans", user.getString("plans"));
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    private static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
