// Stand-in for the app's backend (not part of the app): the self-service API (/selfsvc/...jsp), the
// helpdesk API (/servicedeskv2/...) and the payment gateway (/IPG/Payment.aspx), on the JDK's HTTP
// server at 127.0.0.1. Requests are routed by path only (the host is ignored). The state lives in
// memory (State), loaded from stubs/server/data.json (system property standin.data), and the
// calls that write change it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/**
 * Looks up a handler by exact request path (or the image handler under /selfsvc/images/) and runs
 * it while holding the State object's lock, so no two handlers ever run at once. A returned Bytes
 * is sent as it is; any other result goes out as JSON with status 200, and an exception becomes a
 * 500 JSON failure. Most handlers first match the X-Web-Token header to a token that an earlier
 * call issued: set_public_user issues the public token, set_login or store_new_user a user token,
 * and register_new_user the helpdesk token. update_payment_eg then marks a payment made by
 * set_payment_eg as PAID or FAILED.
 */
public class StandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String NOT_AUTHORIZED = "Not Authorized";
    /** FirstSvcToken's HS256 key. */
    private static final String JWT_SECRET = "YOUR_JWT_SECRET";
    private static final String GENERAL = "General Customer";
    private static final String LOCAL = "yyyy-MM-dd HH:mm:ss";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Bytes {
        final int status;
        final String type;
        final byte[] data;

        Bytes(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    /** One request: its path, headers, body and parameters (query string, plus a form body). */
    private static final class Req {
        final String path;
        final Headers headers;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty() && !text.startsWith("{") && !text.startsWith("[")) parse(text);
        }

        private void parse(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String p(String name) {
            return params.get(name);
        }

        String p(String name, String fallback) {
            String v = params.get(name);
            return v == null || v.isBlank() ? fallback : v;
        }

        String token() {
            return headers.getFirst("X-Web-Token");
        }
    }

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        String apps = "/selfsvc/modules/apps/api/", alert = "/selfsvc/modules/alert/api/", acc = "/selfsvc/modules/accounts/api/";
        String bill = "/selfsvc/modules/billing/api/", pay = "/selfsvc/modules/payment/api/", aduan = "/servicedeskv2/modules/aduan/api/";
        routes.put("/remoteconfig", r -> state.remoteConfig);
        routes.put(apps + "set_public_user.jsp", this::setPublicUser);
        routes.put(apps + "set_login.jsp", this::setLogin);
        routes.put(apps + "renew_verification.jsp", this::renewVerification);
        routes.put(apps + "renew_verification_v2.jsp", this::renewVerificationV2);
        routes.put(apps + "check_verification.jsp", this::checkVerification);
        routes.put(apps + "change_password.jsp", this::changePassword);
        routes.put(apps + "get_user.jsp", this::getUser);
        routes.put(apps + "store_new_user.jsp", this::storeNewUser);
        routes.put(apps + "update_user_v2.jsp", this::updateUser);
        routes.put(apps + "get_district_info.jsp", this::getDistricts);
        routes.put(apps + "set_district_info.jsp", this::setDistricts);
        routes.put(alert + "get_alert_info.jsp", this::getAlertInfo);
        routes.put(alert + "get_news_content.jsp", this::getNewsContent);
        routes.put(alert + "get_notification_setting.jsp", this::getNotificationSetting);
        routes.put(alert + "set_notification_setting.jsp", this::setNotificationSetting);
        routes.put(acc + "get_accounts.jsp", this::getAccounts);
        routes.put(acc + "add_account.jsp", this::addAccount);
        routes.put(acc + "remove_account.jsp", this::removeAccount);
        routes.put(acc + "register_eb.jsp", r -> setEb(r, true));
        routes.put(acc + "cancel_eb.jsp", r -> setEb(r, false));
        routes.put(bill + "get_billing_details.jsp", r -> billingDetails(r, false));
        routes.put(bill + "get_billing_details_more.jsp", r -> billingDetails(r, true));
        routes.put(bill + "view_bill.jsp", this::viewBill);
        routes.put(pay + "set_payment_eg.jsp", this::setPayment);
        routes.put(pay + "update_payment_eg.jsp", this::updatePayment);
        routes.put(pay + "set_card_info.jsp", this::setCardInfo);
        routes.put(pay + "remove_card_info.jsp", this::removeCardInfo);
        routes.put("/selfsvc/modules/feedback/api/register_new_user.jsp", this::registerHelpdeskUser);
        routes.put("/servicedeskv2/modules/authentication/api/app_user_validate.jsp", this::validateHelpdeskUser);
        routes.put("/servicedeskv2/modules/public/api/get_ticket_list_public.jsp", this::ticketList);
        routes.put(aduan + "get_ticket_details.jsp", this::ticketDetails);
        routes.put(aduan + "get_bahagian_list.jsp", this::unitList);
        routes.put(aduan + "get_aduan_attachment.jsp", this::attachmentList);
        routes.put(aduan + "get_ticket_responses.jsp", this::responseList);
        routes.put(aduan + "store_respon_public.jsp", this::storeResponse);
        routes.put(aduan + "store_aduan_public.jsp", this::storeTicket);
        routes.put(aduan + "print_ticket.jsp", this::printTicket);
        routes.put("/servicedeskv2/utils/getattachment", this::getAttachment);
        routes.put("/IPG/Payment.aspx", this::gateway);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the data file of system property standin.data. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port, State.load(Paths.get(System.getProperty("standin.data", "stubs/server/data.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The live state; hold its lock (synchronized (server.state())) while reading it. */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server at " + server.url());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Handler h = routes.get(r.path);
            if (h == null && r.path.startsWith("/selfsvc/images/")) h = this::image;
            Object out;
            try {
                synchronized (state) {
                    out = h == null ? text(404, "No such path: " + r.path) : h.handle(r);
                }
            } catch (Exception e) {
                out = new Bytes(500, "application/json; charset=utf-8", GSON.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
            }
            Bytes b = out instanceof Bytes ? (Bytes) out
                    : new Bytes(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", b.type);
            ex.sendResponseHeaders(b.status, b.data.length == 0 ? -1 : b.data.length);
            if (b.data.length > 0) ex.getResponseBody().write(b.data);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // ---- start, sign-in, verification codes, registration, profile, districts

    private Object setPublicUser(Req r) {
        if (blank(r.token())) return notAuthorized(); // the Firebase ID token
        State.PublicUser p = new State.PublicUser();
        p.uid = UUID.randomUUID().toString();
        p.token = newToken("pub");
        p.fcmToken = r.p("token");
        p.device = r.p("manufacturer", "") + " " + r.p("model", "") + " " + r.p("version", "");
        state.publicUsers.add(p);
        return ok("user", obj("userUid", p.uid, "publicToken", p.token));
    }

    private Object setLogin(Req r) {
        State.PublicUser p = state.publicByToken(r.token());
        if (p == null) return notAuthorized();
        State.User u = state.user(r.p("username"));
        if (u == null || !u.password.equals(r.p("password"))) return fail("Invalid username or password.");
        String token = newToken("usr");
        u.tokens.add(token);
        p.userId = u.userId;
        Map<String, Object> profile = userJson(u);
        profile.putAll(obj("userUid", p.uid, "userToken", token, "publicToken", p.token));
        return obj("authResult", obj("isSuccess", true, "message", "", "profile", profile),
                "registeredAccounts", accountList(u), "verifyCodeResult", u.isVerified ? 1 : 0);
    }

    private Object renewVerification(Req r) {
        if (!knownToken(r)) return notAuthorized();
        String code = apiCode(r);
        if (code == null) return fail("Invalid API key.");
        State.User u = state.user(r.p("username"));
        if (u == null || !u.email.equalsIgnoreCase(r.p("email", ""))) return fail("Username and e-mail address do not match.");
        u.verificationCode = code;
        return ok("userRegistration", obj("result", 1, "message", "A verification code was sent to " + u.email));
    }

    private Object renewVerificationV2(Req r) {
        if (!knownToken(r)) return notAuthorized();
        String code = apiCode(r);
        if (code == null) return fail("Invalid API key.");
        List<State.User> found = new ArrayList<>();
        for (State.User u : state.users) if (u.email.equalsIgnoreCase(r.p("email", ""))) found.add(u);
        if (found.isEmpty()) return fail("This e-mail address is not registered.");
        if (found.size() > 1) return fail("Multiple username detected using same email address. Please contact our support for assistance.");
        State.User u = found.get(0);
        u.verificationCode = code;
        return ok("userRegistration", obj("result", 1, "message", "A verification code was sent to " + u.email),
                "user", obj("userName", u.userName, "email", u.email));
    }

    private Object checkVerification(Req r) {
        if (!knownToken(r)) return notAuthorized();
        State.User u = state.user(r.p("username"));
        if (u == null) return fail("User not found.");
        boolean match = u.verificationCode != null && u.verificationCode.equals(r.p("code"));
        if (match) u.isVerified = true;
        return ok("verifyCodeResult", match ? 1 : 18);
    }

    private Object changePassword(Req r) {
        if (!knownToken(r)) return notAuthorized();
        if (apiCode(r) == null) return fail("Invalid API key.");
        State.User u = state.user(r.p("username"));
        if (u == null || !u.email.equalsIgnoreCase(r.p("email", ""))) return fail("User not found.");
        if (u.verificationCode == null || !u.verificationCode.equals(r.p("code"))) return ok("verifyCodeResult", 18);
        if (blank(r.p("password"))) return fail("Password cannot be empty.");
        u.password = r.p("password");
        u.verificationCode = null;
        return ok("verifyCodeResult", 1);
    }

    private Object getUser(Req r) {
        State.User u = ownUser(state.publicByToken(r.token()), r.p("userid"));
        if (u == null) return notAuthorized();
        Map<String, Object> user = userJson(u);
        user.put("verificationCode", "*****"); // registered: the app only tests it for null
        return ok("user", user);
    }

    /** Registration (form body): username, email, icno, name, phone, and password (new) or userid (update). */
    private Object storeNewUser(Req r) {
        State.PublicUser p = state.publicByToken(r.token());
        if (p == null) return registration(9, NOT_AUTHORIZED, null);
        String code = apiCode(r);
        if (code == null) return registration(9, "Invalid API key.", null);
        String email = r.p("email", "");
        State.User u;
        if (r.p("userid") != null) {
            u = ownUser(p, r.p("userid"));
            if (u == null) return registration(9, NOT_AUTHORIZED, null);
        } else {
            if (blank(r.p("username")) || blank(r.p("password")) || email.isEmpty()) return registration(9, "Username, e-mail and password are required.", null);
            if (state.user(r.p("username")) != null) return registration(2, "Specified username already exists.", null);
            u = new State.User();
        }
        for (State.User other : state.users) {
            if (other != u && other.email.equalsIgnoreCase(email)) return registration(6, "Email address is already registered", null);
        }
        if (u.userName == null) {
            u.userName = r.p("username");
            u.password = r.p("password");
            u.userUid = p.uid;
            int max = 0;
            for (State.User other : state.users) max = Math.max(max, other.userId);
            u.userId = max + 1;
            u.tokens.add(newToken("usr"));
            state.users.add(u);
        }
        u.email = email;
        u.icno = r.p("icno");
        u.name = r.p("name");
        u.phone = r.p("phone");
        if (!u.isVerified) u.verificationCode = code;
        p.userId = u.userId;
        Map<String, Object> user = userJson(u);
        user.putAll(obj("userToken", u.tokens.get(u.tokens.size() - 1), "publicToken", p.token, "verificationCode", code));
        return registration(1, "Registration successful. A verification code was sent to " + u.email, user);
    }

    private static Map<String, Object> registration(int result, String message, Map<String, Object> user) {
        return envelope(result == 1, result == 1 ? "" : message, "userRegistration", obj("result", result, "message", message), "user", user);
    }

    private Object updateUser(Req r) {
        State.User u = userFor(r, "userid");
        if (u == null) return notAuthorized();
        String email = r.p("email", u.email);
        for (State.User other : state.users) {
            if (other != u && other.email.equalsIgnoreCase(email)) return fail("Email address is already registered.");
        }
        u.email = email;
        u.name = r.p("name", u.name);
        u.phone = r.p("phone", u.phone);
        return ok("updateProfileSuccess", "true");
    }

    private Object getDistricts(Req r) {
        State.PublicUser p = publicFor(r);
        if (p == null) return notAuthorized();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < p.districts.length; i++) {
            list.add(obj("uuid", p.uid, "districtId", String.valueOf(i), "districtName", state.districts.get(i), "isSelected", p.districts[i]));
        }
        return ok("infoDistricts", list);
    }

    private Object setDistricts(Req r) {
        State.PublicUser p = publicFor(r);
        if (p == null) return notAuthorized();
        for (int i = 0; i < p.districts.length; i++) {
            if (r.p("d" + i) != null) p.districts[i] = "1".equals(r.p("d" + i)) ? 1 : 0;
        }
        return ok();
    }

    // ---- alerts, news, notification settings

    private Object getAlertInfo(Req r) {
        if (publicFor(r) == null) return notAuthorized();
        List<State.Alert> alerts = new ArrayList<>(state.alerts);
        alerts.sort(Comparator.comparing((State.Alert a) -> a.updateDate).reversed());
        List<Object> alertList = new ArrayList<>(), announcementList = new ArrayList<>(), newsList = new ArrayList<>();
        for (State.Alert a : alerts) {
            alertList.add(obj("id", a.id, "districtId", a.districtId, "districtName", state.districts.get(a.districtId),
                    "updateDate", gsonDate(a.updateDate), "eventDesc", a.eventDesc));
        }
        for (State.Announcement a : state.announcements) {
            announcementList.add(obj("id", a.id, "title", a.title, "imgUrl", a.imgUrl, "hyperlink", a.hyperlink));
        }
        for (State.News n : state.news) {
            newsList.add(obj("id", n.id, "title", n.title, "alias", n.alias, "publishUp", gsonDate(n.publishUp)));
        }
        return ok("alertMessages", alertList, "announcements", announcementList, "news", newsList);
    }

    private Object getNewsContent(Req r) {
        if (!knownToken(r)) return notAuthorized();
        for (State.News n : state.news) {
            if (String.valueOf(n.id).equals(r.p("newsid"))) return ok("newsContent", n.content);
        }
        return fail("News not found.");
    }

    private Object getNotificationSetting(Req r) {
        State.PublicUser p = publicFor(r);
        if (p == null) return notAuthorized();
        return ok("notificationSetting", obj("NotifyBill", p.notifyBill, "NotifyAlert", p.notifyAlert));
    }

    private Object setNotificationSetting(Req r) {
        State.PublicUser p = publicFor(r);
        if (p == null) return notAuthorized();
        if (r.p("alert") != null) p.notifyAlert = "1".equals(r.p("alert")) ? 1 : 0;
        if (r.p("bill") != null) p.notifyBill = "1".equals(r.p("bill")) ? 1 : 0;
        return ok("setNotificationResult", "1");
    }

    // ---- accounts

    private Object getAccounts(Req r) {
        State.User u = userFor(r, "userid");
        if (u == null) return notAuthorized();
        if (!icMatches(r, "icno", u)) return fail("IC number does not match.");
        return ok("linkedAccounts", obj("userId", u.userId, "isExist", !u.accounts.isEmpty(), "accountList", accountList(u)));
    }

    /** Adds a linked account, or renames one with mode=update. */
    private Object addAccount(Req r) {
        State.User u = userFor(r, "userid");
        if (u == null) return notAuthorized();
        if (!icMatches(r, "icno", u)) return fail("IC number does not match.");
        String no = r.p("acc_no", "");
        State.Link link = u.link(no);
        if ("update".equals(r.p("mode"))) {
            if (link == null) return crud(9, "This account is not linked to your profile.", null);
            link.nickname = r.p("nickname", no);
            return crud(1, "Account updated.", accountJson(link));
        }
        if (state.account(no) == null) return crud(9, "Account number not found.", null);
        if (link != null) return crud(9, "This account is already linked to your profile.", null);
        link = new State.Link();
        link.accountNo = no;
        link.nickname = r.p("nickname", no);
        u.accounts.add(link);
        return crud(1, "Account added.", accountJson(link));
    }

    private Object removeAccount(Req r) {
        State.User u = userFor(r, "userid");
        if (u == null) return notAuthorized();
        State.Link link = u.link(r.p("acc_no", ""));
        if (link == null) return crud(9, "This account is not linked to your profile.", null);
        u.accounts.remove(link);
        return crud(1, "Account removed.", null);
    }

    private static Map<String, Object> crud(int result, String message, Map<String, Object> accountInfo) {
        return ok("crudAccount", obj("result", result, "notifyMessage", message, "accountInfo", accountInfo));
    }

    /** register_eb.jsp (userId, username, icNo, accountNo, ownership, email) and cancel_eb.jsp (userId, accountNo, username). */
    private Object setEb(Req r, boolean register) {
        State.User u = userFor(r, "userId");
        if (u == null || !u.userName.equalsIgnoreCase(r.p("username", ""))) return notAuthorized();
        String key = register ? "setRegisterEbResult" : "setCancelEbResult";
        if (u.link(r.p("accountNo", "")) == null) return fail("This account is not linked to your profile.", key, 0);
        State.Account a = state.account(r.p("accountNo"));
        if (a.eb == register) return fail(register ? "E-billing is already registered." : "E-billing is not registered.", key, 0);
        if (register && "X".equals(a.status)) return fail("The account is inactive.", key, 0);
        a.eb = register;
        a.ebApplicantIC = register ? r.p("icNo", u.icno) : null;
        a.ebEmail = register ? r.p("email", u.email) : null;
        return ok(key, 1);
    }

    private List<Object> accountList(State.User u) {
        List<Object> list = new ArrayList<>();
        for (State.Link l : u.accounts) list.add(accountJson(l));
        return list;
    }

    private Map<String, Object> accountJson(State.Link l) {
        State.Account a = state.account(l.accountNo);
        return obj("accountNo", a.accountNo, "ownership", a.ownership, "isEB", a.eb ? "Y" : "N", "accountStatus", a.status,
                "accNickname", l.nickname, "address", a.address, "ebApplicantIC", a.ebApplicantIC,
                "canRegisterEB", !a.eb && !"X".equals(a.status), "canCancelEB", a.eb);
    }

    // ---- billing

    private Object billingDetails(Req r, boolean more) {
        State.User u = userFor(r, "user_id");
        if (u == null) return notAuthorized();
        if (!icMatches(r, "ic_no", u)) return fail("IC number does not match.");
        if (u.link(r.p("acc_no", "")) == null) return fail("This account is not linked to your profile.");
        State.Account a = state.account(r.p("acc_no"));
        State.Bill last = a.bills.isEmpty() ? null : a.bills.get(0);
        List<Object> bills = new ArrayList<>(), paid = new ArrayList<>(), cards = new ArrayList<>();
        for (int i = 0; i < a.bills.size() && (more || i < 6); i++) {
            State.Bill b = a.bills.get(i);
            bills.add(obj("accNo", a.accountNo, "billNo", b.billNo, "billDate", gsonDate(b.billDate), "consumption", b.consumption,
                    "currentCharge", b.currentCharge, "payableAmount", b.payable(), "arrearsAmount", b.arrears,
                    "roundingAmount", b.rounding, "adjustmentAmount", b.adjustment, "billType", "Monthly",
                    "meterNo", a.meterNo, "tariff", a.tariff));
        }
        if (more) {
            for (State.Paid p : a.payments) {
                paid.add(obj("receiptNo", p.receiptNo, "paidDate", gsonDate(p.paidDate), "paidCounter", p.counter, "amountPaid", p.amount));
            }
        }
        for (State.Card c : u.cards) {
            cards.add(obj("UserId", u.userId, "CardNoMask", c.cardNoMask, "TokenValue", c.token, "TokenType", c.tokenType,
                    "isSelected", false, "CardType", c.type, "CardExp", c.exp));
        }
        return ok("dashboardDetail", obj("userId", u.userId, "accNo", a.accountNo, "ownership", a.ownership,
                "canViewCurrentBill", last != null && !GENERAL.equals(a.ownership), "canPay", last != null && !"X".equals(a.status),
                "amountDue", a.amountDue(), "address", a.address, "lastBill", last == null ? null : gsonDate(last.billDate),
                "lastCurrentCharge", last == null ? BigDecimal.ZERO : last.currentCharge, "lastArrears", last == null ? BigDecimal.ZERO : last.arrears,
                "lastPayable", last == null ? BigDecimal.ZERO : last.payable(), "accCustomerName", a.customerName,
                "lastPaymentMethod", a.lastPaymentMethod, "lastTokenType", a.lastTokenType, "lastTokenUsed", a.lastTokenUsed,
                "lastSuccessPayment", gsonDate(a.lastSuccessPayment), "cardInfo", cards, "billDetails", bills, "paymentDetails", paid));
    }

    /** The bill of acc_no dated bill_date (yyyy-MM-dd) as a one-page PDF, for the signed-in user of the (public) token. */
    private Object viewBill(Req r) {
        State.PublicUser p = state.publicByToken(r.token());
        State.User u = p != null && p.userId != null ? state.userById(String.valueOf(p.userId)) : state.userByToken(r.token());
        if (u == null) return text(401, NOT_AUTHORIZED);
        if (u.link(r.p("acc_no", "")) == null) return text(403, "This account is not linked to your profile.");
        State.Account a = state.account(r.p("acc_no"));
        State.Bill b = a == null ? null : a.bill(r.p("bill_date"));
        if (b == null) return text(404, "Bill not found");
        if (GENERAL.equals(a.ownership)) return text(403, "This account's bills cannot be viewed");
        return new Bytes(200, "application/pdf", Docs.pdf("Water Bill", List.of(
                "Account No: " + a.accountNo, "Customer: " + a.customerName, "Address: " + a.address,
                "Bill No: " + b.billNo, "Bill Date: " + b.billDate, "Meter No: " + a.meterNo + "   Tariff: " + a.tariff,
                "Consumption: " + b.consumption + " m3", "Current Charge: RM " + money(b.currentCharge),
                "Arrears: RM " + money(b.arrears), "Rounding: RM " + money(b.rounding), "Adjustment: RM " + money(b.adjustment),
                "Amount Payable: RM " + money(b.payable()))));
    }

    // ---- payments (the app's side)

    private Object setPayment(Req r) {
        State.User u = state.userByToken(r.token());
        if (u == null) return notAuthorized();
        String id = r.p("PaymentID", "");
        if (id.isEmpty() || state.payment(id) != null) return fail("Invalid or duplicate PaymentID.");
        if (u.link(r.p("AccountNo", "")) == null) return fail("This account is not linked to your profile.");
        State.Account a = state.account(r.p("AccountNo"));
        if ("X".equals(a.status)) return fail("The account is inactive.");
        BigDecimal amount = decimal(r.p("Amount"));
        if (amount == null || amount.signum() <= 0) return fail("Invalid amount.");
        State.Payment p = new State.Payment();
        p.paymentId = id;
        p.orderNumber = r.p("OrderNumber");
        p.method = r.p("PaymentMethod");
        p.desc = r.p("PaymentDesc");
        p.amount = amount;
        p.currency = r.p("CurrencyCode");
        p.accountNo = a.accountNo;
        p.billNo = r.p("BillNo");
        p.remarks = r.p("Remarks");
        p.custUsername = r.p("CustUsername");
        p.custName = r.p("CustName");
        p.custEmail = r.p("CustEmail");
        p.custPhone = r.p("CustPhone");
        p.custIp = r.p("CustIP");
        p.userId = u.userId;
        p.created = now();
        state.payments.add(p);
        return ok("setPaymentResult", 1, "paymentId", p.paymentId);
    }

    /**
     * The gateway's result for a payment, taken only with the HashValue2 the gateway computes for it
     * (as the SDK's answer carries it); TxnStatus 0 = paid, which enters it in the account's payment history.
     */
    private Object updatePayment(Req r) {
        State.User u = userFor(r, "UserId");
        if (u == null) return notAuthorized();
        State.Payment p = state.payment(r.p("PaymentID", ""));
        if (p == null || !Integer.valueOf(u.userId).equals(p.userId)) return fail("Payment not found.");
        State.Gateway g = state.gateway;
        if (!hashOk(r, "HashValue2", g.password + r.p("TxnID") + g.serviceId + p.paymentId + r.p("TxnStatus") + money(p.amount)
                + p.currency + r.p("AuthCode", "") + p.orderNumber)) return fail("Invalid HashValue2.");
        BigDecimal amount = decimal(r.p("Amount"));
        if (amount != null && amount.compareTo(p.amount) != 0) return fail("Amount does not match the payment.");
        if (!String.valueOf(p.orderNumber).equals(r.p("OrderNumber"))) return fail("Order number does not match the payment.");
        if (!"PENDING".equals(p.status)) return ok("updatePaymentResult", 1); // already recorded
        p.txnId = r.p("TxnID");
        p.txnStatus = r.p("TxnStatus");
        p.txnMessage = r.p("TxnMessage");
        p.authCode = r.p("AuthCode");
        p.issuingBank = r.p("IssuingBank");
        p.token = r.p("Token");
        p.tokenType = r.p("TokenType");
        p.updated = now();
        p.status = "0".equals(p.txnStatus) ? "PAID" : "FAILED";
        if ("PAID".equals(p.status)) {
            State.Account a = state.account(p.accountNo);
            State.Paid h = new State.Paid();
            h.receiptNo = "R" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%02d", RANDOM.nextInt(100));
            h.paidDate = p.updated;
            h.counter = "CC".equals(p.method) ? "eGHL Card" : "eGHL FPX";
            h.amount = p.amount;
            a.payments.add(0, h);
            a.lastPaymentMethod = p.method;
            a.lastSuccessPayment = p.updated;
            State.Card card = "OCP".equalsIgnoreCase(p.tokenType) ? gatewayCard(p.token) : null;
            if (card != null) {
                a.lastTokenType = "OCP";
                a.lastTokenUsed = card.token;
            }
        }
        return ok("updatePaymentResult", 1);
    }

    private Object setCardInfo(Req r) {
        State.User u = userFor(r, "UserId");
        if (u == null) return notAuthorized();
        String token = r.p("TokenValue", "");
        State.Card known = gatewayCard(token);
        if (known == null) return fail("Unknown card token.", "setCardInfoResult", 0);
        State.Card c = null;
        for (State.Card saved : u.cards) if (saved.token.equals(token)) c = saved;
        if (c == null) {
            c = new State.Card();
            c.token = token;
            u.cards.add(c);
        }
        c.tokenType = r.p("TokenType", "OCP");
        c.cardNoMask = r.p("CardNoMask");
        c.exp = r.p("CardExp");
        c.type = r.p("CardType");
        c.holder = known.holder;
        return ok("setCardInfoResult", 1);
    }

    private Object removeCardInfo(Req r) {
        State.User u = userFor(r, "UserId");
        if (u == null) return notAuthorized();
        boolean removed = u.cards.removeIf(c -> c.token.equals(r.p("TokenValue")));
        return removed ? ok("removeCardInfoResult", 1) : fail("Card not found.", "removeCardInfoResult", 0);
    }

    // ---- the payment gateway

    /** Payment.aspx: TransactionType SOPCard, SOPTR and SOPTR2; HashValue is SHA-256 hex, as com.eghl.sdk.Utils makes it. */
    private Object gateway(Req r) {
        State.Gateway g = state.gateway;
        if (!g.serviceId.equals(r.p("ServiceID"))) return gatewayError("Invalid ServiceID");
        String type = r.p("TransactionType", "");
        switch (type) {
            case "SOPCard": {
                if (!hashOk(r, "HashValue", g.password + g.serviceId + r.p("CustEmail") + r.p("CustPhone") + r.p("Token") + r.p("DateTime"))) return gatewayError("Invalid HashValue");
                State.Card c = ownedCard(r);
                if (c == null) return gatewayError("Invalid Token");
                return obj("ErrStatus", "0", "ErrMsg", "", "TransactionType", type, "CardNoMask", c.cardNoMask, "CardHolder", c.holder,
                        "CardExp", c.exp, "CardType", c.type, "TokenType", c.tokenType, "Token", c.token);
            }
            case "SOPTR": {
                if (!hashOk(r, "HashValue", g.password + g.serviceId + r.p("PaymentID") + r.p("CustIP"))) return gatewayError("Invalid HashValue");
                State.Payment p = pendingPayment(r);
                if (p == null) return gatewayError("Invalid PaymentID");
                String no = r.p("CardNo", "");
                if (!no.matches("\\d{13,19}") || !luhn(no) || !no.matches("[245].*")) return gatewayError("Invalid card number");
                if (blank(r.p("CardHolder"))) return gatewayError("Invalid card holder");
                String exp = expiry(r.p("CardExp"));
                if (exp == null) return gatewayError("Invalid or expired card");
                if (!r.p("CardCVV2", "").matches("\\d{3,4}")) return gatewayError("Invalid CVV2");
                State.Card c = new State.Card();
                c.holder = r.p("CardHolder");
                c.cardNoMask = "X".repeat(no.length() - 4) + no.substring(no.length() - 4);
                c.exp = exp;
                c.type = no.startsWith("4") ? "V" : "M";
                c.email = p.custEmail;
                c.phone = p.custPhone;
                return sopToken(p, c, type);
            }
            case "SOPTR2": {
                if (!hashOk(r, "HashValue", g.password + g.serviceId + r.p("PaymentID") + r.p("CustEmail") + r.p("CustPhone") + r.p("Token") + r.p("CustIP"))) return gatewayError("Invalid HashValue");
                State.Payment p = pendingPayment(r);
                if (p == null) return gatewayError("Invalid PaymentID");
                State.Card c = ownedCard(r);
                if (c == null) return gatewayError("Invalid Token");
                if (!c.exp.equals(expiry(r.p("CardExp")))) return gatewayError("Invalid or expired card");
                if (!r.p("CardCVV2", "").matches("\\d{3,4}")) return gatewayError("Invalid CVV2");
                return sopToken(p, c, type);
            }
            default:
                return gatewayError("Invalid TransactionType");
        }
    }

    private Object sopToken(State.Payment p, State.Card c, String type) {
        State.Sop sop = new State.Sop();
        sop.paymentId = p.paymentId;
        sop.card = c;
        String token = newToken("sop");
        state.sopTokens.put(token, sop);
        return obj("ErrStatus", "0", "ErrMsg", "", "TransactionType", type, "PaymentID", p.paymentId, "SOP_Token", token);
    }

    private State.Payment pendingPayment(Req r) {
        State.Payment p = state.payment(r.p("PaymentID", ""));
        return p != null && "PENDING".equals(p.status) ? p : null;
    }

    /** The gateway card of Token, when CustEmail or CustPhone is its holder's. */
    private State.Card ownedCard(Req r) {
        State.Card c = gatewayCard(r.p("Token", ""));
        if (c == null) return null;
        boolean email = c.email != null && c.email.equalsIgnoreCase(r.p("CustEmail", ""));
        boolean phone = c.phone != null && c.phone.equals(r.p("CustPhone"));
        return email || phone ? c : null;
    }

    /**
     * The card of an OCP token. A sale paid with the customer's consent tokenises its card as
     * "OCP-" + the SOP token that carried it (the SDK stand-in's answer); a new card takes that token.
     */
    private State.Card gatewayCard(String token) {
        State.Card c = state.gatewayCards.get(token);
        State.Sop sop = token != null && token.startsWith("OCP-") ? state.sopTokens.get(token.substring(4)) : null;
        if (c == null && sop != null) {
            c = sop.card;
            if (c.token == null) c.token = token;
            state.gatewayCards.put(token, c);
        }
        return c;
    }

    private static boolean hashOk(Req r, String field, String plain) {
        return Docs.hex("SHA-256", plain.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(r.p(field, ""));
    }

    private static Map<String, Object> gatewayError(String message) {
        return obj("ErrStatus", "1", "ErrMsg", message, "ErrDesc", message);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** MMYYYY, not expired, as YYYYMM; else null. */
    private static String expiry(String mmyyyy) {
        if (mmyyyy == null || !mmyyyy.matches("(0[1-9]|1[0-2])\\d{4}")) return null;
        YearMonth ym = YearMonth.of(Integer.parseInt(mmyyyy.substring(2)), Integer.parseInt(mmyyyy.substring(0, 2)));
        return ym.isBefore(YearMonth.now()) ? null : mmyyyy.substring(2) + mmyyyy.substring(0, 2);
    }

    // ---- helpdesk

    private Object validateHelpdeskUser(Req r) {
        State.HelpdeskUser h = state.helpdeskUser(r.p("userName"));
        if (h == null) return obj("isSuccess", false, "message", "No user found!");
        return obj("isSuccess", true, "message", "", "profile", obj("accessToken", h.accessToken, "userName", h.email, "name", h.name));
    }

    /** Makes a signed-in user (userid, email; form body password) a helpdesk user. */
    private Object registerHelpdeskUser(Req r) {
        State.User u = userFor(r, "userid");
        if (u == null) return notAuthorized();
        if (!u.email.equalsIgnoreCase(r.p("email", ""))) return fail("E-mail address does not match the user.");
        if (state.helpdeskUser(u.email) == null) {
            State.HelpdeskUser h = new State.HelpdeskUser();
            h.email = u.email;
            h.name = u.name;
            h.password = r.p("password", "");
            h.accessToken = newToken("sd");
            h.userId = u.userId;
            state.helpdeskUsers.add(h);
        }
        return ok();
    }

    private Object ticketList(Req r) {
        State.HelpdeskUser h = state.helpdeskByToken(r.token());
        if (h == null) return notAuthorized();
        List<State.Ticket> mine = new ArrayList<>();
        for (State.Ticket t : state.tickets) if (h.email.equalsIgnoreCase(t.owner)) mine.add(t);
        mine.sort(Comparator.comparingLong((State.Ticket t) -> t.ticketId).reversed());
        int size = (int) Math.max(1, number(r.p("pagesize", "25"))), from = (int) Math.max(0, number(r.p("pagenum", "0")) * size);
        List<Object> list = new ArrayList<>();
        for (int i = from; i < Math.min(mine.size(), from + size); i++) list.add(ticketJson(mine.get(i)));
        return ok("tickets", list, "totalRecords", mine.size());
    }

    private Object ticketDetails(Req r) {
        if (state.helpdeskByToken(r.token()) == null) return notAuthorized();
        State.Ticket t = ownTicket(r.token(), r.p("aduanID"));
        return t == null ? fail("Ticket not found.") : ok("tickets", List.of(ticketJson(t)));
    }

    private Object unitList(Req r) {
        if (state.helpdeskByToken(r.token()) == null) return notAuthorized();
        State.Unit u = state.unit((int) number(r.p("childId")));
        return ok("dataAduan", u == null ? List.of() : List.of(obj("id", u.id, "description", u.description, "parentId", u.parentId)));
    }

    private Object attachmentList(Req r) {
        if (state.helpdeskByToken(r.token()) == null) return notAuthorized();
        State.Ticket t = ownTicket(r.token(), r.p("aduanID"));
        if (t == null) return fail("Ticket not found.");
        List<Object> list = new ArrayList<>();
        for (State.Attachment a : t.attachments) {
            list.add(obj("attachmentId", a.attachmentId, "ticketId", t.ticketId, "filename", a.filename,
                    "attachmentDescription", a.description, "dateUploaded", gsonDate(a.dateUploaded), "contentType", a.contentType,
                    "fileHash", Docs.hex("MD5", a.bytes())));
        }
        return ok("senaraiLampiran", list);
    }

    /** Newest first. */
    private Object responseList(Req r) {
        if (state.helpdeskByToken(r.token()) == null) return notAuthorized();
        State.Ticket t = ownTicket(r.token(), r.p("aduanID"));
        if (t == null) return fail("Ticket not found.");
        List<Object> list = new ArrayList<>();
        for (State.Response s : t.responses) {
            list.add(0, obj("responseType", s.responseType, "username", s.username, "usernamePublic", s.usernamePublic,
                    "unitId", s.unitId, "responseDate", helpdeskDate(s.responseDate), "response", s.response,
                    "responseRemarks", s.responseRemarks));
        }
        return ok("senaraiTicketResponses", list);
    }

    private Object storeResponse(Req r) {
        State.HelpdeskUser h = state.helpdeskByToken(r.token());
        if (h == null) return notAuthorized();
        State.Ticket t = ownTicket(r.token(), r.p("hcase_id"));
        if (t == null) return fail("Ticket not found.");
        if (t.statusId == 100) return fail("The ticket is closed.");
        if (blank(r.p("isiRespon"))) return fail("The response is empty.");
        State.Response s = new State.Response();
        s.responseType = (int) number(r.p("response_type", "500"));
        s.usernamePublic = h.name;
        s.unitId = t.unitId;
        s.responseDate = now();
        s.response = r.p("isiRespon");
        t.responses.add(s);
        return ok();
    }

    /**
     * A new ticket. Query: complainantName, complainDetail (both required), email, phone, address,
     * unitId, latitude, longitude, accuracy. Optional JSON body {"attachments":[{"filename",
     * "contentType", "attachmentDescription", "content" (base64)}]} (DsAttachment's keys).
     * X-Web-Token: the helpdesk token, the user token, or the public token; the ticket goes to the
     * "mine" list of the token's helpdesk user or user, else of the e-mail given.
     */
    private Object storeTicket(Req r) {
        State.HelpdeskUser h = state.helpdeskByToken(r.token());
        State.User u = state.userByToken(r.token());
        String owner = h != null ? h.email : u != null ? u.email : r.p("email");
        if (h == null && u == null && state.publicByToken(r.token()) == null) return notAuthorized();
        if (blank(r.p("complainantName")) || blank(r.p("complainDetail"))) return fail("Name and complaint details are required.");
        List<State.Attachment> files = new ArrayList<>();
        String body = new String(r.body, StandardCharsets.UTF_8).trim();
        JsonObject json = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        JsonArray list = json.has("attachments") ? json.getAsJsonArray("attachments") : new JsonArray();
        long nextId = 0, ticketId = 1000;
        for (State.Ticket t : state.tickets) {
            ticketId = Math.max(ticketId, t.ticketId);
            for (State.Attachment a : t.attachments) nextId = Math.max(nextId, a.attachmentId);
        }
        for (JsonElement e : list) {
            JsonObject f = e.getAsJsonObject();
            State.Attachment a = new State.Attachment();
            a.attachmentId = ++nextId;
            a.filename = f.has("filename") ? f.get("filename").getAsString() : "";
            a.content = f.has("content") ? f.get("content").getAsString() : "";
            try {
                if (a.filename.isBlank() || a.bytes().length == 0) return fail("Attachment " + files.size() + " has no file name or content.");
            } catch (IllegalArgumentException bad) {
                return fail("Attachment " + a.filename + " is not valid base64.");
            }
            a.contentType = f.has("contentType") ? f.get("contentType").getAsString() : contentType(a.filename);
            a.description = f.has("attachmentDescription") ? f.get("attachmentDescription").getAsString() : a.filename;
            a.dateUploaded = now();
            files.add(a);
        }
        State.Ticket t = new State.Ticket();
        t.ticketId = ticketId + 1;
        t.owner = owner;
        t.complainantName = r.p("complainantName");
        t.complainDetail = r.p("complainDetail");
        t.email = r.p("email");
        t.phone = r.p("phone");
        t.address = r.p("address");
        t.unitId = (int) number(r.p("unitId", "10"));
        t.latitude = decimalOrNull(r.p("latitude"));
        t.longitude = decimalOrNull(r.p("longitude"));
        t.accuracy = decimalOrNull(r.p("accuracy"));
        t.dateCreated = now();
        t.registarName = "Mobile App";
        t.sourceName = "Mobile App";
        t.attachments = files;
        state.tickets.add(t);
        List<Long> ids = new ArrayList<>();
        for (State.Attachment a : files) ids.add(a.attachmentId);
        return ok("ticketId", t.ticketId, "attachmentIds", ids);
    }

    /** A ticket's printable view (TicketId, with the helpdesk token as X-Web-Token) as a one-page PDF. */
    private Object printTicket(Req r) {
        if (state.helpdeskByToken(r.token()) == null) return text(401, NOT_AUTHORIZED);
        State.Ticket t = ownTicket(r.token(), r.p("TicketId"));
        if (t == null) return text(404, "Ticket not found");
        State.Unit unit = state.unit(t.unitId);
        List<String> lines = new ArrayList<>(List.of("Status: " + statusDesc(t.statusId), "Date created: " + t.dateCreated,
                "Complainant: " + t.complainantName, "E-mail: " + t.email, "Phone: " + t.phone, "Address: " + t.address,
                "Unit: " + (unit == null ? "-" : unit.description), "Source: " + t.sourceName, "Registrar: " + t.registarName,
                "Officer: " + t.assignedToName, "", "Complaint:", t.complainDetail.replaceAll("<[^>]*>", " "), "", "Responses:"));
        for (State.Response s : t.responses) {
            lines.add(s.responseDate + "  " + (s.username != null ? s.username : s.usernamePublic) + ": " + s.response.replaceAll("<[^>]*>", " "));
        }
        return new Bytes(200, "application/pdf", Docs.pdf("Ticket " + t.ticketId, lines));
    }

    /** An attachment's file (full=1) or its PNG thumbnail (full=0); no token is sent by the app. */
    private Object getAttachment(Req r) {
        for (State.Ticket t : state.tickets) {
            for (State.Attachment a : t.attachments) {
                if (String.valueOf(a.attachmentId).equals(r.p("id"))) {
                    return "1".equals(r.p("full")) ? new Bytes(200, a.contentType, a.bytes())
                            : new Bytes(200, "image/png", Docs.thumbnail(a.bytes(), 160));
                }
            }
        }
        return text(404, "Attachment not found");
    }

    /** Announcement pictures: /selfsvc/images/NAME.png, for the names the announcements' imgUrl give. */
    private Object image(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (State.Announcement a : state.announcements) {
            if (a.imgUrl != null && a.imgUrl.endsWith(r.path)) return new Bytes(200, "image/png", Docs.png(600, 300, name.hashCode()));
        }
        return text(404, "No such image");
    }

    private State.Ticket ownTicket(String token, String id) {
        State.HelpdeskUser h = state.helpdeskByToken(token);
        State.Ticket t = state.ticket(number(id));
        return h != null && t != null && h.email.equalsIgnoreCase(t.owner) ? t : null;
    }

    private Map<String, Object> ticketJson(State.Ticket t) {
        return obj("ticketId", t.ticketId, "statusId", t.statusId, "statusDesc", statusDesc(t.statusId),
                "complainantName", t.complainantName, "complainDetail", t.complainDetail, "address", t.address,
                "email", t.email, "phone", t.phone, "unitId", t.unitId, "dateCreated", helpdeskDate(t.dateCreated),
                "registarName", t.registarName, "sourceName", t.sourceName, "receptionName", t.receptionName,
                "assignedToName", t.assignedToName, "latitude", t.latitude, "longitude", t.longitude);
    }

    private static String statusDesc(int statusId) {
        switch (statusId) {
            case 1: return "New";
            case 50: return "Opened";
            case 55: return "Verify";
            case 60: return "KIV";
            case 100: return "Closed";
            default: return "Preliminary";
        }
    }

    private static String contentType(String filename) {
        String f = filename.toLowerCase();
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    // ---- tokens and look-ups

    private boolean knownToken(Req r) {
        return state.publicByToken(r.token()) != null || state.userByToken(r.token()) != null;
    }

    /** The public user of the X-Web-Token, when the uuid parameter is its own. */
    private State.PublicUser publicFor(Req r) {
        State.PublicUser p = state.publicByToken(r.token());
        return p != null && p.uid.equals(r.p("uuid")) ? p : null;
    }

    /** The user of this id, when it is the one signed in (or registered) on the public user's device. */
    private State.User ownUser(State.PublicUser p, String userId) {
        State.User u = state.userById(userId);
        return u != null && p != null && Integer.valueOf(u.userId).equals(p.userId) ? u : null;
    }

    /** The user of the X-Web-Token, when the id parameter is its own. */
    private State.User userFor(Req r, String idParam) {
        State.User u = state.userByToken(r.token());
        return u != null && String.valueOf(u.userId).equals(r.p(idParam)) ? u : null;
    }

    private static boolean icMatches(Req r, String param, State.User u) {
        return r.p(param) == null || r.p(param).equals(u.icno);
    }

    /** The verification code of the X-API-Key JWT (FirstSvcToken), or null when the JWT is not valid. */
    private String apiCode(Req r) {
        try {
            Claims c = Jwts.parser().setSigningKey(JWT_SECRET.getBytes(StandardCharsets.UTF_8))
                    .parseClaimsJws(r.headers.getFirst("X-API-Key")).getBody();
            boolean knownUid = false;
            for (State.PublicUser p : state.publicUsers) knownUid |= p.uid.equals(c.getId());
            for (State.User u : state.users) knownUid |= u.userUid != null && u.userUid.equals(c.getId());
            Object code = c.get("verification_code");
            boolean valid = knownUid && "OnFirstAuth".equals(c.getSubject()) && "SelfServiceApps".equals(c.getIssuer()) && c.getExpiration() != null;
            return valid && code != null ? code.toString() : null;
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> userJson(State.User u) {
        return obj("userId", u.userId, "userUid", u.userUid, "userName", u.userName, "name", u.name, "phone", u.phone,
                "icno", u.icno, "email", u.email, "isVerified", u.isVerified);
    }

    private static String newToken(String prefix) {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix).append('-');
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- answers

    /** A JSON object of key/value pairs, leaving out null values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> envelope(boolean success, String message, Object... kv) {
        Map<String, Object> m = obj("authResult", obj("isSuccess", success, "message", message));
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        return envelope(true, "", kv);
    }

    private static Map<String, Object> fail(String message, Object... kv) {
        return envelope(false, message, kv);
    }

    /** An unknown token: "Not Authorized" in authResult and at the top level, where the start screens read it. */
    private static Map<String, Object> notAuthorized() {
        return fail(NOT_AUTHORIZED, "isSuccess", false, "message", NOT_AUTHORIZED);
    }

    private static Bytes text(int status, String message) {
        return new Bytes(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static long number(String s) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double decimalOrNull(String s) {
        BigDecimal d = decimal(s);
        return d == null ? null : d.doubleValue();
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat(LOCAL).format(new Date());
    }

    /** A date as the app's GsonParser reads it: "yyyy-MM-dd HH:mm:ss" (local time). */
    private static String gsonDate(String local) {
        return local == null || local.length() != 10 ? local : local + " 00:00:00";
    }

    /** The helpdesk's date form, which FeedbackDetailActivity parses with yyyy-MM-dd'T'HH:mm:ss+SSS. */
    private static String helpdeskDate(String local) {
        return local == null ? null : local.replace(' ', 'T') + "+000";
    }
}
