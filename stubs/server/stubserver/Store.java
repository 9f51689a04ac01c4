package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stands in for the app's server, which can't be had: its state in memory and the rules of every
 * endpoint under /api/. Every answer is {code, msg, data}; code 1 is success. Seeded with fixed
 * dates in Asia/Shanghai, so every run and every machine gives the same lists and months.
 */
final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final int CLASS_PAGE = 10, MOTION_PAGE = 6, DAY_PAGE = 3, MY_PAGE = 6, NEW_USER_MONEY = 20;

    static final class User {
        final int id;
        final String username, password, mobile, nickname;
        int money;
        String token;
        final Set<Integer> classrooms = new LinkedHashSet<>(), motions = new LinkedHashSet<>(),
                posts = new LinkedHashSet<>(), stows = new LinkedHashSet<>();

        User(int id, String username, String password, String mobile, String nickname, int money) {
            this.id = id; this.username = username; this.password = password; this.mobile = mobile;
            this.nickname = nickname; this.money = money;
        }
    }

    record Resource(int id, String type, String image, int duration) {}
    record Classroom(int id, String name, String title, String cover, long crtime, int startMoney, int endMoney,
                     String sta, String difficulty, int seedJoin, List<Resource> resources) {}
    record Motion(int id, String content, String cover, long time, int money, int duration, int seedBuy, int click, String uname) {}
    record Post(int id, String type, long time, int money, String love, int duration, String cover, List<String> images) {}

    /** A session was given (user_id and token) but does not match: the app is told to log in again. */
    private static final class Relogin extends RuntimeException {
        Relogin() { super(null, null, false, false); }
    }

    private static final User BAD = new User(-1, "", null, null, "", 0);
    private static final String[] COVERS = {"cover_red.png", "cover_green.png", "cover_blue.png", "img.png"};
    private static final String[] PHOTOS = {"photo_yellow.png", "photo_purple.png", "img.png", "cover_green.png"};
    private static final List<Map<String, Object>> RECHARGE = List.of(
            m("id", 1, "name", "60力量", "price", 6), m("id", 2, "name", "300力量", "price", 30),
            m("id", 3, "name", "680力量", "price", 68), m("id", 4, "name", "1280力量", "price", 128));

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Integer, Classroom> classrooms = new LinkedHashMap<>();
    private final Map<Integer, Motion> motions = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Random random = new Random();
    private String media;

    Store() {
        User test = addUser("test", "123456", "13800000001", "测试用户", 100);
        addUser("lite", "123456", "13800000002", "小余额", 5);
        int[] endMoney = {30, 60, 90, 120, 150, 40, 80, 110, 130, 20, 70, 50};
        String[] level = {"初级", "中级", "高级"};
        for (int i = 1; i <= 12; i++) {
            List<Resource> res = List.of(new Resource(i * 10 + 1, "video", COVERS[i % 3], 120),
                    new Resource(i * 10 + 2, "image", PHOTOS[i % 2], 0), new Resource(i * 10 + 3, "video", COVERS[(i + 1) % 3], 90));
            classrooms.put(i, new Classroom(i, "教练" + (char) ('A' + i - 1), "小课堂 第" + i + "期", COVERS[i % 3],
                    at(2024, 9, 1, 19).plusDays(10L * (i - 1)).toEpochSecond(), endMoney[i - 1] - 10, endMoney[i - 1],
                    String.valueOf(i % 3), level[i % 3], i + 2, res));
        }
        int[] motionMoney = {10, 30, 60, 120, 15, 45, 90, 150};
        int[][] motionMonths = {{2024, 11}, {2024, 12}, {2025, 1}, {2025, 2}, {2025, 3}};
        for (int[] ym : motionMonths) {
            for (int k = 0; k < 8; k++) {
                int id = motions.size() + 1;
                motions.put(id, new Motion(id, "长训练 " + ym[0] + "年" + ym[1] + "月 第" + (k + 1) + "课", COVERS[id % 4],
                        at(ym[0], ym[1], 2 + 3 * k, 20).toEpochSecond(), motionMoney[k], 300 + 45 * k, 5 + id % 7, 100 + 3 * id, "教练" + (char) ('A' + k)));
            }
        }
        int[] imageMoney = {5, 20, 40, 60, 120}, videoMoney = {10, 30, 50, 80, 150};
        String[] love = {"0", "30", "60", "100", "50"};
        int[][] postMonths = {{2024, 10}, {2024, 12}, {2025, 1}, {2025, 3}};
        for (int[] ym : postMonths) {
            for (int d = 0; d < 5; d++) {
                ZonedDateTime day = at(ym[0], ym[1], 3 + 5 * d, 9);
                addPost("image", day, imageMoney[d], love[d]);
                if (d == 0) addPost("image", day.plusHours(3), imageMoney[(d + 2) % 5], love[(d + 1) % 5]);
                addPost("video", day.plusHours(12), videoMoney[d], love[(d + 2) % 5]);
            }
        }
        test.classrooms.add(1);
        test.motions.addAll(List.of(1, 9));
        for (int id = 1; id <= 36; id += 5) test.posts.add(id);
        for (int id = 1; id <= 31; id += 5) test.stows.add(id);
    }

    private static ZonedDateTime at(int year, int month, int day, int hour) {
        return ZonedDateTime.of(year, month, day, hour, 0, 0, 0, ZONE);
    }

    private User addUser(String username, String password, String mobile, String nickname, int money) {
        User u = new User(users.size() + 1, username, password, mobile, nickname, money);
        users.put(u.id, u);
        return u;
    }

    private void addPost(String type, ZonedDateTime time, int money, String love) {
        int id = posts.size() + 1;
        List<String> images = new ArrayList<>();
        if (type.equals("image")) for (int i = 0; i < 3 + id % 2; i++) images.add(PHOTOS[(id + i) % PHOTOS.length]);
        posts.put(id, new Post(id, type, time.toEpochSecond(), money, love, type.equals("video") ? 60 + 7 * id : 0,
                type.equals("image") ? images.get(0) : COVERS[id % 3], images));
    }

    synchronized String smsCode(String mobile) {
        return codes.get(mobile);
    }

    /** Answers one API call; null for an unknown endpoint. media is the absolute /media/ prefix of this request. */
    synchronized Map<String, Object> handle(String path, Map<String, String> p, String media) {
        this.media = media;
        try {
            return route(path, p, session(p));
        } catch (Relogin e) {
            return fail("请重新登录");
        }
    }

    private Map<String, Object> route(String path, Map<String, String> p, User me) {
        switch (path) {
            case "sms/send": {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("\\d{11}")) return fail("手机号格式不正确");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                System.out.println("SMS " + mobile + " " + code);
                return ok("发送成功", null);
            }
            case "user/mobilelogin": {
                String mobile = p.getOrDefault("mobile", ""), code = codes.get(mobile);
                if (code == null || !code.equals(p.get("captcha"))) return fail("验证码错误");
                codes.remove(mobile);
                User u = users.values().stream().filter(x -> mobile.equals(x.mobile)).findFirst()
                        .orElseGet(() -> addUser(mobile, null, mobile, "用户" + mobile.substring(7), NEW_USER_MONEY));
                return ok("登录成功", login(u));
            }
            case "user/login": {
                String account = p.getOrDefault("account", ""), password = p.get("password");
                User u = users.values().stream().filter(x -> (account.equals(x.username) || account.equals(x.mobile))
                        && x.password != null && x.password.equals(password)).findFirst().orElse(null);
                return u == null ? fail("账号或密码错误") : ok("登录成功", login(u));
            }
            case "user/myinfo":
                return ok("ok", user(need(me)));

            case "classroom/getclassrooms": {
                User u = open(me);
                List<Object> all = classrooms.values().stream().sorted(Comparator.comparingLong(Classroom::crtime).reversed())
                        .map(c -> classroom(c, u)).collect(Collectors.toList());
                return ok("ok", page("totalPage", all, CLASS_PAGE, p));
            }
            case "classroom/getclassroom": {
                User u = open(me);
                Classroom c = classrooms.get(num(p.get("id")));
                return c == null ? fail("课堂不存在") : ok("ok", classroom(c, u));
            }
            case "classroom/buyclassroom": {
                User u = need(me);
                Classroom c = classrooms.get(num(p.get("id")));
                return c == null ? fail("课堂不存在") : buy(u, u.classrooms, c.id(), c.endMoney());
            }
            case "classroom/getresources": {
                User u = need(me);
                int id = num(p.get("id"));
                for (Classroom c : classrooms.values()) {
                    for (Resource r : c.resources()) {
                        if (r.id() != id) continue;
                        if (!u.classrooms.contains(c.id())) return fail("请先购买");
                        if (!r.type().equals("video")) return fail("该资源不是视频");
                        return ok("ok", m("video_sd", stream("sd"), "video_hd", stream("hd"), "video_frame", media + r.image()));
                    }
                }
                return fail("资源不存在");
            }

            case "motion/getmotionmenu":
                return ok("ok", menu(motions.values().stream().map(Motion::time).collect(Collectors.toList())));
            case "dynamic/getdynamicmenu":
                return ok("ok", menu(posts.values().stream().map(Post::time).collect(Collectors.toList())));
            case "motion/getmotionlist": {
                User u = open(me);
                List<Object> all = motions.values().stream().filter(c -> inMonth(c.time(), p))
                        .sorted(Comparator.comparingLong(Motion::time).reversed()).map(c -> course(c, u)).collect(Collectors.toList());
                return ok("ok", page("total_page", all, MOTION_PAGE, p));
            }
            case "androidapi/getmotionteach": {
                Motion c = motions.get(num(p.get("id")));
                if (c == null) return fail("课程不存在");
                List<Object> teach = new ArrayList<>();
                for (int i = 1; i <= 3; i++) teach.add(m("name", "第" + i + "节 " + c.uname(), "face", media + "face_teal.png"));
                return ok("ok", teach);
            }
            case "motion/getrandomclass": {
                User u = open(me);
                int id = num(p.get("id"));
                List<Object> others = new ArrayList<>();
                for (int i = 1; i <= 4 && motions.containsKey(id); i++) {
                    others.add(course(motions.get((id - 1 + i) % motions.size() + 1), u));
                }
                return others.isEmpty() ? fail("课程不存在") : ok("ok", m("total_page", 1, "content", others));
            }
            case "motion/buyclass": {
                User u = need(me);
                Motion c = motions.get(num(p.get("id")));
                return c == null ? fail("课程不存在") : buy(u, u.motions, c.id(), c.money());
            }
            case "motion/getvideourl": {
                User u = need(me);
                Motion c = motions.get(num(p.get("class_id")));
                String type = p.getOrDefault("type", "");
                if (c == null) return fail("课程不存在");
                if (!u.motions.contains(c.id())) return fail("请先购买");
                if (!type.equals("zxbf") && !type.equals("xz")) return fail("类型错误");
                return ok("ok", m("video_url", stream(type.equals("zxbf") ? "sd" : "hd")));
            }

            case "dynamic/getdynamelist": {
                User u = open(me);
                Map<Long, List<Object>> days = new LinkedHashMap<>();
                posts.values().stream().filter(x -> inMonth(x.time(), p)).sorted(Comparator.comparingLong(Post::time).reversed())
                        .forEach(x -> days.computeIfAbsent(Instant.ofEpochSecond(x.time()).atZone(ZONE).toLocalDate()
                                .atStartOfDay(ZONE).toEpochSecond(), k -> new ArrayList<>()).add(post(x, u)));
                List<Object> groups = new ArrayList<>();
                days.forEach((time, list) -> groups.add(m("time", time, "dataArr", list)));
                return ok("ok", page("total_page", groups, DAY_PAGE, p));
            }
            case "dynamic/moneydynamicbuy": {
                User u = need(me);
                Post x = posts.get(num(p.get("id")));
                return x == null ? fail("动态不存在") : buy(u, u.posts, x.id(), x.money());
            }
            case "dynamic/getdynamicdetail":
            case "dynamic/getdynamicvideo": {
                User u = need(me);
                Post x = posts.get(num(p.get("id")));
                if (x == null) return fail("动态不存在");
                if (!u.posts.contains(x.id())) return fail("请先购买");
                if (path.endsWith("detail")) return ok("ok", post(x, u));
                if (!x.type().equals("video")) return fail("该动态不是视频");
                return ok("ok", m("videoUrlHD", stream("hd"), "videoUrlSD", stream("sd")));
            }
            case "dynamic/dynamicaddstow":
            case "dynamic/dynamiccancelstow": {
                User u = need(me);
                Post x = posts.get(num(p.get("id")));
                if (x == null) return fail("动态不存在");
                boolean add = path.endsWith("addstow");
                u.stows.remove(x.id());
                if (add) u.stows.add(x.id());
                return ok(add ? "收藏成功" : "已取消收藏", null);
            }
            case "dynamic/getdynamicbuylist":
            case "dynamic/getdynamicstowlist": {
                User u = need(me);
                List<Integer> ids = new ArrayList<>(path.endsWith("buylist") ? u.posts : u.stows);
                Collections.reverse(ids);
                List<Object> all = ids.stream().map(id -> post(posts.get(id), u)).collect(Collectors.toList());
                return ok("ok", page("total_page", all, MY_PAGE, p));
            }

            case "recharge/getrechargelist":
                need(me);
                return ok("ok", RECHARGE);
            case "recharge/pay": {
                need(me);
                int id = num(p.get("id"));
                return RECHARGE.stream().anyMatch(r -> r.get("id").equals(id)) ? fail("支付未完成") : fail("充值项不存在");
            }
            default:
                return null;
        }
    }

    /** null: no session given (user_id 0 or no token); BAD: a session given that doesn't match. */
    private User session(Map<String, String> p) {
        int uid = num(p.get("user_id"));
        String token = p.getOrDefault("token", "");
        if (uid <= 0 || token.isEmpty()) return null;
        User u = users.get(uid);
        return u != null && token.equals(u.token) ? u : BAD;
    }

    private static User need(User me) {
        if (me == null || me == BAD) throw new Relogin();
        return me;
    }

    private static User open(User me) {
        if (me == BAD) throw new Relogin();
        return me;
    }

    private Map<String, Object> login(User u) {
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        return user(u);
    }

    private Map<String, Object> buy(User u, Set<Integer> owned, int id, int price) {
        if (owned.contains(id)) return ok("已购买", user(u));
        if (u.money < price) return fail("余额不足");
        u.money -= price;
        owned.add(id);
        return ok("购买成功", user(u));
    }

    private String stream(String quality) {
        return media + "tiny.mp4?quality=" + quality;
    }

    private long buyers(Function<User, Set<Integer>> owned, int id) {
        return users.values().stream().filter(u -> owned.apply(u).contains(id)).count();
    }

    private static int flag(User u, Function<User, Set<Integer>> owned, int id) {
        return u != null && owned.apply(u).contains(id) ? 1 : 0;
    }

    private Map<String, Object> user(User u) {
        return m("id", u.id, "username", u.username, "nickname", u.nickname, "avatar", media + "avatar_orange.png",
                "money", u.money, "token", u.token, "mobile", u.mobile);
    }

    private Map<String, Object> classroom(Classroom c, User me) {
        int join = c.seedJoin() + (int) buyers(u -> u.classrooms, c.id());
        return m("id", c.id(), "name", c.name(), "title", c.title(), "cover", media + c.cover(), "crtime", c.crtime(),
                "threshold", 10, "join_num", join, "start_money", c.startMoney(), "end_money", c.endMoney(),
                "sta", c.sta(), "difficulty", c.difficulty(), "is_buy", flag(me, u -> u.classrooms, c.id()),
                "imageUrls", List.of(media + "cover_red.png", media + "cover_green.png", media + "cover_blue.png"),
                "avatar_arr", Collections.nCopies(Math.min(join, 6), media + "avatar_orange.png"),
                "resources_count", c.resources().size(),
                "video_duration_count", c.resources().stream().mapToInt(Resource::duration).sum(),
                "resources", c.resources().stream().map(r -> m("id", r.id(), "type", r.type(), "image", media + r.image()))
                        .collect(Collectors.toList()));
    }

    private Map<String, Object> course(Motion c, User me) {
        return m("id", c.id(), "content", c.content(), "cover", media + c.cover(), "click", c.click(), "money", c.money(),
                "buy_num", c.seedBuy() + buyers(u -> u.motions, c.id()), "gl_blog", 0, "video_duration", c.duration(),
                "is_buy", flag(me, u -> u.motions, c.id()), "uname", c.uname(), "crtime", c.time());
    }

    private Map<String, Object> post(Post x, User me) {
        return m("id", x.id(), "type", x.type(), "cover", media + x.cover(),
                "images", x.images().stream().map(i -> media + i).collect(Collectors.toList()),
                "video_duration", x.duration(), "love", x.love(), "money", x.money(),
                "is_buy", flag(me, u -> u.posts, x.id()), "is_stow", flag(me, u -> u.stows, x.id()),
                "width", 64, "height", 64, "time", x.time());
    }

    /** Years newest first, each with its months ("N月", newest first) that hold content, bounds in seconds. */
    private static List<Object> menu(List<Long> times) {
        Map<Integer, TreeSet<Integer>> years = new TreeMap<>(Comparator.reverseOrder());
        for (long t : times) {
            LocalDate d = Instant.ofEpochSecond(t).atZone(ZONE).toLocalDate();
            years.computeIfAbsent(d.getYear(), y -> new TreeSet<>(Comparator.reverseOrder())).add(d.getMonthValue());
        }
        List<Object> menu = new ArrayList<>();
        years.forEach((year, months) -> menu.add(m("name", year, "motion_data", months.stream().map(month -> {
            ZonedDateTime start = at(year, month, 1, 0);
            return m("month", month + "月", "sta_time", start.toEpochSecond(), "end_time", start.plusMonths(1).toEpochSecond() - 1);
        }).collect(Collectors.toList()))));
        return menu;
    }

    private static boolean inMonth(long t, Map<String, String> p) {
        long sta = lnum(p.get("sta_time")), end = lnum(p.get("end_time"));
        return (sta <= 0 || t >= sta) && (end <= 0 || t <= end);
    }

    private static Map<String, Object> page(String totalKey, List<Object> all, int size, Map<String, String> p) {
        int page = Math.max(1, num(p.get("page")));
        int from = (int) Math.min(all.size(), (long) (page - 1) * size), to = Math.min(all.size(), from + size);
        return m(totalKey, (all.size() + size - 1) / size, "content", new ArrayList<>(all.subList(from, to)));
    }

    private static int num(String s) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, lnum(s)));
    }

    private static long lnum(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> ok(String msg, Object data) {
        return m("code", 1, "msg", msg, "data", data);
    }

    static Map<String, Object> fail(String msg) {
        return m("code", 0, "msg", msg, "data", null);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }
}
