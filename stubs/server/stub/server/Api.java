// Replacement of the app's web server (which can't be had): one method per /BalanceCar/ path the app
// calls, answering from the Store with the JSON its callers read ("result" "0" on success).
package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Api {

    /** One request's fields: query string, form body or multipart text parts; files as their URLs. */
    static final class Req {
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, List<String>> files = new HashMap<>();

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        void form(String s) {
            for (String kv : s.split("&")) {
                if (!kv.isEmpty()) {
                    int i = kv.indexOf('=');
                    add(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
                }
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String raw(String name) {
            List<String> l = params.get(name);
            return l == null ? null : l.get(0);
        }

        /** Trimmed value, "" when absent. */
        String p(String name) {
            String v = raw(name);
            return v == null ? "" : v.trim();
        }

        /** Untrimmed value, "" when absent. */
        String text(String name) {
            String v = raw(name);
            return v == null ? "" : v;
        }

        String file(String name) {
            List<String> l = files.get(name);
            return l == null ? null : l.get(0);
        }

        int num(String name, int def) {
            try {
                return Integer.parseInt(p(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static final SecureRandom RND = new SecureRandom();
    private final Store st;

    Api(Store st) {
        this.st = st;
    }

    /** The answer for a path: a Map (sent as JSON), a String (sent as HTML), or null for no such path. */
    Object call(String path, Req r) {
        switch (path) {
            case "userappGetToken": return token();
            case "usersendCode": return sendCode(r, false);
            case "userpassWordSendCode": return sendCode(r, true);
            case "userregist": return regist(r);
            case "useruserlogin": return login(r);
            case "userfindPassByCode": return findPass(r);
            case "usergetAboutByLanguage": return about(r);
            case "usergetUserInfoById": return userInfo(r);
            case "userupdateUserInfo": return updateUser(r);
            case "usergetMsgByUserId": return messages(r);
            case "userpassOrNoPassUserJoinClub": return passJoin(r);
            case "useraddFeedBack":
                return note(st.feedback, r.p("feedBack.user.id"), null, r.text("feedBack.info"), r.p("feedBack.phone"));
            case "useraddYijian": return note(st.yijian, r.p("yijian.user.id"), null, r.text("yijian.info"), null);
            case "userreportPeople": return note(st.reports, r.p("userId"), r.p("beUserId"), r.text("info"), null);
            case "usergetMyPushBlack": return blockList(r);
            case "userpushBlackPeople": return block(r, true);
            case "usercanclePushBlackPeople": return block(r, false);
            case "usergetFriendCircles": return feed(r);
            case "usergetMyFriendCircles": return home(r);
            case "userpostFriendCircle": return post(r);
            case "userdeleteFriendByFriendId": return deletePost(r);
            case "useraddTopForFriend": return like(r, true);
            case "usercancleTop": return like(r, false);
            case "useraddFocus": return focus(r, true);
            case "usercancleFocus": return focus(r, false);
            case "usergetMyAction": return people(r, true);
            case "usergetMyFans": return people(r, false);
            case "usergetMyCollection": return collectionList(r);
            case "useraddCollection": return collect(r, true);
            case "usercanclecollection": return collect(r, false);
            case "usergetDiscussByFriendId": return discussList(r);
            case "useraddDiscuss": return discuss(r);
            case "usergetRankByUserId": return rank(r);
            case "usergetPartList": return partList(r, false);
            case "usergetMyPartList": return partList(r, true);
            case "usersavePartByUser": return savePart(r);
            case "usergetPartInfo": return partInfo(r);
            case "userjoinPart": return joinPart(r, true);
            case "userexitPart": return joinPart(r, false);
            case "useraddDiscussToPart": return discussPart(r);
            case "usergetClubList": return clubList(r, false);
            case "usergetMyClubs": return clubList(r, true);
            case "usersaveClubByUser": return saveClub(r);
            case "usergetClubInfo": return clubInfo(r);
            case "userjoinClub": return joinClub(r);
            case "userexitClub": return exitClub(r);
            default: return null;
        }
    }

    // ---- account ----

    private Map<String, Object> token() {
        String t = UUID.randomUUID().toString().replace("-", "");
        st.tokens.add(t);
        return obj("result", "0", "token", t);
    }

    /** Gson model Code: the app tests message "0" sent, "1" failed. */
    private Map<String, Object> sendCode(Req r, boolean mustExist) {
        String name = r.p("user.name");
        if (name.isEmpty() || mustExist && st.userByName(name) == null) {
            return obj("result", "1", "message", "1");
        }
        st.smsCodes.put(name, String.format("%06d", RND.nextInt(1000000)));
        return obj("result", "0", "message", "0");
    }

    private Map<String, Object> regist(Req r) {
        String name = r.p("user.name");
        String pwd = r.text("user.passWord");
        if (name.isEmpty() || pwd.isEmpty()) {
            return res("2");
        }
        if (st.userByName(name) != null) {
            return res("1");
        }
        if (!r.p("code").equals(st.smsCodes.get(name))) {
            return res("3");
        }
        Store.User u = new Store.User();
        u.id = String.valueOf(st.users.size() + 1);
        u.name = name;
        u.password = pwd;
        u.huanxinPass = pwd;
        st.users.put(u.id, u);
        return obj("result", "0", "userId", u.id);
    }

    private Map<String, Object> login(Req r) {
        // 1: wrong password or no such account; 2: name or password empty
        if (r.p("name").isEmpty() || r.text("password").isEmpty()) {
            return res("2");
        }
        Store.User u = st.userByName(r.p("name"));
        if (u == null || !u.password.equals(r.text("password"))) {
            return res("1");
        }
        Map<String, Object> m = userJson(u);
        m.put("huanxinPass", u.huanxinPass);
        return m;
    }

    private Map<String, Object> findPass(Req r) {
        String name = r.p("name");
        String pwd = r.text("password");
        Store.User u = st.userByName(name);
        if (u == null || pwd.isEmpty()) {
            return res("2");
        }
        if (r.p("code").isEmpty() || !r.p("code").equals(st.smsCodes.get(name))) {
            return res("1");
        }
        u.password = pwd;
        return res("0");
    }

    private String about(Req r) {
        boolean en = "2".equals(r.p("type"));
        String title = en ? "About" : "关于";
        String text = en
                ? "This app is the rider's companion for a self-balancing scooter: connect to it over Bluetooth"
                        + " and see its live data, share posts with other riders, join events and clubs, and chat."
                : "这款应用是平衡车骑行者的伙伴：通过蓝牙连接平衡车并查看实时数据，与其他骑行者分享动态，参加活动、加入俱乐部并聊天。";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>";
    }

    // ---- me and messages ----

    private Map<String, Object> userJson(Store.User u) {
        int clubs = 0;
        for (Store.Club c : st.clubs.values()) {
            clubs += c.members.contains(u.id) ? 1 : 0;
        }
        return obj("result", "0", "userId", u.id, "name", u.name, "userName", u.userName, "url", u.url,
                "myInfo", u.myInfo, "sex", u.sex, "phone", u.phone, "address", u.address,
                "clubCount", str(clubs), "myActionCount", str(Store.of(st.follows, u.id).size()),
                "fansCount", str(fans(u.id).size()));
    }

    private Map<String, Object> userInfo(Req r) {
        Store.User u = st.users.get(r.p("userId"));
        return u == null ? res("1") : userJson(u);
    }

    private Map<String, Object> updateUser(Req r) {
        Store.User u = st.users.get(r.p("user.id"));
        if (u == null) {
            return res("1");
        }
        if (r.raw("user.userName") != null) {
            u.userName = r.p("user.userName");
        }
        if (r.raw("user.myInfo") != null) {
            u.myInfo = r.text("user.myInfo");
        }
        if (r.raw("user.phone") != null) {
            u.phone = r.p("user.phone");
        }
        String sex = r.p("user.sex");
        if (!sex.isEmpty()) {
            u.sex = "男".equals(sex) || "male".equalsIgnoreCase(sex) ? "男"
                    : "女".equals(sex) || "female".equalsIgnoreCase(sex) ? "女" : sex;
        }
        if (r.file("doc") != null) {
            u.url = r.file("doc");
        }
        return res("0");
    }

    private Map<String, Object> messages(Req r) {
        String uid = r.p("user.id");
        if (!st.users.containsKey(uid)) {
            return res("1");
        }
        boolean en = "en".equalsIgnoreCase(r.p("la"));
        List<Object> list = new ArrayList<>();
        for (Store.Msg m : page(newest(st.messages, m -> m.toUserId.equals(uid)), r, false)) {
            list.add(obj("msgId", m.id, "title", en ? m.titleEn : m.titleZh, "info", en ? m.infoEn : m.infoZh,
                    "type", m.type, "status", m.status, "clubId", m.clubId, "userId", m.userId,
                    "createDate", m.createDate));
        }
        return obj("result", "0", "list", list);
    }

    private void message(String to, String type, String clubId, String userId, String titleZh, String titleEn,
            String infoZh, String infoEn) {
        Store.Msg m = new Store.Msg();
        m.id = str(++st.msgSeq);
        m.toUserId = to;
        m.type = type;
        m.status = "0";
        m.clubId = clubId;
        m.userId = userId;
        m.createDate = now();
        m.titleZh = titleZh;
        m.titleEn = titleEn;
        m.infoZh = infoZh;
        m.infoEn = infoEn;
        st.messages.add(m);
    }

    /** status "1" approve, "2" refuse; "8" when the request was already handled. */
    private Map<String, Object> passJoin(Req r) {
        Store.Club c = st.clubs.get(r.p("userJoinClub.club.id"));
        String uid = r.p("userJoinClub.user.id");
        String status = r.p("userJoinClub.status");
        if (c == null || !st.users.containsKey(uid) || !"1".equals(status) && !"2".equals(status)) {
            return res("1");
        }
        Store.Msg asked = null;
        for (Store.Msg m : st.messages) {
            asked = m.id.equals(r.p("msgId")) ? m : asked;
        }
        if (asked != null && !"0".equals(asked.status) || !c.pending.remove(uid)) {
            return res("8");
        }
        boolean ok = "1".equals(status);
        if (ok) {
            c.members.add(uid);
        }
        for (Store.Msg m : st.messages) {
            if ("1".equals(m.type) && "0".equals(m.status) && c.id.equals(m.clubId) && uid.equals(m.userId)) {
                m.status = status;
            }
        }
        message(uid, "0", c.id, c.userId, ok ? "入会申请已通过" : "入会申请未通过",
                ok ? "Join request approved" : "Join request refused",
                ok ? "你已加入俱乐部“" + c.name + "”" : "俱乐部“" + c.name + "”拒绝了你的入会申请",
                ok ? "You are now a member of the club " + c.name : "The club " + c.name + " refused your request");
        return res("0");
    }

    private Map<String, Object> note(List<Store.Note> to, String uid, String beUserId, String info, String phone) {
        if (info.trim().isEmpty() || "".equals(beUserId)) {
            return res("1");
        }
        Store.Note n = new Store.Note();
        n.userId = uid;
        n.beUserId = beUserId;
        n.info = info;
        n.phone = phone;
        to.add(n);
        return res("0");
    }

    private Map<String, Object> blockList(Req r) {
        List<Object> list = new ArrayList<>();
        for (String id : Store.of(st.blocks, r.p("userId"))) {
            Store.User b = st.users.get(id);
            list.add(obj("id", b.id, "userName", display(b), "imgUrl", b.url));
        }
        return obj("result", "0", "list", list);
    }

    private Map<String, Object> block(Req r, boolean add) {
        String uid = r.p("userId");
        String be = r.p("beUserId");
        if (!st.users.containsKey(uid) || !st.users.containsKey(be) || uid.equals(be)) {
            return res("1");
        }
        if (add) {
            Store.of(st.blocks, uid).add(be);
        } else {
            Store.of(st.blocks, uid).remove(be);
        }
        return res("0");
    }

    // ---- community ----

    private Map<String, Object> item(Store.Post p, String viewer) {
        Store.User u = st.users.get(p.userId);
        List<Object> photos = new ArrayList<>();
        for (String url : p.photos) {
            photos.add(obj("imgUrl", url));
        }
        return obj("friendId", p.id, "userId", p.userId, "userName", display(u), "imgUrl", u.url,
                "createDate", p.createDate, "msg", p.msg, "topCount", str(p.likes.size()),
                "discussCount", str(p.comments.size()), "isTop", flag(p.likes.contains(viewer)),
                "isAction", flag(Store.of(st.follows, viewer).contains(p.userId)), "photoList", photos);
    }

    private List<Object> items(List<Store.Post> posts, String viewer) {
        return posts.stream().map(p -> item(p, viewer)).collect(Collectors.toList());
    }

    private Map<String, Object> feed(Req r) {
        String uid = r.p("userId");
        if (!st.users.containsKey(uid)) {
            return res("1");
        }
        Set<String> blocked = Store.of(st.blocks, uid);
        return obj("result", "0", "List", items(page(newest(st.posts.values(), p -> !blocked.contains(p.userId)), r, false), uid));
    }

    /** userId the owner, beuserId the viewer. */
    private Map<String, Object> home(Req r) {
        Store.User u = st.users.get(r.p("userId"));
        if (u == null) {
            return res("1");
        }
        String viewer = r.p("beuserId");
        Map<String, Object> m = userJson(u);
        m.put("isAction", flag(Store.of(st.follows, viewer).contains(u.id)));
        m.put("List", items(page(newest(st.posts.values(), p -> p.userId.equals(u.id)), r, false), viewer));
        return m;
    }

    private Map<String, Object> post(Req r) {
        Store.User u = st.users.get(r.p("friendCircle.user.id"));
        if (u == null) {
            return res("1");
        }
        String msg;
        try {
            msg = new String(Base64.getMimeDecoder().decode(r.p("friendCircle.msg")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            msg = r.text("friendCircle.msg");
        }
        List<String> pics = r.files.getOrDefault("pic", Collections.emptyList());
        if (msg.trim().isEmpty() && pics.isEmpty()) {
            return res("1");
        }
        Store.Post p = new Store.Post();
        p.id = str(++st.postSeq);
        p.userId = u.id;
        p.msg = msg;
        p.createDate = now();
        p.photos.addAll(pics);
        st.posts.put(p.id, p);
        return res("0");
    }

    private Map<String, Object> deletePost(Req r) {
        Store.Post p = st.posts.remove(r.p("friendId"));
        if (p == null) {
            return res("1");
        }
        for (Set<String> ids : st.collections.values()) {
            ids.remove(p.id);
        }
        return res("0");
    }

    private Map<String, Object> like(Req r, boolean add) {
        Store.Post p = st.posts.get(r.p("friendId"));
        String uid = r.p("userId");
        if (p == null || !st.users.containsKey(uid)) {
            return res("1");
        }
        if (add) {
            p.likes.add(uid);
        } else {
            p.likes.remove(uid);
        }
        return obj("result", "0", "count", str(p.likes.size()));
    }

    private Map<String, Object> focus(Req r, boolean add) {
        String a = r.p("friend.user.id");
        String b = r.p("friend.beuser.id");
        if (!st.users.containsKey(a) || !st.users.containsKey(b) || a.equals(b)) {
            return res("1");
        }
        if (add) {
            Store.of(st.follows, a).add(b);
        } else {
            Store.of(st.follows, a).remove(b);
        }
        return res("0");
    }

    private List<String> fans(String uid) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : st.follows.entrySet()) {
            if (e.getValue().contains(uid)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    private Map<String, Object> people(Req r, boolean following) {
        String uid = r.p("userId");
        if (!st.users.containsKey(uid)) {
            return res("1");
        }
        List<Object> list = new ArrayList<>();
        for (String id : following ? Store.of(st.follows, uid) : fans(uid)) {
            Store.User u = st.users.get(id);
            list.add(obj("userId", u.id, "userName", display(u), "info", u.myInfo, "url", u.url));
        }
        return obj("result", "0", "Firends", list);
    }

    private Map<String, Object> collectionList(Req r) {
        String uid = r.p("userId");
        List<Store.Post> all = newest(Store.of(st.collections, uid), id -> true).stream()
                .map(st.posts::get).filter(Objects::nonNull).collect(Collectors.toList());
        return obj("result", "0", "list", items(page(all, r, false), uid));
    }

    private Map<String, Object> collect(Req r, boolean add) {
        String uid = r.p("collection.user.id");
        String fid = r.p("collection.friendCircle.id");
        if (!st.users.containsKey(uid) || add && !st.posts.containsKey(fid)) {
            return res("1");
        }
        if (add) {
            Store.of(st.collections, uid).add(fid);
        } else {
            Store.of(st.collections, uid).remove(fid);
        }
        return res("0");
    }

    private List<Object> comments(List<Store.Comment> cs) {
        List<Object> list = new ArrayList<>();
        for (Store.Comment c : cs) {
            Store.User u = st.users.get(c.userId);
            list.add(obj("userId", u.id, "userName", display(u), "imgUrl", u.url, "info", c.info,
                    "createDate", c.createDate));
        }
        return list;
    }

    private Map<String, Object> discussList(Req r) {
        Store.Post p = st.posts.get(r.p("friendId"));
        return p == null ? res("1") : obj("result", "0", "list", comments(page(p.comments, r, false)));
    }

    private Map<String, Object> addComment(List<Store.Comment> to, String uid, String info) {
        if (!st.users.containsKey(uid) || info.trim().isEmpty()) {
            return res("1");
        }
        Store.Comment c = new Store.Comment();
        c.userId = uid;
        c.info = info;
        c.createDate = now();
        to.add(c);
        return res("0");
    }

    private Map<String, Object> discuss(Req r) {
        Store.Post p = st.posts.get(r.p("discuss.friendCircle.id"));
        return p == null ? res("1") : addComment(p.comments, r.p("discuss.user.id"), r.text("discuss.info"));
    }

    /** Every user, best first: type "1" by fans, "2" by likes on their posts, "3" by posts. */
    private Map<String, Object> rank(Req r) {
        String type = r.p("type");
        if (!type.matches("[123]")) {
            return res("1");
        }
        Map<String, Integer> count = new HashMap<>();
        for (Store.User u : st.users.values()) {
            count.put(u.id, "1".equals(type) ? fans(u.id).size() : 0);
        }
        for (Store.Post p : st.posts.values()) {
            count.merge(p.userId, "2".equals(type) ? p.likes.size() : "3".equals(type) ? 1 : 0, Integer::sum);
        }
        List<Store.User> users = new ArrayList<>(st.users.values());
        users.sort((a, b) -> count.get(b.id) - count.get(a.id));
        List<Object> list = new ArrayList<>();
        for (Store.User u : users) {
            list.add(obj("userId", u.id, "userName", display(u), "url", u.url, "count", str(count.get(u.id))));
        }
        return obj("result", "0", "list", list);
    }

    // ---- events ----

    private Map<String, Object> partItem(Store.Part p) {
        return obj("id", p.id, "title", p.title, "url", p.url, "joinCount", str(p.joined.size()),
                "createDate", p.createDate, "city", p.city, "address", p.address, "beginDate", p.beginDate,
                "endDate", p.endDate, "phone", p.phone, "createUser", p.createUser);
    }

    private Map<String, Object> partList(Req r, boolean mine) {
        if (expired(r)) {
            return res("1");
        }
        String uid = r.p("part.user.id");
        String title = r.p("part.title");
        String city = r.p("part.city");
        List<Store.Part> all = newest(st.parts.values(),
                p -> (!mine || p.userId.equals(uid)) && has(p.title, title) && has(p.city, city));
        List<Object> list = new ArrayList<>();
        for (Store.Part p : page(all, r, !mine)) {
            list.add(partItem(p));
        }
        return obj("result", "0", "list", list);
    }

    private Map<String, Object> savePart(Req r) {
        Store.User u = st.users.get(r.p("part.user.id"));
        if (u == null || r.p("part.title").isEmpty()) {
            return res("1");
        }
        Store.Part p = new Store.Part();
        p.id = str(++st.partSeq);
        p.userId = u.id;
        p.title = r.p("part.title");
        p.url = Objects.toString(r.file("doc"), "");
        p.phone = r.p("part.phone");
        p.createUser = r.p("part.createUser");
        p.city = r.p("part.city");
        p.address = r.p("part.address");
        p.beginDate = r.p("part.beginDate");
        p.endDate = r.p("part.endDate");
        p.createDate = now();
        p.joined.add(u.id);
        st.parts.put(p.id, p);
        return obj("result", "0", "id", p.id);
    }

    private List<Object> members(Collection<String> ids) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            Store.User u = st.users.get(id);
            list.add(obj("userId", u.id, "userName", display(u), "imgUrl", u.url));
        }
        return list;
    }

    private Map<String, Object> partInfo(Req r) {
        Store.Part p = st.parts.get(r.p("userJoinPart.part.id"));
        if (p == null) {
            return res("1");
        }
        Map<String, Object> m = res("0");
        m.putAll(partItem(p));
        m.put("isJoin", flag(p.joined.contains(r.p("userJoinPart.user.id"))));
        m.put("list", members(p.joined));
        m.put("discussList", comments(p.comments));
        return m;
    }

    /** "7" when joining twice or leaving when not in. */
    private Map<String, Object> joinPart(Req r, boolean join) {
        Store.Part p = st.parts.get(r.p("userJoinPart.part.id"));
        String uid = r.p("userJoinPart.user.id");
        if (p == null || !st.users.containsKey(uid)) {
            return res("1");
        }
        return res((join ? p.joined.add(uid) : p.joined.remove(uid)) ? "0" : "7");
    }

    private Map<String, Object> discussPart(Req r) {
        Store.Part p = st.parts.get(r.p("discuss.part.id"));
        return p == null ? res("1") : addComment(p.comments, r.p("discuss.user.id"), r.text("discuss.info"));
    }

    // ---- clubs ----

    /** "1" member, "2" request pending, "0" neither. */
    private static String isJoin(Store.Club c, String uid) {
        return c.members.contains(uid) ? "1" : c.pending.contains(uid) ? "2" : "0";
    }

    private Map<String, Object> clubList(Req r, boolean mine) {
        if (expired(r)) {
            return res("1");
        }
        String uid = mine ? r.p("club.user.id") : r.p("userId");
        String name = r.p("club.name");
        String city = r.p("club.city");
        List<Store.Club> all = newest(st.clubs.values(),
                c -> (!mine || c.userId.equals(uid)) && has(c.name, name) && has(c.city, city));
        List<Object> list = new ArrayList<>();
        for (Store.Club c : page(all, r, false)) {
            Map<String, Object> m = obj("id", c.id, "url", c.url, "name", c.name, "isJoin", isJoin(c, uid));
            if (mine) {
                m.put("status", c.status);
            }
            list.add(m);
        }
        return obj("result", "0", "list", list);
    }

    private Map<String, Object> saveClub(Req r) {
        Store.User u = st.users.get(r.p("club.user.id"));
        if (u == null || r.p("club.name").isEmpty()) {
            return res("1");
        }
        Store.Club c = new Store.Club();
        c.id = str(++st.clubSeq);
        c.userId = u.id;
        c.name = r.p("club.name");
        c.info = r.text("club.info");
        c.url = Objects.toString(r.file("doc"), "");
        c.phone = r.p("club.phone");
        c.createUser = r.p("club.createUser");
        c.city = r.p("club.city");
        c.address = r.p("club.address");
        c.groupNub = "club" + c.id;
        c.createDate = now();
        c.members.add(u.id);
        st.clubs.put(c.id, c);
        return obj("result", "0", "id", c.id);
    }

    private Map<String, Object> clubInfo(Req r) {
        Store.Club c = st.clubs.get(r.p("userJoinClub.club.id"));
        if (c == null) {
            return res("1");
        }
        return obj("result", "0", "id", c.id, "name", c.name, "url", c.url, "city", c.city, "address", c.address,
                "phone", c.phone, "createUser", c.createUser, "far", "0", "info", c.info,
                "joinCount", str(c.members.size()), "groupNub", c.groupNub,
                "isJoin", isJoin(c, r.p("userJoinClub.user.id")), "list", members(c.members));
    }

    /** Files a pending request and a message to the owner; "7" when already member or pending. */
    private Map<String, Object> joinClub(Req r) {
        Store.Club c = st.clubs.get(r.p("userJoinClub.club.id"));
        Store.User u = st.users.get(r.p("userJoinClub.user.id"));
        if (c == null || u == null) {
            return res("1");
        }
        if (c.members.contains(u.id) || !c.pending.add(u.id)) {
            return res("7");
        }
        message(c.userId, "1", c.id, u.id, "入会申请", "Club join request",
                display(u) + " 申请加入俱乐部“" + c.name + "”", display(u) + " asks to join the club " + c.name);
        return res("0");
    }

    /** "7" when not a member, "8" for the owner. */
    private Map<String, Object> exitClub(Req r) {
        Store.Club c = st.clubs.get(r.p("userJoinClub.club.id"));
        String uid = r.p("userJoinClub.user.id");
        if (c == null) {
            return res("1");
        }
        if (!c.members.contains(uid)) {
            return res("7");
        }
        if (c.userId.equals(uid)) {
            return res("8");
        }
        c.members.remove(uid);
        return res("0");
    }

    // ---- helpers ----

    /** A token the server never handed out (or has let expire); none at all passes, as sign-in gives none. */
    private boolean expired(Req r) {
        return !r.p("appToken").isEmpty() && !st.tokens.contains(r.p("appToken"));
    }

    /** pageModel.pageIndex 1-based (below 1 taken as 1), pageSize default 20; all when both absent and allowed. */
    private static <T> List<T> page(List<T> all, Req r, boolean allWhenAbsent) {
        if (allWhenAbsent && r.raw("pageModel.pageSize") == null && r.raw("pageModel.pageIndex") == null) {
            return all;
        }
        int size = r.num("pageModel.pageSize", 20);
        size = size < 1 ? 20 : size;
        int index = Math.max(1, r.num("pageModel.pageIndex", 1));
        int from = (int) Math.min(all.size(), (long) (index - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** The matching items, newest (last stored) first. */
    private static <T> List<T> newest(Collection<T> items, Predicate<T> keep) {
        List<T> list = items.stream().filter(keep).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private static boolean has(String value, String part) {
        return value.toLowerCase().contains(part.toLowerCase());
    }

    /** The name shown for a user: userName, or the account name while none is set. */
    private static String display(Store.User u) {
        return u.userName.isEmpty() ? u.name : u.userName;
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String str(int n) {
        return String.valueOf(n);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> res(String result) {
        return obj("result", result);
    }

    /** An ordered JSON object from key, value pairs; null values become "". */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }
}
