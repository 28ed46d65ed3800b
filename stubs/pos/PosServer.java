/*
 * Stand-in for the POS web server, which can't be had here: a small server on the JDK's own HTTP
 * server that does just what the app's sign-in calls, for real (sessions, a fresh token per login
 * page, the md5(password + token) check). No user or password is built in.
 *
 *   GET  <base>/login.do                  the login form (loginForm, username, password, md5Token)
 *   POST <base>/actions/loginAction.do    username, password = md5(password + md5Token), md5Token:
 *                                          right -> 302 to <base>/, wrong -> the login form again
 *   GET  <base>/                          the POS page once signed in, else a redirect to login.do
 *
 * Alone: java stubs/pos/PosServer.java <port> <user> <password>   (base: http://localhost:<port>/pos/)
 */
package pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PosServer {
    /** The page's own MD5, which the app's web sign-in calls as window.calcMD5. */
    private static final String CALC_MD5 = "function calcMD5(s){s=unescape(encodeURIComponent(s));"
        + "var n=s.length,w=[],K=[],S=[7,12,17,22,5,9,14,20,4,11,16,23,6,10,15,21],"
        + "h=[1732584193,-271733879,-1732584194,271733878],i,j,o='';"
        + "for(i=0;i<64;i++)K[i]=Math.floor(Math.abs(Math.sin(i+1))*4294967296)|0;"
        + "for(i=0;i<n;i++)w[i>>2]|=s.charCodeAt(i)<<(i%4*8);"
        + "w[n>>2]|=128<<(n%4*8);var L=((n+8>>6)+1)*16;w[L-2]=n*8;"
        + "for(j=0;j<L;j+=16){var a=h[0],b=h[1],c=h[2],d=h[3];"
        + "for(i=0;i<64;i++){var r=i>>4,f,g;"
        + "if(r==0){f=b&c|~b&d;g=i}else if(r==1){f=d&b|~d&c;g=(5*i+1)%16}"
        + "else if(r==2){f=b^c^d;g=(3*i+5)%16}else{f=c^(b|~d);g=7*i%16}"
        + "var t=d,x=a+f+K[i]+(w[j+g]|0),q=S[r*4+i%4];d=c;c=b;b=b+(x<<q|x>>>32-q)|0;a=t}"
        + "h[0]=h[0]+a|0;h[1]=h[1]+b|0;h[2]=h[2]+c|0;h[3]=h[3]+d|0}"
        + "for(i=0;i<16;i++)o+=('0'+(h[i>>2]>>>i%4*8&255).toString(16)).slice(-2);return o}";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    /** session id -> the token its last login page carried */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    public PosServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pos/login.do", this::loginPage);
        server.createContext("/pos/actions/loginAction.do", this::loginAction);
        server.createContext("/pos/", this::home);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("POS stand-in at " + new PosServer(Integer.parseInt(args[0]), args[1], args[2]).baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/pos/";
    }

    public void stop() {
        server.stop(0);
    }

    private void loginPage(HttpExchange ex) throws IOException {
        String token = randomHex();
        tokens.put(session(ex), token);
        send(ex, 200, "<html><head><script>" + CALC_MD5 + "</script></head><body>"
            + "<form id=\"loginForm\" method=\"post\" action=\"actions/loginAction.do\">"
            + "<input id=\"username\" name=\"username\"><input id=\"password\" name=\"password\" type=\"password\">"
            + "<input type=\"hidden\" name=\"md5Token\" value=\"" + token + "\">"
            + "<button>Sign in</button></form></body></html>");
    }

    private void loginAction(HttpExchange ex) throws IOException {
        String sid = session(ex);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String token = tokens.remove(sid);
        if ("POST".equals(ex.getRequestMethod()) && token != null && token.equals(form.get("md5Token"))
                && user.equals(form.get("username")) && md5(password + token).equals(form.get("password"))) {
            signedIn.add(sid);
            ex.getResponseHeaders().set("Location", "/pos/");
            send(ex, 302, "");
        } else {
            loginPage(ex);
        }
    }

    private void home(HttpExchange ex) throws IOException {
        if (signedIn.contains(session(ex))) {
            send(ex, 200, "<html><body><h1>POS</h1></body></html>");
        } else {
            ex.getResponseHeaders().set("Location", "/pos/login.do");
            send(ex, 302, "");
        }
    }

    /** The request's JSESSIONID; a new one is set on the response when it has none. */
    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv[0].equals("JSESSIONID") && kv.length > 1) return kv[1];
            }
        }
        String sid = randomHex();
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/pos");
        return sid;
    }

    private static void send(HttpExchange ex, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
