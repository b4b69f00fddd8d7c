// Stand-in for the app's backend (not part of the app): the server's state, held in memory and
// loaded at start from the plain data file stubs/server/data.json. Every field is public so a
// test can read what a call changed (lock on the State object while reading).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State {
    public JsonObject remoteConfig = new JsonObject();
    public Gateway gateway = new Gateway();
    public List<String> districts = new ArrayList<>();
    public List<PublicUser> publicUsers = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    public List<Alert> alerts = new ArrayList<>();
    public List<Announcement> announcements = new ArrayList<>();
    public List<News> news = new ArrayList<>();
    public List<Unit> units = new ArrayList<>();
    public List<HelpdeskUser> helpdeskUsers = new ArrayList<>();
    public List<Ticket> tickets = new ArrayList<>();
    /** The gateway's tokenised cards (OCP token to card), filled from the users' saved cards. */
    public transient Map<String, Card> gatewayCards = new HashMap<>();
    /** One-time SOP tokens the gateway issued (token to the payment and card it was issued for). */
    public transient Map<String, Sop> sopTokens = new HashMap<>();

    public static State load(Path file) throws IOException {
        State s = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
        s.gatewayCards = new HashMap<>();
        s.sopTokens = new HashMap<>();
        for (User u : s.users) {
            for (Card c : u.cards) {
                c.email = u.email;
                c.phone = u.phone;
                s.gatewayCards.put(c.token, c);
            }
        }
        return s;
    }

    public static class Gateway {
        public String serviceId;
        public String password;
    }

    public static class PublicUser {
        public String uid;
        public String token;
        /** The registered user last signed in (or registered) on this device, if any. */
        public Integer userId;
        public int[] districts = {1, 1, 1, 1, 1, 1, 1};
        public int notifyBill = 1;
        public int notifyAlert = 1;
        public String fcmToken;
        public String device;
    }

    public static class User {
        public int userId;
        public String userUid;
        public String userName;
        public String password;
        public String email;
        public String name;
        public String phone;
        public String icno;
        public boolean isVerified;
        public String verificationCode;
        public List<String> tokens = new ArrayList<>();
        public List<Link> accounts = new ArrayList<>();
        public List<Card> cards = new ArrayList<>();

        public Link link(String accountNo) {
            for (Link l : accounts) if (l.accountNo.equals(accountNo)) return l;
            return null;
        }
    }

    public static class Link {
        public String accountNo;
        public String nickname;
    }

    public static class Card {
        public String token;
        public String tokenType = "OCP";
        public String cardNoMask;
        public String holder;
        /** YYYYMM, as the gateway answers it. */
        public String exp;
        /** V (Visa) or M (Mastercard). */
        public String type;
        public transient String email;
        public transient String phone;
    }

    public static class Account {
        public String accountNo;
        public String customerName;
        public String address;
        public String ownership;
        /** A = active, X = inactive. */
        public String status = "A";
        public String meterNo;
        public String tariff;
        public boolean eb;
        public String ebApplicantIC;
        public String ebEmail;
        public String lastPaymentMethod;
        public String lastTokenType;
        public String lastTokenUsed;
        public String lastSuccessPayment;
        /** Newest first. */
        public List<Bill> bills = new ArrayList<>();
        /** Newest first. */
        public List<Paid> payments = new ArrayList<>();

        public Bill bill(String billDate) {
            for (Bill b : bills) if (b.billDate.equals(billDate)) return b;
            return null;
        }

        /** The last bill's payable amount less what was paid since that bill. */
        public BigDecimal amountDue() {
            if (bills.isEmpty()) return BigDecimal.ZERO;
            Bill last = bills.get(0);
            BigDecimal due = last.payable();
            for (Paid p : payments) if (p.paidDate.compareTo(last.billDate) >= 0) due = due.subtract(p.amount);
            return due;
        }
    }

    public static class Bill {
        public String billNo;
        /** yyyy-MM-dd */
        public String billDate;
        public int consumption;
        public BigDecimal currentCharge = BigDecimal.ZERO;
        public BigDecimal arrears = BigDecimal.ZERO;
        public BigDecimal rounding = BigDecimal.ZERO;
        public BigDecimal adjustment = BigDecimal.ZERO;

        public BigDecimal payable() {
            return currentCharge.add(arrears).add(rounding).add(adjustment);
        }
    }

    /** A payment in an account's payment history. */
    public static class Paid {
        public String receiptNo;
        /** yyyy-MM-dd HH:mm:ss */
        public String paidDate;
        public String counter;
        public BigDecimal amount;
    }

    /** An online payment recorded by set_payment_eg.jsp and completed by update_payment_eg.jsp. */
    public static class Payment {
        public String paymentId;
        public String orderNumber;
        public String method;
        public String desc;
        public BigDecimal amount;
        public String currency;
        public String accountNo;
        public String billNo;
        public String remarks;
        public String custUsername;
        public String custName;
        public String custEmail;
        public String custPhone;
        public String custIp;
        public Integer userId;
        /** PENDING, PAID or FAILED. */
        public String status = "PENDING";
        public String txnId;
        public String txnStatus;
        public String txnMessage;
        public String authCode;
        public String issuingBank;
        public String token;
        public String tokenType;
        public String created;
        public String updated;
    }

    public static class Sop {
        public String paymentId;
        public Card card;
    }

    public static class Alert {
        public int id;
        public int districtId;
        /** yyyy-MM-dd HH:mm:ss */
        public String updateDate;
        public String eventDesc;
    }

    public static class Announcement {
        public int id;
        public String title;
        public String imgUrl;
        public String hyperlink;
    }

    public static class News {
        public int id;
        public String title;
        public String alias;
        /** yyyy-MM-dd HH:mm:ss */
        public String publishUp;
        public String content;
    }

    public static class Unit {
        public int id;
        public String description;
        public Integer parentId;
    }

    public static class HelpdeskUser {
        public String email;
        public String name;
        public String password;
        public String accessToken;
        public Integer userId;
    }

    public static class Ticket {
        public long ticketId;
        /** E-mail of the helpdesk user whose "mine" list shows the ticket. */
        public String owner;
        public String complainantName;
        public String email;
        public String phone;
        public String address;
        public String complainDetail;
        public int unitId;
        /** 1 New, 50 Opened, 55 Verify, 60 KIV, 100 Closed, other Preliminary. */
        public int statusId = 1;
        /** yyyy-MM-dd HH:mm:ss */
        public String dateCreated;
        public String registarName;
        public String receptionName;
        public String assignedToName;
        public String sourceName;
        public Double latitude;
        public Double longitude;
        public Double accuracy;
        /** Oldest first. */
        public List<Response> responses = new ArrayList<>();
        public List<Attachment> attachments = new ArrayList<>();
    }

    public static class Response {
        /** 500 chat (staff or public), 300 staff note. */
        public int responseType = 500;
        /** Staff name; null for a public reply. */
        public String username;
        /** Public user's name; null for a staff reply. */
        public String usernamePublic;
        public int unitId;
        /** yyyy-MM-dd HH:mm:ss */
        public String responseDate;
        public String response;
        public String responseRemarks = "";
    }

    public static class Attachment {
        public long attachmentId;
        public String filename;
        public String contentType;
        public String description;
        /** yyyy-MM-dd HH:mm:ss */
        public String dateUploaded;
        /** Base64 of the file; when absent a small file of the content type is made. */
        public String content;
        private transient byte[] bytes;

        public byte[] bytes() {
            if (bytes == null) {
                bytes = content != null ? Base64.getDecoder().decode(content)
                        : contentType.startsWith("image/") ? Docs.png(480, 360, (int) attachmentId)
                        : Docs.pdf("Attachment " + attachmentId, List.of(filename, String.valueOf(description)));
            }
            return bytes;
        }
    }

    // Look-ups used by the server; tests may use them too.

    public PublicUser publicByToken(String token) {
        for (PublicUser p : publicUsers) if (p.token.equals(token)) return p;
        return null;
    }

    public User user(String userName) {
        for (User u : users) if (u.userName.equalsIgnoreCase(String.valueOf(userName))) return u;
        return null;
    }

    public User userById(String userId) {
        for (User u : users) if (String.valueOf(u.userId).equals(userId)) return u;
        return null;
    }

    public User userByToken(String token) {
        for (User u : users) if (u.tokens.contains(token)) return u;
        return null;
    }

    public Account account(String accountNo) {
        for (Account a : accounts) if (a.accountNo.equals(accountNo)) return a;
        return null;
    }

    public Payment payment(String paymentId) {
        for (Payment p : payments) if (p.paymentId.equals(paymentId)) return p;
        return null;
    }

    public HelpdeskUser helpdeskUser(String email) {
        for (HelpdeskUser h : helpdeskUsers) if (h.email.equalsIgnoreCase(String.valueOf(email))) return h;
        return null;
    }

    public HelpdeskUser helpdeskByToken(String token) {
        for (HelpdeskUser h : helpdeskUsers) if (h.accessToken.equals(token)) return h;
        return null;
    }

    public Ticket ticket(long ticketId) {
        for (Ticket t : tickets) if (t.ticketId == ticketId) return t;
        return null;
    }

    public Unit unit(int id) {
        for (Unit u : units) if (u.id == id) return u;
        return null;
    }
}
