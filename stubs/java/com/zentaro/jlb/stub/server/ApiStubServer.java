/*
 * Stand-in for the app's API server: the backend behind com.zentaro.jlb.app.api.ApiService (all 17 paths),
 * which can't be had here. A small working server on the JDK's HttpServer and Gson, state in memory, seeded
 * from a JSON file (sample: stubs/data/api-seed.json). In-process: ApiStubServer.start(0, seed).baseUrl(),
 * then System.setProperty("jlb.api.baseUrl", it) before the app's first request (ApiClient reads it once, so tests in
 * one JVM share one server and call reset(seed) between them); own process:
 * java -cp <classes>:<gson jar> com.zentaro.jlb.stub.server.ApiStubServer <port> <seed.json>
 *
 * Rules, one a line:
 * - Every answer is JSON {code, message, data} with HTTP 200; code 200 is success, any other code has a message and data null; an unknown path answers HTTP 404.
 * - baseUrl() is http://127.0.0.1:<port>/ (the app's base URL has no path prefix); files are served under /files/.
 * - Every api/front/ path except wechat/authorize/app/login, app/current/version and app/version/shareStatus needs header "Authori-zation: TOKEN_USER:<token>"; no or unknown token answers code 401.
 * - login {openId, unionId, nickName, avatarUrl, gender, type}: finds the user by openId (else unionId), creates one (next uid, no spread parent, newUserCoins) when none, issues a new token, answers LoginResult (type "login" or "register").
 * - setLoginWithoutToken(true) (for tests; reset() turns it off) makes login answer the LoginResult with token null and issue none.
 * - user/info: the token's user as UserResult: rewardCoin = coin balance, nowMoney = coins / rate floored to 2 decimals, brokeragePrice = withdrawable commission, spreadCount = direct invitees, downLevelCount = second-level invitees, teamCount = all descendants, todayShareCount / todayTeamShareCount = direct / all descendants created today, level and vipName from the seed's levels by spreadCount, isPromoter = spreadCount > 0.
 * - user/reward/add {adType, ecpm, userId, source}: amount = ecpm / ecpmDivisor (seed, default 100) floored to 2 decimals, in coins; credited to userId (code 400 if unknown; the token's user when absent): recorded, added to the coins, answered as a string like "15.00".
 * - Each reward gives the rewarded user's spread parent commissionPercent (seed, default 10) % of the amount, floored to 2 decimals, as a commission row (type 1, status 1 settled, linkType "reward") when above 0.
 * - Lists page with query page (default 1) and limit (default 20) and answer {page, limit, totalPage = ceil(total / limit), total, list}; a page past the last has an empty list; newest first unless stated.
 * - user/reward/record/list: the token's user's rewards (with the source each was reported with).
 * - spread/people: the users whose spread parent is query uid (default the token's user), each with childCount = its own direct invitees.
 * - rank: all users by spreadCount, most first, ties by uid.
 * - user/groupData: allCount = all descendants, groupCount = direct invitees, todayCount = descendants created today; user/nextData: shareCount = direct invitees, needCount = invitees still needed for the next level (0 at the top).
 * - new/spread/commission/detail: the token's user's commission rows: type 1 earned (status 1 settled, 2 frozen, -1 invalid), type 2 withdrawals (linkType "withdraw").
 * - extract/user?type: type 1 (coins): commissionCount = coin balance, brokenCommission = coins withdrawn (status 0 and 1), invalidCommission = "0"; type 2 (commission): commissionCount = settled minus withdrawn, brokenCommission = frozen, invalidCommission = invalid; both with rate, minPrice, brokenDay from the seed.
 * - extract/cash {money (yuan), extractType, name, qrcodeUrl, wechat|alipayCode, type (default 1)}: code 400 with a message when money < minPrice, extractType/name/qrcodeUrl is blank, or money * rate > that type's withdrawable coins.
 * - extract/cash otherwise records a withdrawal (status 0) and deducts money * rate coins (type 1 from the coins, type 2 as a type 2 commission row), answers true.
 * - extract/record: the token's user's withdrawals of both types.
 * - upload/image (multipart: file part, model, pid): stores the part that has a filename, answers UploadImageResult with url <origin>/files/upload/<n>.<ext>, served back with the part's content type (a wildcard one guessed from the name).
 * - app/current/version: the seed's version object as it is, a relative apkUrl made absolute; /files/app.apk serves apkSize (seed, default 4096) bytes of a generated zip.
 * - app/version/shareStatus?channel&version: status of the first seed rule matching both ("*" matches any), else the seed's default.
 * - v1/banners: the seed's banners; v1/user/{id}: that user as UserDto {id, nickname, avatar}, code 404 when unknown; neither needs a token.
 * - Relative URLs in the seed ("/files/...") are answered absolute; the seed's "files" entries are served as solid-colour PNGs.
 * - Times are Asia/Shanghai "yyyy-MM-dd HH:mm:ss"; a seed time may be relative to start ("now", "-15m", "-2h", "-3d"); the seed's coins are balances, its rewards/commissions/withdrawals history only.
 */
package com.zentaro.jlb.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApiStubServer {

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String TOKEN_HEADER = "Authori-zation";
    private static final String TOKEN_PREFIX = "TOKEN_USER:";

    private static final class User {
        int uid;
        String openId, unionId, nickname, avatar, phone;
        int spreadUid, gender;
        BigDecimal coins = BigDecimal.ZERO;
        LocalDateTime createTime;
    }

    private static final class Reward {
        int id, userId, adType, source;
        String ecpm;
        BigDecimal amount;
        LocalDateTime time;
    }

    private static final class Commission {
        int id, uid, fromUid, type, status;
        BigDecimal price;
        String linkType, title;
        LocalDateTime time;
    }

    private static final class Withdrawal {
        int id, uid, type, status;
        BigDecimal money, balance;
        String extractType, name, qrcodeUrl, wechat, alipayCode, failMsg;
        LocalDateTime time;
    }

    private static final class StoredFile {
        final byte[] bytes;
        final String contentType;

        StoredFile(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** A refusal answered as {code, message, data: null}. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private LocalDateTime startTime = LocalDateTime.now(ZONE);
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Reward> rewards = new ArrayList<>();
    private final List<Commission> commissions = new ArrayList<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private JsonObject seed = new JsonObject();
    private int nextId = 1;
    private boolean loginWithoutToken;

    private HttpServer server;
    private ExecutorService executor;
    private String origin;

    public static ApiStubServer start(int port, String seedPath) throws IOException {
        ApiStubServer s = new ApiStubServer();
        s.reset(seedPath);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        s.origin = "http://127.0.0.1:" + s.server.getAddress().getPort();
        return s;
    }

    public String baseUrl() {
        return origin + "/";
    }

    /**
     * Drops all state (users, tokens, records, uploads) and seeds again, keeping the port: the app's ApiClient keeps the
     * base URL it read first, so tests in one JVM share one server and reset it.
     */
    public synchronized void reset(String seedPath) throws IOException {
        users.clear();
        tokens.clear();
        rewards.clear();
        commissions.clear();
        withdrawals.clear();
        files.clear();
        seed = new JsonObject();
        nextId = 1;
        loginWithoutToken = false;
        startTime = LocalDateTime.now(ZONE);
        if (seedPath != null) {
            load(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject());
        } else {
            load(new JsonObject());
        }
    }

    /** For tests: login answers without a token (none is issued) until reset. */
    public synchronized void setLoginWithoutToken(boolean without) {
        loginWithoutToken = without;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seedPath = args.length > 1 ? args[1] : "stubs/data/api-seed.json";
        ApiStubServer s = start(port, seedPath);
        System.out.println("API stand-in on " + s.baseUrl() + " (seed " + seedPath + ")");
    }

    // ---------- seed ----------

    private void load(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : arr(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = integer(o, "uid", 0);
            u.openId = str(o, "openId");
            u.unionId = str(o, "unionId");
            u.nickname = str(o, "nickname");
            u.avatar = str(o, "avatar");
            u.phone = str(o, "phone");
            u.spreadUid = integer(o, "spreadUid", 0);
            u.gender = integer(o, "gender", 0);
            u.coins = decimal(o, "coins");
            u.createTime = time(str(o, "createTime"));
            users.put(u.uid, u);
            if (str(o, "token") != null) tokens.put(str(o, "token"), u.uid);
        }
        for (JsonElement e : arr(seed, "rewards")) {
            JsonObject o = e.getAsJsonObject();
            Reward r = new Reward();
            r.id = nextId++;
            r.userId = integer(o, "userId", 0);
            r.adType = integer(o, "adType", 0);
            r.source = integer(o, "source", 1);
            r.ecpm = str(o, "ecpm");
            r.amount = rewardAmount(r.ecpm);
            r.time = time(str(o, "createTime"));
            rewards.add(r);
        }
        for (JsonElement e : arr(seed, "commissions")) {
            JsonObject o = e.getAsJsonObject();
            Commission c = new Commission();
            c.id = nextId++;
            c.uid = integer(o, "uid", 0);
            c.fromUid = integer(o, "fromUid", c.uid);
            c.type = integer(o, "type", 1);
            c.status = integer(o, "status", 1);
            c.price = decimal(o, "price");
            c.linkType = str(o, "linkType");
            c.title = str(o, "title");
            c.time = time(str(o, "createTime"));
            commissions.add(c);
        }
        for (JsonElement e : arr(seed, "withdrawals")) {
            JsonObject o = e.getAsJsonObject();
            Withdrawal w = new Withdrawal();
            w.id = nextId++;
            w.uid = integer(o, "uid", 0);
            w.type = integer(o, "type", 1);
            w.status = integer(o, "status", 0);
            w.money = decimal(o, "money");
            w.extractType = str(o, "extractType");
            w.name = str(o, "name");
            w.qrcodeUrl = str(o, "qrcodeUrl");
            w.wechat = "weixin".equals(w.extractType) ? w.name : null;
            w.alipayCode = "alipay".equals(w.extractType) ? w.name : null;
            w.failMsg = str(o, "failMsg");
            w.time = time(str(o, "createTime"));
            withdrawals.add(w);
        }
        if (seed.has("files")) {
            for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
                JsonObject o = f.getValue().getAsJsonObject();
                files.put(f.getKey(), new StoredFile(png(Integer.parseInt(str(o, "color").substring(1), 16),
                        integer(o, "width", 64), integer(o, "height", 64)), "image/png"));
            }
        }
        files.put("app.apk", new StoredFile(apk(integer(seed, "apkSize", 4096)), "application/vnd.android.package-archive"));
    }

    private LocalDateTime time(String s) {
        if (s == null || s.equals("now")) return startTime;
        if (s.startsWith("-")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1));
            switch (s.charAt(s.length() - 1)) {
                case 'm': return startTime.minusMinutes(n);
                case 'h': return startTime.minusHours(n);
                default: return startTime.minusDays(n);
            }
        }
        return LocalDateTime.parse(s, TIME);
    }

    // ---------- dispatch ----------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring("files/".length()));
                return;
            }
            Object data;
            try {
                synchronized (this) {
                    data = route(ex, path);
                }
            } catch (Refusal r) {
                reply(ex, 200, r.code, r.getMessage(), null);
                return;
            }
            if (data == NOT_FOUND) reply(ex, 404, 404, "接口不存在: " + path, null);
            else reply(ex, 200, 200, "操作成功", data);
        } catch (RuntimeException e) {
            reply(ex, 500, 500, String.valueOf(e), null);
        } finally {
            ex.close();
        }
    }

    private static final Object NOT_FOUND = new Object();

    private Object route(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        switch (path) {
            case "v1/banners": return banners();
            case "api/front/wechat/authorize/app/login": return login(json(ex));
            case "api/front/app/current/version": return currentVersion();
            case "api/front/app/version/shareStatus": return shareStatus(q);
            default: break;
        }
        if (path.startsWith("v1/user/")) return userDto(path.substring("v1/user/".length()));
        switch (path) {
            case "api/front/user/info": return userInfo(auth(ex));
            case "api/front/user/groupData": return groupData(auth(ex));
            case "api/front/user/nextData": return nextData(auth(ex));
            case "api/front/spread/people": return people(auth(ex), q);
            case "api/front/new/spread/commission/detail": return commissionList(auth(ex), q);
            case "api/front/rank": auth(ex); return rank(q);
            case "api/front/extract/user": return extractUser(auth(ex), integer(q.get("type"), 1));
            case "api/front/extract/record": return extractRecord(auth(ex), q);
            case "api/front/extract/cash": return extractCash(auth(ex), json(ex));
            case "api/front/user/reward/add": return rewardAdd(auth(ex), json(ex));
            case "api/front/user/reward/record/list": return rewardList(auth(ex), q);
            case "api/front/upload/image": return uploadImage(auth(ex), ex);
            default: return NOT_FOUND;
        }
    }

    private User auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
        String token = header != null && header.startsWith(TOKEN_PREFIX) ? header.substring(TOKEN_PREFIX.length()) : null;
        Integer uid = token == null ? null : tokens.get(token);
        if (uid == null || !users.containsKey(uid)) throw new Refusal(401, "登录已过期，请重新登录");
        return users.get(uid);
    }

    // ---------- endpoints ----------

    private Object banners() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : arr(seed, "banners")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", str(o, "id"));
            m.put("title", str(o, "title"));
            m.put("imageUrl", abs(str(o, "imageUrl")));
            m.put("linkUrl", abs(str(o, "linkUrl")));
            list.add(m);
        }
        return list;
    }

    private Object userDto(String id) {
        User u = users.get(integer(id, -1));
        if (u == null) throw new Refusal(404, "用户不存在");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(u.uid));
        m.put("nickname", u.nickname);
        m.put("avatar", abs(u.avatar));
        return m;
    }

    private Object login(JsonObject body) {
        String openId = str(body, "openId");
        String unionId = str(body, "unionId");
        if (isBlank(openId) && isBlank(unionId)) throw new Refusal(400, "授权信息缺失");
        User user = null;
        for (User u : users.values()) {
            if (!isBlank(openId) && openId.equals(u.openId)) user = u;
        }
        if (user == null && !isBlank(unionId)) {
            for (User u : users.values()) {
                if (unionId.equals(u.unionId)) user = u;
            }
        }
        boolean created = user == null;
        if (created) {
            user = new User();
            user.uid = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            user.openId = openId;
            user.unionId = unionId;
            user.nickname = isBlank(str(body, "nickName")) ? "微信用户" : str(body, "nickName");
            user.avatar = str(body, "avatarUrl");
            user.gender = integer(str(body, "gender"), 0);
            user.coins = decimal(seed, "newUserCoins");
            user.createTime = now();
            users.put(user.uid, user);
        }
        String token = loginWithoutToken ? null : UUID.randomUUID().toString().replace("-", "");
        if (token != null) tokens.put(token, user.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("avatarUrl", abs(user.avatar));
        m.put("key", null);
        m.put("nikeName", user.nickname);
        m.put("phone", user.phone);
        m.put("reward", created ? money(user.coins) : null);
        m.put("rewardCoin", money(user.coins));
        m.put("token", token);
        m.put("type", created ? "register" : "login");
        m.put("uid", user.uid);
        return m;
    }

    private Object userInfo(User u) {
        int spread = children(u.uid).size();
        List<User> team = descendants(u.uid);
        int second = 0;
        for (User c : children(u.uid)) second += children(c.uid).size();
        JsonObject level = level(spread);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("avatar", abs(u.avatar));
        m.put("brokeragePrice", money(commissionWithdrawable(u.uid)));
        m.put("downLevelCount", String.valueOf(second));
        m.put("isPromoter", spread > 0);
        m.put("level", level == null ? 1 : integer(level, "level", 1));
        m.put("nickname", u.nickname);
        m.put("nowMoney", money(u.coins.divide(BigDecimal.valueOf(rate()), 2, RoundingMode.FLOOR)));
        m.put("phone", u.phone);
        m.put("rewardCoin", money(u.coins));
        m.put("spreadCount", spread);
        m.put("teamCount", String.valueOf(team.size()));
        m.put("todayShareCount", String.valueOf(countToday(children(u.uid))));
        m.put("todayTeamShareCount", String.valueOf(countToday(team)));
        m.put("uid", u.uid);
        m.put("vipIcon", null);
        m.put("vipName", level == null ? null : str(level, "name"));
        return m;
    }

    private Object groupData(User u) {
        List<User> team = descendants(u.uid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("allCount", team.size());
        m.put("groupCount", children(u.uid).size());
        m.put("todayCount", countToday(team));
        return m;
    }

    private Object nextData(User u) {
        int spread = children(u.uid).size();
        int need = 0;
        for (JsonElement e : sortedLevels()) {
            int n = integer(e.getAsJsonObject(), "need", 0);
            if (n > spread) {
                need = n - spread;
                break;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("shareCount", spread);
        m.put("needCount", need);
        return m;
    }

    private Object people(User me, Map<String, String> q) {
        int uid = integer(q.get("uid"), me.uid);
        List<User> list = children(uid);
        list.sort(Comparator.comparing((User u) -> u.createTime).thenComparing(u -> u.uid).reversed());
        return page(q, list, u -> {
            Map<String, Object> m = new LinkedHashMap<>();
            int spread = children(u.uid).size();
            JsonObject level = level(spread);
            m.put("avatar", abs(u.avatar) == null ? "" : abs(u.avatar));
            m.put("childCount", spread);
            m.put("level", level == null ? 1 : integer(level, "level", 1));
            m.put("nickname", u.nickname);
            m.put("phone", u.phone == null ? "" : u.phone);
            m.put("time", u.createTime.format(TIME));
            m.put("uid", u.uid);
            return m;
        });
    }

    private Object rank(Map<String, String> q) {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparing((User u) -> -children(u.uid).size()).thenComparing(u -> u.uid));
        return page(q, list, u -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("avatar", abs(u.avatar));
            m.put("nickname", u.nickname);
            m.put("spreadCount", children(u.uid).size());
            return m;
        });
    }

    private Object commissionList(User me, Map<String, String> q) {
        List<Commission> list = new ArrayList<>();
        for (Commission c : commissions) if (c.uid == me.uid) list.add(c);
        list.sort(Comparator.comparing((Commission c) -> c.time).thenComparing(c -> c.id).reversed());
        return page(q, list, c -> {
            User from = users.get(c.fromUid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("avatar", from == null ? null : abs(from.avatar));
            m.put("createTime", c.time.format(TIME));
            m.put("id", c.id);
            m.put("price", money(c.price));
            m.put("status", c.status);
            m.put("title", c.title);
            m.put("type", c.type);
            m.put("uid", c.uid);
            m.put("userName", from == null ? null : from.nickname);
            m.put("linkType", c.linkType);
            return m;
        });
    }

    private Object extractUser(User u, int type) {
        BigDecimal withdrawable, broken, invalid = BigDecimal.ZERO;
        if (type == 2) {
            withdrawable = commissionWithdrawable(u.uid);
            broken = commissionSum(u.uid, c -> c.type == 1 && c.status == 2);
            invalid = commissionSum(u.uid, c -> c.type == 1 && c.status == -1);
        } else {
            withdrawable = u.coins;
            broken = BigDecimal.ZERO;
            for (Withdrawal w : withdrawals) {
                if (w.uid == u.uid && w.type == 1 && w.status != -1) broken = broken.add(w.money.multiply(BigDecimal.valueOf(rate())));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("brokenCommission", money(broken));
        m.put("brokenDay", str(seed, "brokenDay"));
        m.put("commissionCount", money(withdrawable));
        m.put("invalidCommission", money(invalid));
        m.put("minPrice", minPrice().toPlainString());
        m.put("rate", rate());
        return m;
    }

    private Object extractCash(User u, JsonObject body) {
        BigDecimal money = decimal(body, "money");
        int type = integer(body, "type", 1);
        String extractType = str(body, "extractType");
        String name = str(body, "name");
        String qrcodeUrl = str(body, "qrcodeUrl");
        if (money.compareTo(minPrice()) < 0) throw new Refusal(400, "提现金额不能低于" + minPrice().toPlainString() + "元");
        if (isBlank(extractType)) throw new Refusal(400, "请选择提现方式");
        if (isBlank(name)) throw new Refusal(400, "请填写收款人昵称");
        if (isBlank(qrcodeUrl)) throw new Refusal(400, "请上传收款码");
        BigDecimal coins = money.multiply(BigDecimal.valueOf(rate()));
        BigDecimal available = type == 2 ? commissionWithdrawable(u.uid) : u.coins;
        if (coins.compareTo(available) > 0) throw new Refusal(400, "余额不足");
        Withdrawal w = new Withdrawal();
        w.id = nextId++;
        w.uid = u.uid;
        w.type = type;
        w.status = 0;
        w.money = money;
        w.extractType = extractType;
        w.name = name;
        w.qrcodeUrl = qrcodeUrl;
        w.wechat = str(body, "wechat");
        w.alipayCode = str(body, "alipayCode");
        w.time = now();
        if (type == 2) {
            Commission c = new Commission();
            c.id = nextId++;
            c.uid = u.uid;
            c.fromUid = u.uid;
            c.type = 2;
            c.status = 1;
            c.price = coins;
            c.linkType = "withdraw";
            c.title = "佣金提现";
            c.time = w.time;
            commissions.add(c);
        } else {
            u.coins = u.coins.subtract(coins);
        }
        w.balance = available.subtract(coins);
        withdrawals.add(w);
        return true;
    }

    private Object extractRecord(User me, Map<String, String> q) {
        List<Withdrawal> list = new ArrayList<>();
        for (Withdrawal w : withdrawals) if (w.uid == me.uid) list.add(w);
        list.sort(Comparator.comparing((Withdrawal w) -> w.time).thenComparing(w -> w.id).reversed());
        return page(q, list, w -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("alipayCode", w.alipayCode);
            m.put("balance", w.balance == null ? null : money(w.balance));
            m.put("bankAddress", null);
            m.put("bankCode", null);
            m.put("bankName", null);
            m.put("createTime", w.time.format(TIME));
            m.put("extractPrice", money(w.money));
            m.put("extractType", w.extractType);
            m.put("failMsg", w.failMsg);
            m.put("failTime", w.status == -1 ? w.time.format(TIME) : null);
            m.put("id", w.id);
            m.put("mark", null);
            m.put("nickName", w.name);
            m.put("qrcodeUrl", abs(w.qrcodeUrl));
            m.put("realName", w.name);
            m.put("rewardBalance", null);
            m.put("status", w.status);
            m.put("type", w.type);
            m.put("uid", w.uid);
            m.put("updateTime", w.time.format(TIME));
            m.put("wechat", w.wechat);
            return m;
        });
    }

    private Object rewardAdd(User me, JsonObject body) {
        User u = me;
        if (body.has("userId") && !body.get("userId").isJsonNull()) {
            u = users.get(integer(str(body, "userId"), -1));
            if (u == null) throw new Refusal(400, "用户不存在");
        }
        Reward r = new Reward();
        r.id = nextId++;
        r.userId = u.uid;
        r.adType = integer(body, "adType", 0);
        r.source = integer(body, "source", 1);
        r.ecpm = str(body, "ecpm") == null ? "0" : str(body, "ecpm");
        r.amount = rewardAmount(r.ecpm);
        r.time = now();
        rewards.add(r);
        u.coins = u.coins.add(r.amount);
        User parent = users.get(u.spreadUid);
        BigDecimal share = r.amount.multiply(BigDecimal.valueOf(integer(seed, "commissionPercent", 10)))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.FLOOR);
        if (parent != null && share.signum() > 0) {
            Commission c = new Commission();
            c.id = nextId++;
            c.uid = parent.uid;
            c.fromUid = u.uid;
            c.type = 1;
            c.status = 1;
            c.price = share;
            c.linkType = "reward";
            c.title = "推广佣金";
            c.time = r.time;
            commissions.add(c);
        }
        return money(r.amount);
    }

    private Object rewardList(User me, Map<String, String> q) {
        List<Reward> list = new ArrayList<>();
        for (Reward r : rewards) if (r.userId == me.uid) list.add(r);
        list.sort(Comparator.comparing((Reward r) -> r.time).thenComparing(r -> r.id).reversed());
        return page(q, list, r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("actRewardAmount", money(r.amount));
            m.put("adType", r.adType);
            m.put("createTime", r.time.format(TIME));
            m.put("day", r.time.getDayOfMonth());
            m.put("ecpm", r.ecpm);
            m.put("id", r.id);
            m.put("month", r.time.getMonthValue());
            m.put("nickName", users.containsKey(r.userId) ? users.get(r.userId).nickname : "");
            m.put("preRewardAmount", money(r.amount));
            m.put("rewardNo", "RW" + r.time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + r.id);
            m.put("source", r.source);
            m.put("status", 1);
            m.put("updateTime", r.time.format(TIME));
            m.put("userId", r.userId);
            m.put("year", r.time.getYear());
            m.put("yn", 1);
            return m;
        });
    }

    private Object uploadImage(User me, HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw new Refusal(400, "请选择文件");
        String boundary = ct.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headEnd + 4);
            if (headEnd < 0 || end < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String fileName = param(headers, "filename");
            if (fileName != null) {
                String partType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
                }
                if (partType.contains("*") && java.net.URLConnection.guessContentTypeFromName(fileName) != null) {
                    partType = java.net.URLConnection.guessContentTypeFromName(fileName);
                }
                byte[] bytes = new byte[end - headEnd - 4];
                System.arraycopy(body, headEnd + 4, bytes, 0, bytes.length);
                int dot = fileName.lastIndexOf('.');
                String ext = dot >= 0 ? fileName.substring(dot + 1) : "bin";
                String stored = "upload/" + (nextId++) + "." + ext;
                files.put(stored, new StoredFile(bytes, partType));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("extName", ext);
                m.put("fileName", fileName);
                m.put("fileSize", bytes.length);
                m.put("type", partType);
                m.put("url", origin + "/files/" + stored);
                return m;
            }
            pos = end + 2;
        }
        throw new Refusal(400, "请选择文件");
    }

    private Object currentVersion() {
        JsonObject v = seed.has("version") ? seed.getAsJsonObject("version").deepCopy() : new JsonObject();
        if (v.has("apkUrl") && !v.get("apkUrl").isJsonNull()) v.addProperty("apkUrl", abs(str(v, "apkUrl")));
        return v;
    }

    private Object shareStatus(Map<String, String> q) {
        JsonObject s = seed.has("shareStatus") ? seed.getAsJsonObject("shareStatus") : new JsonObject();
        for (JsonElement e : arr(s, "rules")) {
            JsonObject r = e.getAsJsonObject();
            if (matches(str(r, "channel"), q.get("channel")) && matches(str(r, "version"), q.get("version"))) {
                return r.get("status").getAsBoolean();
            }
        }
        return s.has("default") && s.get("default").getAsBoolean();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        StoredFile f;
        synchronized (this) {
            f = files.get(URLDecoder.decode(name, "UTF-8"));
        }
        if (f == null) {
            reply(ex, 404, 404, "文件不存在", null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, f.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(f.bytes);
        }
    }

    // ---------- state helpers ----------

    private List<User> children(int uid) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.spreadUid == uid && u.uid != uid) list.add(u);
        return list;
    }

    private List<User> descendants(int uid) {
        List<User> all = new ArrayList<>();
        List<User> level = children(uid);
        while (!level.isEmpty()) {
            List<User> next = new ArrayList<>();
            for (User u : level) {
                if (u.uid == uid || all.contains(u)) continue;
                all.add(u);
                next.addAll(children(u.uid));
            }
            level = next;
        }
        return all;
    }

    private int countToday(List<User> list) {
        LocalDate today = now().toLocalDate();
        int n = 0;
        for (User u : list) if (u.createTime.toLocalDate().equals(today)) n++;
        return n;
    }

    private List<JsonElement> sortedLevels() {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : arr(seed, "levels")) list.add(e);
        list.sort(Comparator.comparing(e -> integer(e.getAsJsonObject(), "need", 0)));
        return list;
    }

    private JsonObject level(int spread) {
        JsonObject found = null;
        for (JsonElement e : sortedLevels()) {
            if (integer(e.getAsJsonObject(), "need", 0) <= spread) found = e.getAsJsonObject();
        }
        return found;
    }

    private BigDecimal commissionSum(int uid, Predicate<Commission> which) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Commission c : commissions) if (c.uid == uid && which.test(c)) sum = sum.add(c.price);
        return sum;
    }

    private BigDecimal commissionWithdrawable(int uid) {
        return commissionSum(uid, c -> c.type == 1 && c.status == 1).subtract(commissionSum(uid, c -> c.type == 2));
    }

    private BigDecimal rewardAmount(String ecpm) {
        BigDecimal e = isBlank(ecpm) ? BigDecimal.ZERO : new BigDecimal(ecpm.trim());
        return e.divide(BigDecimal.valueOf(integer(seed, "ecpmDivisor", 100)), 2, RoundingMode.FLOOR).max(BigDecimal.ZERO);
    }

    private int rate() {
        return integer(seed, "rate", 100);
    }

    private BigDecimal minPrice() {
        return seed.has("minPrice") ? decimal(seed, "minPrice") : BigDecimal.ONE;
    }

    private LocalDateTime now() {
        return LocalDateTime.now(ZONE);
    }

    private String abs(String url) {
        return url != null && url.startsWith("/") ? origin + url : url;
    }

    private <T> Map<String, Object> page(Map<String, String> q, List<T> all, java.util.function.Function<T, Map<String, Object>> row) {
        int page = Math.max(1, integer(q.get("page"), 1));
        int limit = Math.max(1, integer(q.get("limit"), 20));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) list.add(row.apply(all.get(i)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("page", page);
        m.put("limit", limit);
        m.put("totalPage", (all.size() + limit - 1) / limit);
        m.put("total", all.size());
        m.put("list", list);
        return m;
    }

    // ---------- HTTP and JSON helpers ----------

    private void reply(HttpExchange ex, int status, int code, String message, Object data) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        byte[] bytes = gson.toJson(m).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String param(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int integer(JsonObject o, String key, int fallback) {
        return integer(str(o, key), fallback);
    }

    private static int integer(String s, int fallback) {
        try {
            return s == null ? fallback : new BigDecimal(s.trim()).intValue();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static BigDecimal decimal(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s == null ? BigDecimal.ZERO : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.FLOOR).toPlainString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean matches(String rule, String value) {
        return rule == null || rule.equals("*") || rule.equals(value);
    }

    // ---------- generated files ----------

    /** A solid-colour RGB PNG. */
    private static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A zip of about size bytes standing for the new version's package. */
    private byte[] apk(int size) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                JsonObject v = seed.has("version") ? seed.getAsJsonObject("version") : new JsonObject();
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(("versionName=" + str(v, "versionName") + "\nversionCode=" + str(v, "versionCode") + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                byte[] filler = new byte[Math.max(0, size - 256)];
                new Random(integer(v, "versionCode", 1)).nextBytes(filler);
                zip.putNextEntry(new ZipEntry("assets/payload.bin"));
                zip.write(filler);
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
