/*
 * Exposes a FloatingLicenseServerCore over the JDK's built-in HttpServer. It serves JSON POST
 * endpoints for activation, heartbeat, release and two administrator kill operations, a GET status
 * snapshot, and a self-refreshing HTML monitor page with its logo. start binds only to the core's
 * licensed port, registers every route, starts the server, then schedules core.expireStaleClaims
 * once a second; stop tears down the scheduler and the server. All POST routes share
 * JsonPostHandler, which checks the method, reads the body and rejects malformed JSON with 400
 * before each route parses again and calls the core. The version shown on the monitor page is
 * resolved once at construction.
 */
package com.belrorix.licensing.floating.server;

import com.belrorix.licensing.floating.protocol.ActivationRequest;
import com.belrorix.licensing.floating.protocol.ActivationResponse;
import com.belrorix.licensing.floating.protocol.AdminKillClaimRequest;
import com.belrorix.licensing.floating.protocol.AdminKillClaimResponse;
import com.belrorix.licensing.floating.protocol.HeartbeatRequest;
import com.belrorix.licensing.floating.protocol.HeartbeatResponse;
import com.belrorix.licensing.floating.protocol.ReleaseRequest;
import com.belrorix.licensing.floating.protocol.ReleaseResponse;
import com.belrorix.licensing.util.InstantTypeAdapter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * HTTP/JSON facade over {@link FloatingLicenseServerCore}.
 */
public final class FloatingLicenseHttpServer {
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String CONTENT_TYPE_HTML = "text/html; charset=utf-8";
    private static final String CONTENT_TYPE_PNG = "image/png";
    /**
     * Sent as the message of every successful kill response; the monitor page shows it to the
     * operator in an alert.
     */
    private static final String ADMIN_TERMINATION_NOTICE = "This application was terminated by the floating server administrator and will close in one minute.";
    /**
     * Classpath location of the Maven pom.properties, which resolveApplicationVersion reads before
     * falling back to jar manifests.
     */
    private static final String VERSION_RESOURCE = "/META-INF/maven/com.belrorix.libraries.internal/snap_licensing/pom.properties";

    private final FloatingLicenseServerCore core;
    /**
     * Built with InstantTypeAdapter, so Instant fields in requests, responses and the status
     * snapshot are converted through that adapter; one instance is shared by every handler thread.
     */
    private final com.google.gson.Gson gson;
    /**
     * Compared exactly against the password field of the admin kill requests; stored as given,
     * without trimming.
     */
    private final String adminPassword;
    /**
     * Resolved once in the constructor and inserted, HTML-escaped, into every monitor page.
     */
    private final String applicationVersion;

    /**
     * Non-null only between a successful bind and stop, so it also serves as the "already running"
     * flag; start and stop are synchronized on this instance to keep that flag consistent.
     */
    private HttpServer httpServer;
    /**
     * Drives stale-claim expiry; it is created only after the HTTP server has started.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Delegates to the two-argument constructor with a built-in default password, so the same
     * validation and version lookup apply.
     */
    public FloatingLicenseHttpServer(FloatingLicenseServerCore core) {
        this(core, "test-admin-password");
    }

    /**
     * Rejects a null core and a null, empty or whitespace-only password with
     * IllegalArgumentException, before any field is set.
     */
    public FloatingLicenseHttpServer(FloatingLicenseServerCore core, String adminPassword) {
        if (core == null) {
            throw new IllegalArgumentException("Floating license server core must be provided.");
        }
        if (adminPassword == null || adminPassword.trim().isEmpty()) {
            throw new IllegalArgumentException("Admin password must be provided.");
        }
        this.core = core;
        this.adminPassword = adminPassword;
        // Reads classpath resources here, so the lookup cost is paid once rather than on every
        // monitor page request.
        this.applicationVersion = resolveApplicationVersion();
        this.gson = new com.google.gson.GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
            .create();
    }

    /**
     * Checks run in a fixed order: a port other than the licensed one fails even if the server is
     * already running. Any failure throws FloatingServerStartupException and leaves httpServer
     * null, so start can be retried.
     */
    public synchronized void start(int port) {
        int licensedTcpPort = core.getLicensedTcpPort();
        if (port != licensedTcpPort) {
            throw new FloatingServerStartupException(String.format(
                "Unlicensed TCP port requested (%d). Licensed port is %d.",
                port,
                licensedTcpPort));
        }
        if (httpServer != null) {
            throw new FloatingServerStartupException("Floating license server is already running.");
        }
        try {
            // Backlog 0 lets the platform choose its default queue length. BindException, which
            // usually means the port is taken, is reported separately from other I/O failures.
            httpServer = HttpServer.create(new java.net.InetSocketAddress(port), 0);
        } catch (BindException ex) {
            throw new FloatingServerStartupException("A floating license server is already running on the licensed TCP port.", ex);
        } catch (IOException ex) {
            throw new FloatingServerStartupException("Failed to bind floating license server to licensed TCP port.", ex);
        }

        // Logs the raw payload and the parsed fingerprint and claim ID before delegating. Gson
        // returns null for an empty body, so request may be null here and is passed to
        // core.activate unchanged.
        httpServer.createContext("/v1/activate", new JsonPostHandler(ActivationRequest.class) {
            @Override
            String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody) {
                ActivationRequest request = gson.fromJson(requestBody, ActivationRequest.class);
                FloatingServerLog.info(
                    "/v1/activate payload: " + requestBody
                        + " | parsedFingerprint=" + (request == null ? "<null>" : request.getClientFingerprint())
                        + ", parsedClaimId=" + (request == null ? "<null>" : request.getClaimId()));
                ActivationResponse response = core.activate(request);
                return gson.toJson(response);
            }
        });

        // Parses the heartbeat and returns the core's reply as JSON; a null request from an empty
        // body reaches the core as is.
        httpServer.createContext("/v1/heartbeat", new JsonPostHandler(HeartbeatRequest.class) {
            @Override
            String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody) {
                HeartbeatRequest request = gson.fromJson(requestBody, HeartbeatRequest.class);
                HeartbeatResponse response = core.heartbeat(request);
                return gson.toJson(response);
            }
        });

        // Same pattern as heartbeat: parse, delegate to core.release, serialize the result.
        httpServer.createContext("/v1/release", new JsonPostHandler(ReleaseRequest.class) {
            @Override
            String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody) {
                ReleaseRequest request = gson.fromJson(requestBody, ReleaseRequest.class);
                ReleaseResponse response = core.release(request);
                return gson.toJson(response);
            }
        });

        // Kills one claim of one client. The password is checked first, then both identifiers, and
        // only then is the core called. For example, the right password with a blank claim ID
        // answers "Missing client fingerprint or claim ID." with killed false. Every outcome is
        // HTTP 200; success is carried only in the response's boolean.
        httpServer.createContext("/v1/admin/kill", new JsonPostHandler(AdminKillClaimRequest.class) {
            @Override
            String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody) {
                AdminKillClaimRequest request = gson.fromJson(requestBody, AdminKillClaimRequest.class);
                if (!passwordMatches(request == null ? null : request.getPassword())) {
                    return gson.toJson(new AdminKillClaimResponse(false, "Invalid admin password."));
                }
                String fingerprint = request == null ? null : request.getClientFingerprint();
                String claimId = request == null ? null : request.getClaimId();
                if (isBlank(fingerprint) || isBlank(claimId)) {
                    return gson.toJson(new AdminKillClaimResponse(false, "Missing client fingerprint or claim ID."));
                }
                boolean killed = core.killClaim(fingerprint, claimId);
                if (killed) {
                    return gson.toJson(new AdminKillClaimResponse(true, ADMIN_TERMINATION_NOTICE));
                }
                return gson.toJson(new AdminKillClaimResponse(false, "Claim not found."));
            }
        });

        // Kills every claim held by a fingerprint and is the route the monitor page's Execute
        // button calls. A false result from the core is reported as "No active claims found for
        // client."
        httpServer.createContext("/v1/admin/kill-client", new JsonPostHandler(AdminKillClaimRequest.class) {
            @Override
            String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody) {
                AdminKillClaimRequest request = gson.fromJson(requestBody, AdminKillClaimRequest.class);
                if (!passwordMatches(request == null ? null : request.getPassword())) {
                    return gson.toJson(new AdminKillClaimResponse(false, "Invalid admin password."));
                }
                String fingerprint = request == null ? null : request.getClientFingerprint();
                if (isBlank(fingerprint)) {
                    return gson.toJson(new AdminKillClaimResponse(false, "Missing client fingerprint."));
                }
                boolean killed = core.killAllClaimsForClient(fingerprint);
                if (killed) {
                    return gson.toJson(new AdminKillClaimResponse(true, ADMIN_TERMINATION_NOTICE));
                }
                return gson.toJson(new AdminKillClaimResponse(false, "No active claims found for client."));
            }
        });

        // GET-only; any other method gets a 405 JSON error. The snapshot's field names (mode,
        // expired, activeActivations, maxActivations, activations, heartbeatEvents and others) are
        // what the monitor script reads.
        httpServer.createContext("/v1/status", new HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    writeJson(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
                    return;
                }
                writeJson(exchange, 200, gson.toJson(core.getStatusSnapshot()));
            }
        });

        // Serves the monitor HTML. Content-Length is the UTF-8 byte count, and closing the
        // response stream completes the exchange.
        httpServer.createContext("/monitor", new HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    writeJson(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
                    return;
                }
                byte[] body = buildMonitorPage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE_HTML);
                exchange.sendResponseHeaders(200, body.length);
                java.io.OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });

        httpServer.createContext("/monitor-logo", new HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    writeJson(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
                    return;
                }
                // The logo is looked up at the classpath root on every request. When it is absent,
                // a 404 is sent with length -1, meaning no response body follows.
                InputStream is = FloatingLicenseHttpServer.class.getResourceAsStream("/monitor-logo.png");
                if (is == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = readAllBytes(is);
                exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE_PNG);
                exchange.sendResponseHeaders(200, body.length);
                java.io.OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });

        // A cached pool gives each concurrent exchange its own thread. Without an executor,
        // handlers would run one at a time on the server's dispatcher thread.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();

        // The first expiry runs one second after start and then every second. With
        // scheduleAtFixedRate, an exception escaping expireStaleClaims suppresses all later runs.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                core.expireStaleClaims();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Can be called at any time, including before start. shutdownNow interrupts an expiry pass
     * that is in progress, and stop(0) closes the server without waiting for open exchanges. Both
     * fields are reset to null so start can bind again.
     */
    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    /**
     * Sends the status and body in one step. The length comes from the encoded bytes, not the
     * characters; for example "é" counts as two bytes. Closing the stream ends the exchange.
     */
    private void writeJson(com.sun.net.httpserver.HttpExchange exchange, int statusCode, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE_JSON);
        exchange.sendResponseHeaders(statusCode, data.length);
        java.io.OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    /**
     * Reads the stream to end of input in 1 KB chunks and decodes the whole buffer as UTF-8 at
     * once, so multi-byte characters split across chunks still decode correctly. The stream is not
     * closed here.
     */
    private String readBody(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Shared template for the POST routes. handle is final so no route can skip the method check
     * or the malformed-JSON guard. The stored type is used only for a validation parse whose
     * result is discarded; each route then parses the same body again with its own type.
     */
    private abstract class JsonPostHandler implements HttpHandler {
        private final Class<?> type;

        JsonPostHandler(Class<?> type) {
            this.type = type;
        }

        @Override
        public final void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                writeJson(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
                return;
            }
            String body = readBody(exchange.getRequestBody());
            try {
                // Throws JsonParseException (including Gson's syntax errors) for malformed input,
                // which the catch below turns into a 400 before any route logic or core call runs.
                gson.fromJson(body, this.type);
                String responseBody = handleJsonRequestBody(exchange, body);
                writeJson(exchange, 200, responseBody);
            } catch (com.google.gson.JsonParseException ex) {
                writeJson(exchange, 400, "{\"error\":\"Malformed JSON request body\"}");
            }
        }

        /**
         * Must return a JSON string; handle sends it with status 200 whatever the outcome it
         * encodes.
         */
        abstract String handleJsonRequestBody(com.sun.net.httpserver.HttpExchange exchange, String requestBody);
    }

    /**
     * Builds a static page whose only server-side value is the escaped application version;
     * everything live comes from the browser script polling /v1/status.
     */
    private String buildMonitorPage() {
        // The script calls refresh once immediately and then every 2 seconds, rebuilding both
        // tables and escaping every value with esc before inserting it. modeChip shows EXPIRED
        // whenever the expired flag is set, regardless of mode. The warmup card appears only in
        // WARMUP mode with more than zero seconds left; formatWarmup turns 125 into "2:05". fmtTs
        // keeps the text before the first '.' and re-adds a trailing Z if one follows. Execute
        // prompts for the password, POSTs to /v1/admin/kill-client, alerts the reply's message and
        // refreshes; cancelling the prompt sends nothing.
        return "<!doctype html>\n"
            + "<html lang=\"en\"><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<title>SNAP Floating License Monitor</title>"
            + "<link rel=\"icon\" type=\"image/png\" href=\"/monitor-logo\"/>"
            + "<link rel=\"shortcut icon\" type=\"image/png\" href=\"/monitor-logo\"/>"
            + "<link rel=\"preconnect\" href=\"https://fonts.googleapis.com\"><link rel=\"preconnect\" href=\"https://fonts.gstatic.com\" crossorigin>"
            + "<link href=\"https://fonts.googleapis.com/css2?family=Space+Grotesk:wght@400;500;700&family=IBM+Plex+Mono:wght@400;500&display=swap\" rel=\"stylesheet\">"
            + "<style>"
            + ":root{--bg:#f3f5f8;--card:#ffffff;--ink:#15202b;--muted:#5e6b78;--line:#dde3ea;--accent:#0366d6;--ok:#0a7a36;--warn:#996100;--bad:#b42318;}"
            + "*{box-sizing:border-box;}"
            + "body{margin:0;font-family:'Space Grotesk',sans-serif;background:radial-gradient(circle at 0 0,#e7eef8 0,#f3f5f8 45%,#eef2f6 100%);color:var(--ink);}"
            + ".wrap{max-width:1500px;margin:26px auto;padding:0 16px 20px;}"
            + ".hero{background:linear-gradient(130deg,#0f4f9d,#0c61bb 55%,#0c7bd8);color:#fff;border-radius:16px;padding:22px 24px;box-shadow:0 14px 30px rgba(7,37,71,.2);}"
            + ".hero-head{display:flex;align-items:center;gap:14px;}"
            + ".hero-logo-badge{width:64px;height:64px;border-radius:10px;background:#fff;padding:6px;display:flex;align-items:center;justify-content:center;border:1px solid rgba(15,43,78,.22);box-shadow:0 4px 12px rgba(7,37,71,.2);}"
            + ".hero-logo{width:100%;height:100%;object-fit:contain;}"
            + ".hero-logo.hidden{display:none;}"
            + ".hero h1{margin:0;font-size:28px;letter-spacing:.3px;}"
            + ".hero p{margin:8px 0 0;font-size:14px;opacity:.95;}"
            + ".stats{display:grid;grid-template-columns:repeat(5,minmax(180px,1fr));gap:10px;margin-top:16px;}"
            + ".stat{background:rgba(255,255,255,.13);border:1px solid rgba(255,255,255,.2);border-radius:10px;padding:10px 12px;}"
            + ".stat b{display:block;font-size:20px;margin-top:2px;}"
            + ".card{background:var(--card);border:1px solid var(--line);border-radius:14px;box-shadow:0 4px 12px rgba(15,35,55,.06);padding:14px 14px 10px;margin-top:14px;}"
            + ".card h2{margin:0 0 8px;font-size:17px;}"
            + "table{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;}"
            + "thead th{position:sticky;top:0;background:#f8fafc;border-bottom:1px solid var(--line);font-size:12px;text-transform:uppercase;letter-spacing:.04em;color:#425466;padding:10px 9px;text-align:left;}"
            + "tbody td{border-bottom:1px solid #eef2f6;padding:10px 9px;vertical-align:top;font-size:13px;word-wrap:break-word;}"
            + "tbody tr:hover{background:#f8fbff;}"
            + ".mono{font-family:'IBM Plex Mono',monospace;font-size:12px;}"
            + ".chip{display:inline-block;padding:2px 8px;border-radius:999px;font-weight:600;font-size:11px;}"
            + ".kill-btn{border:0;border-radius:8px;background:#b42318;color:#fff;padding:5px 10px;font-size:12px;font-weight:600;cursor:pointer;}"
            + ".kill-btn:hover{background:#921914;}"
            + ".mode-active{background:#ddf7e7;color:var(--ok);}"
            + ".mode-warmup{background:#fff1d6;color:var(--warn);}"
            + ".result-ok{color:var(--ok);font-weight:600;}"
            + ".result-bad{color:var(--bad);font-weight:600;}"
            + ".empty{color:var(--muted);padding:14px 8px;font-size:13px;}"
            + ".cols-scroll{overflow:auto;}"
            + "@media (max-width:1100px){.stats{grid-template-columns:1fr 1fr;}.wrap{padding:0 10px 14px;}}"
            + "@media (max-width:760px){.stats{grid-template-columns:1fr;}.hero-head{align-items:flex-start;}.hero-logo-badge{width:48px;height:48px;padding:4px;}.hero h1{font-size:22px;}thead th,tbody td{font-size:12px;padding:8px 7px;}}"
            + "</style></head><body>"
            + "<div class=\"wrap\">"
            + "<section class=\"hero\"><div class=\"hero-head\"><div id=\"logoBadge\" class=\"hero-logo-badge\"><img id=\"logo\" class=\"hero-logo\" src=\"/monitor-logo\" alt=\"SNAP logo\"/></div><div><h1>Floating License Monitor</h1><p>Live operational view of connected clients, active claims, and heartbeat traffic.</p></div></div>"
            + "<div class=\"stats\">"
            + "<div class=\"stat\"><span>Server Mode</span><b id=\"mode\">-</b></div>"
            + "<div class=\"stat\"><span>Active Clients</span><b id=\"activeCount\">-</b></div>"
            + "<div class=\"stat\"><span>Capacity</span><b id=\"capacity\">-</b></div>"
            + "<div id=\"warmupCard\" class=\"stat\"><span>Warmup Remaining</span><b id=\"warmupRemaining\">-</b></div>"
            + "<div class=\"stat\"><span>Valid Until</span><b id=\"validUntil\">-</b></div>"
            + "<div class=\"stat\"><span>SNAP Licensing Version</span><b>" + escapeHtml(applicationVersion) + "</b></div>"
            + "</div></section>"
            + "<section class=\"card\"><h2>Connected Clients</h2><div class=\"cols-scroll\"><table><thead><tr><th style=\"width:18%\">Client Fingerprint</th><th style=\"width:5%\">Claims</th><th style=\"width:14%\">Claim IDs</th><th style=\"width:12%\">Application</th><th style=\"width:10%\">User</th><th style=\"width:10%\">Machine</th><th style=\"width:20%\">Last Refreshed (UTC)</th><th style=\"width:11%\">Shutdown</th></tr></thead><tbody id=\"rows\"></tbody></table></div></section>"
            + "<section class=\"card\"><h2>Recent Heartbeats</h2><div class=\"cols-scroll\"><table><thead><tr><th style=\"width:14%\">Timestamp (UTC)</th><th style=\"width:24%\">Client Fingerprint</th><th style=\"width:16%\">Claim ID</th><th style=\"width:10%\">Application</th><th style=\"width:9%\">User</th><th style=\"width:9%\">Machine</th><th style=\"width:18%\">Result</th></tr></thead><tbody id=\"heartbeatRows\"></tbody></table></div></section>"
            + "</div>"
            + "<script>"
            + "function esc(v){if(v===null||v===undefined)return '';return String(v).replace(/[&<>\\\"']/g,function(c){return({'&':'&amp;','<':'&lt;','>':'&gt;','\\\"':'&quot;',\"'\":'&#39;'}[c]);});}"
            + "function modeChip(mode,expired){if(expired)return '<span class=\"chip mode-warmup\">EXPIRED</span>';if(mode==='ACTIVE')return '<span class=\"chip mode-active\">ACTIVE</span>';if(mode==='WARMUP')return '<span class=\"chip mode-warmup\">WARMUP</span>';return esc(mode||'-');}"
            + "function formatWarmup(seconds){var s=Math.max(0,Number(seconds)||0);var m=Math.floor(s/60);var rem=s%60;return m+':'+String(rem).padStart(2,'0');}"
            + "function fmtTs(v){if(!v)return '';var s=String(v);var i=s.indexOf('.');if(i>=0){var z=s.indexOf('Z',i);if(z>=0)return s.substring(0,i)+'Z';return s.substring(0,i);}return s;}"
            + "function joinLines(arr,mapper,cls){return (arr||[]).map(function(x){var v=mapper(x);return '<div class=\"'+(cls||'')+'\">'+esc(v||'')+'</div>';}).join('');}"
            + "function killButton(fp){return '<div><button class=\"kill-btn\" data-fp=\"'+esc(fp)+'\">Execute</button></div>';}"
            + "async function executeKill(fp){var pwd=window.prompt('Enter administrator password to terminate all claims for this client:');if(pwd===null){return;}const resp=await fetch('/v1/admin/kill-client',{method:'POST',headers:{'Content-Type':'application/json; charset=utf-8'},body:JSON.stringify({clientFingerprint:fp,password:pwd})});const data=await resp.json();window.alert((data&&data.message)?data.message:(data&&data.killed?'Claims terminated.':'Unable to terminate claims.'));await refresh();}"
            + "document.getElementById('logo').addEventListener('error',function(){this.classList.add('hidden');var badge=document.getElementById('logoBadge');if(badge){badge.style.display='none';}});"
            + "document.addEventListener('click',function(ev){var b=ev.target.closest('.kill-btn');if(!b){return;}executeKill(b.getAttribute('data-fp')||'').catch(function(err){console.error(err);window.alert('Failed to execute claim shutdown request.');});});"
            + "async function refresh(){const r=await fetch('/v1/status');if(!r.ok){throw new Error('HTTP '+r.status);}const s=await r.json();"
            + "document.getElementById('mode').innerHTML=modeChip(s.mode,s.expired);"
            + "document.getElementById('activeCount').textContent=(s.activeActivations||0);"
            + "document.getElementById('capacity').textContent=(s.maxActivations||0);"
            + "var warmupSec=Math.max(0,Number(s.warmupSecondsRemaining)||0);var showWarmup=(s.mode==='WARMUP'&&warmupSec>0);document.getElementById('warmupCard').style.display=showWarmup?'block':'none';if(showWarmup){document.getElementById('warmupRemaining').textContent=formatWarmup(warmupSec)+' min';}"
            + "document.getElementById('validUntil').textContent=fmtTs(s.validUntil)||'-';"
            + "const rows=document.getElementById('rows');rows.innerHTML='';"
            + "if(!s.activations||s.activations.length===0){rows.innerHTML='<tr><td colspan=\"8\" class=\"empty\">No active client claims.</td></tr>';}else{(s.activations||[]).forEach(function(a){const tr=document.createElement('tr');tr.innerHTML='<td class=\"mono\">'+esc(a.clientFingerprint)+'</td>'"
            + "+'<td>'+esc(a.activeClaims)+'</td>'"
            + "+'<td>'+joinLines(a.claims,function(c){return c.claimId;},'mono')+'</td>'"
            + "+'<td>'+joinLines(a.claims,function(c){return c.applicationName||'-';})+'</td>'"
            + "+'<td>'+joinLines(a.claims,function(c){return c.username||'-';})+'</td>'"
            + "+'<td>'+joinLines(a.claims,function(c){return c.machineName||'-';})+'</td>'"
            + "+'<td>'+joinLines(a.claims,function(c){return fmtTs(c.lastHeartbeat)||'';},'mono')+'</td>'"
            + "+'<td>'+killButton(a.clientFingerprint)+'</td>';rows.appendChild(tr);});}"
            + "const hbRows=document.getElementById('heartbeatRows');hbRows.innerHTML='';"
            + "if(!s.heartbeatEvents||s.heartbeatEvents.length===0){hbRows.innerHTML='<tr><td colspan=\"7\" class=\"empty\">No heartbeat events yet.</td></tr>';}else{(s.heartbeatEvents||[]).forEach(function(e){const tr=document.createElement('tr');const resultClass=e.accepted?'result-ok':'result-bad';tr.innerHTML='<td class=\"mono\">'+esc(fmtTs(e.timestamp))+'</td>'"
            + "+'<td class=\"mono\">'+esc(e.clientFingerprint)+'</td>'"
            + "+'<td class=\"mono\">'+esc(e.claimId)+'</td>'"
            + "+'<td>'+esc(e.applicationName||'-')+'</td>'"
            + "+'<td>'+esc(e.username||'-')+'</td>'"
            + "+'<td>'+esc(e.machineName||'-')+'</td>'"
            + "+'<td class=\"'+resultClass+'\">'+esc(e.detail)+'</td>';hbRows.appendChild(tr);});}}"
            + "setInterval(function(){refresh().catch(function(err){console.error(err);});},2000);refresh().catch(function(err){console.error(err);});"
            + "</script></body></html>";
    }

    /**
     * Reads the stream to the end and closes it in finally, so the stream is closed even when a
     * read fails; the logo handler relies on this.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Whitespace-only strings count as blank, so "   " is treated like null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A blank supplied password never matches, even if it could equal the stored one. Otherwise
     * the comparison is exact and case-sensitive with no trimming; for example, a stored "secret"
     * does not match " secret".
     */
    private boolean passwordMatches(String providedPassword) {
        return !isBlank(providedPassword) && adminPassword.equals(providedPassword);
    }

    /**
     * Falls back in a fixed order: pom.properties, then jar manifests, then the literal
     * "development", so the result is never null or blank.
     */
    private String resolveApplicationVersion() {
        String pomVersion = readVersionFromPomProperties();
        if (!isBlank(pomVersion)) {
            return pomVersion;
        }
        String manifestVersion = readVersionFromManifest();
        if (!isBlank(manifestVersion)) {
            return manifestVersion;
        }
        return "development";
    }

    /**
     * Returns null when the resource is absent, cannot be read, or has a missing or blank version
     * property. Errors while closing the stream are ignored so they cannot replace a version that
     * was already read.
     */
    private String readVersionFromPomProperties() {
        InputStream stream = FloatingLicenseHttpServer.class.getResourceAsStream(VERSION_RESOURCE);
        if (stream == null) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(stream);
            return trimToNull(p.getProperty("version"));
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Walks every MANIFEST.MF visible to the class loader, in the order the loader returns them.
     * Within each manifest, APTLIB-Version takes precedence over Implementation-Version, and the
     * first manifest with either value wins, which may belong to any jar on the classpath. An
     * IOException from any manifest ends the whole scan with null.
     */
    private String readVersionFromManifest() {
        try {
            Enumeration<URL> urls = FloatingLicenseHttpServer.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                InputStream stream = url.openStream();
                try {
                    Manifest manifest = new Manifest(stream);
                    Attributes attrs = manifest.getMainAttributes();
                    String aptVersion = trimToNull(attrs.getValue("APTLIB-Version"));
                    if (aptVersion != null) {
                        return aptVersion;
                    }
                    String implVersion = trimToNull(attrs.getValue("Implementation-Version"));
                    if (implVersion != null) {
                        return implVersion;
                    }
                } finally {
                    stream.close();
                }
            }
        } catch (IOException ex) {
            return null;
        }
        return null;
    }

    /**
     * "&" is replaced first so the ampersands introduced by the later entities are not escaped
     * again; for example, "<a&b>" becomes "&lt;a&amp;b&gt;". A null value yields an empty string.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Trims the value and maps null, empty or whitespace-only input to null, so callers need only
     * a single null check.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
