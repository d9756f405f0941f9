// Stand-in for the game's web service (runs in the test JVM): JDK HttpServer + org.json, state in memory seeded from seed.json.
package gameservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A small working replacement of the game's web service. {@code POST /WebService/<method>} with a
 * UTF-8 form body answers {@code {"Success", "Message", "DataInfo"}}; {@code GET /files/<name>.png}
 * and {@code /files/<name>.apk} serve generated files. Every answer is computed from the in-memory
 * state (seeded from {@code /gameservice/seed.json}) and the request; all state is guarded by
 * {@link #state}.
 */
public final class GameService {
    private static final String SERVICE = "/WebService/";
    private static final String FILES = "/files/";
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern MONEY = Pattern.compile("\\d+(\\.\\d{1,2})?");
    private static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dXx]|\\d{15}");
    private static final Pattern FILE = Pattern.compile("[A-Za-z0-9_.-]+\\.(png|apk)");
    private static final int APK_KIB = 64; // an APK's size unless its game's seed gives ApkKiB
    // APKs are sent in 8 KiB chunks with an 8 ms pause after each: about 1 MiB/s, as over a phone network.
    private static final int CHUNK = 8 * 1024;
    private static final long CHUNK_PAUSE_MS = 8;

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Object state = new Object();
    private final List<JSONObject> types = new ArrayList<>();
    private final List<JSONObject> games = new ArrayList<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final List<JSONObject> news = new ArrayList<>();
    private final List<JSONObject> gifts = new ArrayList<>();
    private JSONObject version;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<ChannelGame> channelGames = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private int orderSeq;

    static final class Player {
        String id, login, password, payPassword, nick, avatar, rank, recRank;
        String accountType = "", accountName = "", accountNumber = "", phone, realName, idCard;
        String parentId, recommenderId;
        BigDecimal accountMoney, paymentMoney;
        int type, signRun;
        boolean lock;
        long registered, lastSignDay = Long.MIN_VALUE;
        final List<Record> incomes = new ArrayList<>(), cashes = new ArrayList<>();
        final List<GiftRecord> giftRecords = new ArrayList<>();
    }

    static final class Record {
        BigDecimal money;
        long date;
        String state;
    }

    static final class GiftRecord {
        String gameId, giftTypeName, giftKey;
        int waiterType;
        long drawDate;
    }

    static final class ChannelGame {
        String ownerId, channelId, gameId, prorata;
        int platform, status, orders, downloads;
        BigDecimal gameMoney, realMoney, orderMoney;
    }

    /** A refusal: the reply is Success false with this text as Message. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String message) {
            super(message);
        }
    }

    /** A successful reply's DataInfo (array, object or text) and Message. */
    private static final class Reply {
        final Object data;
        final String message;

        Reply(Object data, String message) {
            this.data = data;
            this.message = message;
        }
    }

    private GameService(int port) throws IOException {
        try {
            loadSeed();
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameservice-worker");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(SERVICE, this::handleService);
        server.createContext(FILES, this::handleFile);
    }

    /** Starts the service on 127.0.0.1 at {@code port} (0 picks a free port). */
    public static GameService start(int port) {
        try {
            GameService service = new GameService(port);
            // The dispatcher thread inherits the daemon flag of its starter, so a forgotten stop()
            // never keeps the JVM alive.
            Thread starter = new Thread(service.server::start, "gameservice-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + SERVICE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code kept for {@code phone}, or null. */
    public String smsCode(String phone) {
        synchronized (state) {
            return smsCodes.get(phone);
        }
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = GameService.class.getResourceAsStream("/gameservice/seed.json")) {
            if (in == null) throw new IOException("/gameservice/seed.json not on the class path");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        addAll(types, seed.getJSONArray("types"));
        addAll(games, seed.getJSONArray("games"));
        addAll(ads, seed.getJSONArray("ads"));
        addAll(news, seed.getJSONArray("news"));
        addAll(gifts, seed.getJSONArray("gifts"));
        version = seed.getJSONObject("appVersion");
        JSONArray ps = seed.getJSONArray("players");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Player p = new Player();
            p.id = o.getString("PlayerID");
            p.login = o.getString("Loginname");
            p.password = o.getString("Password");
            p.payPassword = o.optString("PayPassword", "");
            p.nick = o.optString("NickName", "");
            p.avatar = o.optString("Avatar", "");
            p.rank = o.optString("rank", "0");
            p.recRank = o.optString("RecommandRank", "0");
            p.accountMoney = new BigDecimal(o.optString("AccountMoney", "0"));
            p.paymentMoney = new BigDecimal(o.optString("PaymentMoney", "0"));
            p.accountType = o.optString("AccountType", "");
            p.accountName = o.optString("AccountName", "");
            p.accountNumber = o.optString("AccountNumber", "");
            p.phone = o.optString("PhoneNumber", "");
            p.realName = o.optString("realname", "");
            p.idCard = o.optString("IDCard", "");
            p.type = o.optInt("Type", 0);
            p.parentId = o.optString("ParentID", "");
            p.recommenderId = o.optString("RecommenderID", "");
            p.lock = o.optBoolean("Lock", false);
            p.registered = daysFromNow(o.optInt("RegisterDayOffset", 0));
            p.signRun = o.optInt("SignRun", 0);
            if (o.has("LastSignDayOffset")) p.lastSignDay = today() + o.getInt("LastSignDayOffset");
            p.incomes.addAll(records(o.optJSONArray("incomes")));
            p.cashes.addAll(records(o.optJSONArray("cashes")));
            JSONArray gr = o.optJSONArray("giftRecords");
            for (int j = 0; gr != null && j < gr.length(); j++) {
                JSONObject g = gr.getJSONObject(j);
                GiftRecord r = new GiftRecord();
                r.gameId = g.getString("GameId");
                r.giftTypeName = g.getString("GiftTypeName");
                r.waiterType = g.getInt("WaiterType");
                r.giftKey = g.getString("GiftKey");
                r.drawDate = daysFromNow(g.getInt("DayOffset"));
                p.giftRecords.add(r);
            }
            players.put(p.id, p);
        }
        JSONArray cg = seed.getJSONArray("channelGames");
        for (int i = 0; i < cg.length(); i++) {
            JSONObject o = cg.getJSONObject(i);
            ChannelGame g = new ChannelGame();
            g.ownerId = o.getString("OwnerID");
            g.channelId = o.getString("ChannelID");
            g.gameId = o.getString("GameId");
            g.platform = o.getInt("AppPlatform");
            g.prorata = o.getString("Prorata");
            g.status = o.getInt("AppPacketStatus");
            g.orders = o.getInt("OrdersCount");
            g.downloads = o.getInt("AppDownload");
            g.gameMoney = new BigDecimal(o.getString("GameMoney"));
            g.realMoney = new BigDecimal(o.getString("RealMoney"));
            g.orderMoney = new BigDecimal(o.getString("OrderMoney"));
            channelGames.add(g);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    private static List<Record> records(JSONArray array) throws JSONException {
        List<Record> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(record(new BigDecimal(o.getString("Money")), daysFromNow(o.getInt("DayOffset")),
                    o.optString("State", "0")));
        }
        return list;
    }

    private static Record record(BigDecimal money, long date, String state) {
        Record r = new Record();
        r.money = money;
        r.date = date;
        r.state = state;
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleService(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestURI().getPath().substring(SERVICE.length());
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            JSONObject reply = new JSONObject();
            try {
                Reply r;
                synchronized (state) {
                    r = call(method, params);
                }
                reply.put("Success", true);
                reply.put("Message", r.message);
                reply.put("DataInfo", r.data);
            } catch (Refused e) {
                reply.put("Success", false);
                reply.put("Message", e.getMessage());
                reply.put("DataInfo", "");
            } catch (RuntimeException | JSONException e) {
                e.printStackTrace();
                reply.put("Success", false);
                reply.put("Message", "服务器内部错误：" + e);
                reply.put("DataInfo", "");
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(FILES.length());
        if (!"GET".equals(ex.getRequestMethod()) || !FILE.matcher(name).matches()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            send(ex, 200, "image/png", png(name));
        } else {
            sendPaced(ex, apk(name, apkKiB(name) * 1024));
        }
    }

    private int apkKiB(String name) {
        synchronized (state) {
            for (JSONObject g : games) {
                if (name.equals(g.optString("Apk"))) return g.optInt("ApkKiB", APK_KIB);
            }
        }
        return APK_KIB;
    }

    private static void sendPaced(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < body.length; at += CHUNK) {
                out.write(body, at, Math.min(CHUNK, body.length - at));
                out.flush();
                Thread.sleep(CHUNK_PAUSE_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // the service is stopping
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length); // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A 48x48 PNG of one colour taken from the name's hash. */
    static byte[] png(String name) throws IOException {
        int rgb = (name.hashCode() & 0xFFFFFF) | 0x303030;
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** size bytes that depend only on the name. */
    static byte[] apk(String name, int size) {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        bytes[0] = 'P';
        bytes[1] = 'K';
        return bytes;
    }

    private String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : "http://127.0.0.1:" + port() + FILES + name;
    }

    // ---------------------------------------------------------------- calls

    private Reply call(String method, Map<String, String> p) throws Refused, JSONException {
        switch (method) {
            case "getAdInfoList": {
                JSONArray out = new JSONArray();
                for (JSONObject ad : first(ads, count(p, "count"))) {
                    out.put(obj("GameId", ad.getString("GameId"), "ImageUrl", fileUrl(ad.getString("Image"))));
                }
                return ok(out);
            }
            case "getTopNews": {
                List<JSONObject> sorted = new ArrayList<>(news);
                sorted.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("DayOffset")).reversed());
                JSONArray out = new JSONArray();
                for (JSONObject n : sorted) {
                    out.put(obj("Id", n.getInt("Id"), "NewsTypeId", n.getInt("NewsTypeId"),
                            "NewsTitle", n.getString("NewsTitle"), "CoverFont", n.getString("CoverFont"),
                            "CreateDate", String.valueOf(daysFromNow(n.getInt("DayOffset")))));
                }
                return ok(out);
            }
            case "getGamesHotList":
                return ok(gameArray(first(games, count(p, "count"))));
            case "getGamesTypeList": {
                JSONArray out = new JSONArray();
                for (JSONObject t : types) out.put(obj("id", t.getString("id"), "GameTypeName", t.getString("GameTypeName")));
                return ok(out);
            }
            case "getGamesList": {
                String typeId = arg(p, "typeId");
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject g : games) {
                    if (typeId.equals("0") || typeId.equals(g.getString("TypeId"))) items.add(game(g));
                }
                return ok(page(items, p, "ItemsCount"));
            }
            case "searchGames": {
                String keyword = arg(p, "keyword").trim().toLowerCase();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject g : games) {
                    if (g.getString("GameName").toLowerCase().contains(keyword)) found.add(g);
                }
                return ok(gameArray(found), found.size() + " 个游戏");
            }
            case "getGameGifts": {
                JSONArray out = new JSONArray();
                for (JSONObject gift : gifts) {
                    JSONObject g = gameById(gift.getString("GameId"));
                    out.put(obj("GameId", g.getString("GameId"), "GameName", g.getString("GameName"),
                            "GiftTypeName", gift.getString("GiftTypeName"), "CoverSmallImage", fileUrl(g.getString("Logo"))));
                }
                return ok(out);
            }
            case "getAppVersion":
                return ok(obj("Version", version.getInt("Version"), "DownloadPath", fileUrl(version.getString("Apk"))));
            case "loginPlayer": {
                Player pl = byLogin(arg(p, "loginName").trim());
                if (pl == null || !pl.password.equals(arg(p, "password"))) throw new Refused("用户名或密码错误！");
                if (pl.lock) throw new Refused("该账号已被锁定！");
                return ok(obj("PlayerID", pl.id, "Loginname", pl.login, "isbind", !pl.phone.isEmpty()), "登录成功");
            }
            case "registerPlayerByPhone": {
                String phone = phoneArg(p);
                if (byPhone(phone) != null || byLogin(phone) != null) throw new Refused("该手机号已注册！");
                checkCode(phone, p);
                Player pl = newPlayer(phone, password(p, "password"), p);
                pl.phone = phone;
                return ok(player(pl), "注册成功");
            }
            case "registerPlayerByLoginName": {
                String login = loginArg(p, "loginName");
                if (byLogin(login) != null) throw new Refused("该用户名已存在！");
                Player pl = newPlayer(login, password(p, "password"), p);
                return ok(obj("PlayerID", pl.id, "Loginname", pl.login), "注册成功");
            }
            case "createPhoneCaptcha": {
                String phone = phoneArg(p);
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(phone, code);
                System.out.println("SMS " + phone + " " + code);
                return ok("", "验证码已发送至 " + phone);
            }
            case "resetPlayerPasswordByVerifyCode": {
                String phone = phoneArg(p);
                Player pl = byPhone(phone);
                if (pl == null) throw new Refused("该手机号未绑定任何账号！");
                checkCode(phone, p);
                pl.password = password(p, "password");
                return ok(pl.login, "密码已重置");
            }
            case "bindPlayerPhone": {
                Player pl = playerByLogin(p);
                String phone = phoneArg(p);
                if (!pl.phone.isEmpty()) throw new Refused("该账号已绑定手机！");
                if (byPhone(phone) != null || (byLogin(phone) != null && byLogin(phone) != pl)) {
                    throw new Refused("该手机号已被其他账号使用！");
                }
                checkCode(phone, p);
                pl.phone = phone;
                return ok(player(pl), "绑定成功");
            }
            case "getPlayerInfoById":
                return ok(player(playerById(p)));
            case "getSignInQueryInfo": {
                int run = currentRun(playerById(p));
                JSONArray out = new JSONArray();
                for (int day = 1; day <= 7; day++) out.put(obj("Day", day, "SignedToday", run));
                return ok(out);
            }
            case "playerSignIn": {
                Player pl = playerById(p);
                long today = today();
                if (pl.lastSignDay == today) throw new Refused("今天已经签到过了！");
                pl.signRun = pl.lastSignDay == today - 1 && pl.signRun < 7 ? pl.signRun + 1 : 1;
                pl.lastSignDay = today;
                return ok(String.valueOf(pl.signRun), "签到成功，已连续签到" + pl.signRun + "天");
            }
            case "requestPlatformPayment": {
                Player payer = playerById(p);
                BigDecimal amount = money(p, "amount");
                Player to = byLogin(arg(p, "loginName").trim());
                if (to == null) throw new Refused("充值账号不存在！");
                if (payer.payPassword.isEmpty() || !payer.payPassword.equals(arg(p, "payPassword"))) {
                    throw new Refused("支付密码错误！");
                }
                if (payer.accountMoney.compareTo(amount) < 0) throw new Refused("账户余额不足！");
                payer.accountMoney = payer.accountMoney.subtract(amount);
                to.accountMoney = to.accountMoney.add(amount);
                return ok(fmt(payer.accountMoney), "已为 " + to.login + " 充值 " + fmt(amount) + " 元");
            }
            case "requestAlipayOrder": {
                Player pl = playerById(p);
                BigDecimal amount = money(p, "amount");
                String order = "out_trade_no=\"" + tradeNumber() + "\"&total_fee=\"" + fmt(amount)
                        + "\"&subject=\"充值" + fmt(amount) + "元\"&body=\"player=" + pl.id
                        + ";serviceType=" + arg(p, "serviceType") + "\"";
                return ok(order, "订单已创建");
            }
            case "requestUnionPayOrder": {
                playerById(p);
                money(p, "amount");
                return ok(tradeNumber(), "订单已创建");
            }
            case "getPlayerIncomeStatistics": {
                Player pl = playerById(p);
                BigDecimal today = BigDecimal.ZERO, total = BigDecimal.ZERO;
                for (Record r : pl.incomes) {
                    total = total.add(r.money);
                    if (day(r.date) == today()) today = today.add(r.money);
                }
                return ok(obj("PaymentMoney", fmt(pl.paymentMoney), "Today", fmt(today), "Total", fmt(total)));
            }
            case "getPlayerIncomes":
                return ok(page(recordItems(playerById(p).incomes, null), p, "ItemsCount"));
            case "getPlayerCashs": {
                Player pl = playerById(p);
                String st = arg(p, "state").trim();
                return ok(page(recordItems(pl.cashes, st.isEmpty() ? "9" : st), p, "ItemsCount"));
            }
            case "createPlayerCash": {
                Player pl = playerById(p);
                BigDecimal amount = money(p, "money");
                if (amount.compareTo(pl.paymentMoney) > 0) throw new Refused("提现金额超过可提现金额！");
                pl.paymentMoney = pl.paymentMoney.subtract(amount);
                pl.cashes.add(record(amount, System.currentTimeMillis(), "0"));
                return ok(fmt(pl.paymentMoney), "提现申请已提交");
            }
            case "getPlayerRecommenders": {
                Player pl = playerById(p);
                List<JSONObject> items = new ArrayList<>();
                for (Player r : players.values()) {
                    if (r.recommenderId.equals(pl.id)) {
                        items.add(obj("PlayerID", r.id, "Loginname", r.login, "rank", r.rank,
                                "RegistingTime", String.valueOf(r.registered)));
                    }
                }
                return ok(page(items, p, "ItemsCount"));
            }
            case "getChannelStatInfo": {
                Player pl = playerById(p);
                int recommended = 0, children = 0, orders = 0;
                BigDecimal android = BigDecimal.ZERO, ios = BigDecimal.ZERO;
                for (Player o : players.values()) {
                    if (o.recommenderId.equals(pl.id)) recommended++;
                    if (o.parentId.equals(pl.id)) children++;
                }
                for (ChannelGame g : channelGamesOf(pl)) {
                    orders += g.orders;
                    if (g.platform == 2) ios = ios.add(g.gameMoney);
                    else android = android.add(g.gameMoney);
                }
                return ok(obj("LoginName", pl.login, "NickName", pl.nick, "PlayersCount", String.valueOf(recommended),
                        "OrderCount", String.valueOf(orders), "AccountMoney", fmt(android), "AccountMoneyIOS", fmt(ios),
                        "ChannelCount", String.valueOf(children), "PaymentMoney", fmt(pl.paymentMoney)));
            }
            case "getChannelGamesList": {
                Player pl = playerById(p);
                String gameId = arg(p, "gameId").trim();
                BigDecimal ratio = decimalOrNull(arg(p, "commissionRatio"));
                List<JSONObject> items = new ArrayList<>();
                for (ChannelGame g : channelGamesOf(pl)) {
                    if (!gameId.isEmpty() && !gameId.equals(g.gameId)) continue;
                    if (ratio != null && ratio.signum() >= 0 && ratio.compareTo(new BigDecimal(g.prorata)) != 0) continue;
                    JSONObject game = gameById(g.gameId);
                    Player channel = players.get(g.channelId);
                    items.add(obj("GameID", g.gameId, "Game", game.getString("GameName"),
                            "AppDownloadUrl", fileUrl(game.getString("Apk")), "AppPacketStatus", g.status,
                            "AppPlatform", g.platform, "OrdersCount", String.valueOf(g.orders),
                            "AppDownload", String.valueOf(g.downloads), "GameMoney", fmt(g.gameMoney),
                            "RealMoney", fmt(g.realMoney), "OrderMoney", fmt(g.orderMoney), "Prorata", g.prorata,
                            "ChannelID", g.channelId, "ChannelLoginname", channel == null ? "" : channel.login));
                }
                return ok(page(items, p, "ItemsCount"));
            }
            case "getAllChannelGames": {
                playerById(p);
                JSONArray out = new JSONArray();
                for (JSONObject g : games) out.put(obj("Game", g.getString("GameName"), "GameID", g.getString("GameId")));
                return ok(out);
            }
            case "addChannelGame": {
                Player pl = playerById(p);
                Player child = childOf(pl, arg(p, "channelPlayerId"));
                String gameId = arg(p, "gameId").trim();
                if (gameById(gameId) == null) throw new Refused("游戏不存在！");
                String plat = arg(p, "platform").trim().toLowerCase();
                int platform = plat.equals("android") || plat.equals("1") ? 1 : plat.equals("ios") || plat.equals("2") ? 2 : 0;
                if (platform == 0) throw new Refused("平台只能是 Android 或 iOS！");
                BigDecimal prorata = decimalOrNull(arg(p, "prorata"));
                if (prorata == null || prorata.signum() < 0 || prorata.compareTo(BigDecimal.valueOf(100)) > 0) {
                    throw new Refused("分成比例须为 0 到 100 的数字！");
                }
                for (ChannelGame g : channelGames) {
                    if (g.channelId.equals(child.id) && g.gameId.equals(gameId) && g.platform == platform) {
                        throw new Refused("该渠道已代理此游戏！");
                    }
                }
                ChannelGame g = new ChannelGame();
                g.ownerId = pl.id;
                g.channelId = child.id;
                g.gameId = gameId;
                g.platform = platform;
                g.prorata = prorata.stripTrailingZeros().toPlainString();
                g.gameMoney = g.realMoney = g.orderMoney = BigDecimal.ZERO;
                channelGames.add(g);
                return ok("", "添加成功");
            }
            case "getChannelsList": {
                Player pl = playerById(p);
                String channelId = arg(p, "channelId").trim();
                List<JSONObject> items = new ArrayList<>();
                for (Player c : players.values()) {
                    if (c.parentId.equals(pl.id) && (channelId.isEmpty() || channelId.equals(c.id))) {
                        JSONObject item = player(c);
                        item.put("Lock", c.lock);
                        items.add(item);
                    }
                }
                return ok(page(items, p, "ItemsCount"));
            }
            case "addChannel": {
                Player pl = playerById(p);
                String login = loginArg(p, "loginName");
                if (byLogin(login) != null) throw new Refused("该用户名已存在！");
                Player child = newPlayer(login, password(p, "password"), p);
                child.parentId = pl.id;
                child.type = 1;
                return ok(player(child), "添加成功");
            }
            case "lockChannel": {
                Player child = childOf(playerById(p), arg(p, "channelPlayerId"));
                child.lock = true;
                return ok("", "已锁定 " + child.login);
            }
            case "getGiftRecords": {
                Player pl = playerById(p);
                List<GiftRecord> sorted = new ArrayList<>(pl.giftRecords);
                sorted.sort(Comparator.comparingLong((GiftRecord r) -> r.drawDate).reversed());
                List<JSONObject> items = new ArrayList<>();
                for (GiftRecord r : sorted) {
                    JSONObject g = gameById(r.gameId);
                    items.add(obj("GameName", g.getString("GameName"), "WaiterType", r.waiterType,
                            "GiftTypeName", r.giftTypeName, "DrawDate", String.valueOf(r.drawDate),
                            "GiftKey", r.giftKey, "CoverSmallImage", fileUrl(g.getString("Logo"))));
                }
                return ok(page(items, p, "ItemCount"));
            }
            case "changePlayerPayPassword": {
                Player pl = playerById(p);
                String pay = password(p, "payPassword");
                checkCode(boundPhone(pl), p);
                pl.payPassword = pay;
                return ok("", "支付密码已修改");
            }
            case "verifyPlayerRealName": {
                Player pl = playerByLogin(p);
                if (!pl.idCard.isEmpty()) throw new Refused("该账号已实名认证！");
                String name = arg(p, "realName").trim();
                String idCard = arg(p, "idCard").trim();
                if (name.isEmpty()) throw new Refused("请输入真实姓名！");
                if (!ID_CARD.matcher(idCard).matches()) throw new Refused("身份证号码格式不正确！");
                checkCode(boundPhone(pl), p);
                pl.realName = name;
                pl.idCard = idCard.toUpperCase();
                return ok(player(pl), "实名认证成功");
            }
            case "relieveRealNameVerification": {
                Player pl = playerByLogin(p);
                if (pl.idCard.isEmpty()) throw new Refused("该账号尚未实名认证！");
                checkCode(boundPhone(pl), p);
                pl.realName = "";
                pl.idCard = "";
                return ok(player(pl), "已解除实名认证");
            }
            case "unbindPlayerPhone": {
                Player pl = playerByLogin(p);
                String phone = boundPhone(pl);
                if (!phone.equals(arg(p, "phoneNumber").trim())) throw new Refused("手机号码与绑定的不一致！");
                checkCode(phone, p);
                if (pl.login.equals(phone)) {
                    String newLogin = arg(p, "newLoginName").trim();
                    if (newLogin.isEmpty()) throw new Refused("请输入新的登录名！");
                    if (byLogin(newLogin) != null || byPhone(newLogin) != null) throw new Refused("该登录名已被使用！");
                    pl.login = newLogin;
                }
                pl.phone = "";
                return ok(player(pl), "解绑成功");
            }
            case "bindPlayerAccount": {
                Player pl = playerById(p);
                if (pl.idCard.isEmpty()) throw new Refused("请先进行实名认证！");
                if (!pl.idCard.equalsIgnoreCase(arg(p, "idCard").trim())) throw new Refused("身份证号码与实名认证的不一致！");
                String type = arg(p, "accountType").trim();
                String name = arg(p, "accountName").trim();
                String number = arg(p, "accountNumber").trim();
                if (type.isEmpty() || name.isEmpty() || number.isEmpty()) throw new Refused("请填写完整的提现账户！");
                checkCode(boundPhone(pl), p);
                pl.accountType = type;
                pl.accountName = name;
                pl.accountNumber = number;
                return ok(player(pl), "提现账户已绑定");
            }
            default:
                throw new Refused("未知的方法：" + method);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok(Object data) {
        return new Reply(data, "成功");
    }

    private static Reply ok(Object data, String message) {
        return new Reply(data, message);
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static String arg(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static int intAtLeast(Map<String, String> p, String name, int min) throws Refused {
        try {
            int v = Integer.parseInt(arg(p, name).trim());
            if (v >= min) return v;
        } catch (NumberFormatException ignored) {
            // falls through to the refusal
        }
        throw new Refused("参数 " + name + " 须为不小于 " + min + " 的整数！");
    }

    private static int count(Map<String, String> p, String name) throws Refused {
        return intAtLeast(p, name, 0);
    }

    private static <T> List<T> first(List<T> list, int n) {
        return list.subList(0, Math.min(n, list.size()));
    }

    /** The page {@code pageIndex} (from 1) of {@code pageSize} items, each carrying the total. */
    private static JSONArray page(List<JSONObject> all, Map<String, String> p, String countKey) throws Refused, JSONException {
        int size = intAtLeast(p, "pageSize", 1);
        int index = intAtLeast(p, "pageIndex", 1);
        JSONArray out = new JSONArray();
        long from = (long) (index - 1) * size;
        for (long i = from; i < Math.min(all.size(), from + size); i++) {
            JSONObject item = all.get((int) i);
            item.put(countKey, all.size());
            out.put(item);
        }
        return out;
    }

    private JSONObject gameById(String id) {
        for (JSONObject g : games) {
            if (g.optString("GameId").equals(id)) return g;
        }
        return null;
    }

    private JSONObject game(JSONObject g) throws JSONException {
        String typeName = "";
        for (JSONObject t : types) {
            if (t.getString("id").equals(g.getString("TypeId"))) typeName = t.getString("GameTypeName");
        }
        return obj("GameId", g.getString("GameId"), "GameName", g.getString("GameName"),
                "GameLogo", fileUrl(g.getString("Logo")), "GameType", typeName, "SetupSize", g.getString("SetupSize"),
                "DownloadBaseCount", g.getInt("DownloadBaseCount"), "DownloadCount", g.getInt("DownloadCount"),
                "DownloadPath", fileUrl(g.getString("Apk")));
    }

    private JSONArray gameArray(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject g : list) out.put(game(g));
        return out;
    }

    private JSONObject player(Player p) throws JSONException {
        return obj("PlayerID", p.id, "Loginname", p.login, "NickName", p.nick, "Avatar", fileUrl(p.avatar),
                "rank", p.rank, "RecommandRank", p.recRank, "AccountMoney", fmt(p.accountMoney),
                "PaymentMoney", fmt(p.paymentMoney), "AccountType", p.accountType, "AccountName", p.accountName,
                "AccountNumber", p.accountNumber, "PhoneNumber", p.phone, "realname", p.realName,
                "IDCard", p.idCard, "Type", p.type);
    }

    /** Records newest first; {@code state} null for incomes, else a filter ("9" all) and a State field. */
    private static List<JSONObject> recordItems(List<Record> records, String state) throws JSONException {
        List<Record> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingLong((Record r) -> r.date).reversed());
        List<JSONObject> items = new ArrayList<>();
        for (Record r : sorted) {
            if (state == null) {
                items.add(obj("Money", fmt(r.money), "CreateDate", String.valueOf(r.date)));
            } else if (state.equals("9") || state.equals(r.state)) {
                items.add(obj("Money", fmt(r.money), "CreateDate", String.valueOf(r.date), "State", r.state));
            }
        }
        return items;
    }

    private List<ChannelGame> channelGamesOf(Player p) {
        List<ChannelGame> list = new ArrayList<>();
        for (ChannelGame g : channelGames) {
            if (g.ownerId.equals(p.id) || g.channelId.equals(p.id)) list.add(g);
        }
        return list;
    }

    private Player byLogin(String login) {
        for (Player p : players.values()) {
            if (p.login.equals(login)) return p;
        }
        return null;
    }

    private Player byPhone(String phone) {
        for (Player p : players.values()) {
            if (!phone.isEmpty() && p.phone.equals(phone)) return p;
        }
        return null;
    }

    private Player playerById(Map<String, String> p) throws Refused {
        Player pl = players.get(arg(p, "playerId").trim());
        if (pl == null) throw new Refused("玩家不存在！");
        return pl;
    }

    private Player playerByLogin(Map<String, String> p) throws Refused {
        Player pl = byLogin(arg(p, "loginName").trim());
        if (pl == null) throw new Refused("账号不存在！");
        return pl;
    }

    private Player childOf(Player parent, String childId) throws Refused {
        Player child = players.get(childId.trim());
        if (child == null || !child.parentId.equals(parent.id)) throw new Refused("子渠道不存在！");
        return child;
    }

    private static String boundPhone(Player p) throws Refused {
        if (p.phone.isEmpty()) throw new Refused("该账号未绑定手机！");
        return p.phone;
    }

    private Player newPlayer(String login, String password, Map<String, String> p) {
        int max = 10000;
        for (String id : players.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not take part
            }
        }
        Player pl = new Player();
        pl.id = String.valueOf(max + 1);
        pl.login = login;
        pl.password = password;
        pl.payPassword = pl.nick = pl.avatar = pl.phone = pl.realName = pl.idCard = pl.parentId = "";
        pl.rank = pl.recRank = "0";
        pl.accountMoney = pl.paymentMoney = BigDecimal.ZERO;
        String recommender = arg(p, "fallbackId").trim();
        pl.recommenderId = players.containsKey(recommender) ? recommender : "";
        pl.registered = System.currentTimeMillis();
        players.put(pl.id, pl);
        return pl;
    }

    private static String phoneArg(Map<String, String> p) throws Refused {
        String phone = arg(p, "phoneNumber").trim();
        if (!PHONE.matcher(phone).matches()) throw new Refused("手机号码格式不正确！");
        return phone;
    }

    private static String loginArg(Map<String, String> p, String name) throws Refused {
        String login = arg(p, name).trim();
        if (login.isEmpty() || login.matches(".*\\s.*")) throw new Refused("请输入有效的用户名！");
        return login;
    }

    private static String password(Map<String, String> p, String name) throws Refused {
        String password = arg(p, name);
        if (password.isEmpty()) throw new Refused("密码不能为空！");
        return password;
    }

    private void checkCode(String phone, Map<String, String> p) throws Refused {
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(arg(p, "verifyCode").trim())) throw new Refused("验证码错误！");
    }

    private static BigDecimal money(Map<String, String> p, String name) throws Refused {
        String text = arg(p, name).trim();
        if (!MONEY.matcher(text).matches() || new BigDecimal(text).signum() <= 0) throw new Refused("金额不正确！");
        return new BigDecimal(text);
    }

    private static BigDecimal decimalOrNull(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fmt(BigDecimal money) {
        return money.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private String tradeNumber() {
        orderSeq++;
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orderSeq % 10000);
    }

    private int currentRun(Player p) {
        long today = today();
        return p.lastSignDay == today || p.lastSignDay == today - 1 ? p.signRun : 0;
    }

    private static long today() {
        return LocalDate.now().toEpochDay();
    }

    private static long day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    private static long daysFromNow(int days) {
        return ZonedDateTime.now().plusDays(days).toInstant().toEpochMilli();
    }
}
