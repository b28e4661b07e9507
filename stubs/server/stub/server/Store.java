// Replacement of the app's web server (which can't be had): the data it keeps, in memory.
// Handlers change it while holding its lock; tests read it under synchronized (store).
package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class User {
        public String id, name, password, huanxinPass;
        public String userName = "", url = "", myInfo = "", sex = "", phone = "", address = "";
    }

    /** A friend-circle post. */
    public static class Post {
        public String id, userId, msg, createDate;
        public final List<String> photos = new ArrayList<>();
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Comment {
        public String userId, info, createDate;
    }

    /** A report (beUserId set), a feedback (phone set) or a leave-word. */
    public static class Note {
        public String userId, beUserId, info, phone;
    }

    public static class Club {
        public String id, userId, name, info, url, phone, createUser, city, address, groupNub, createDate;
        /** The site's review of a new club: "1" approved (the default here), "0" pending, "2" refused. */
        public String status = "1";
        public final Set<String> members = new LinkedHashSet<>();
        public final Set<String> pending = new LinkedHashSet<>();
    }

    /** An event ("part"). */
    public static class Part {
        public String id, userId, title, url, phone, createUser, city, address, beginDate, endDate, createDate;
        public final Set<String> joined = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    /** A message to toUserId: type "1" a club-join request (status "0" open, "1" approved, "2" refused), "0" a notice. */
    public static class Msg {
        public String id, toUserId, type, status, clubId, userId, createDate;
        public String titleZh, titleEn, infoZh, infoEn;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Last SMS code sent, by account name. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** App tokens handed out by userappGetToken. */
    public final Set<String> tokens = new HashSet<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** follower id -> followed ids */
    public final Map<String, Set<String>> follows = new HashMap<>();
    /** user id -> collected post ids */
    public final Map<String, Set<String>> collections = new HashMap<>();
    /** user id -> blocked user ids */
    public final Map<String, Set<String>> blocks = new HashMap<>();
    public final List<Note> reports = new ArrayList<>();
    public final List<Note> feedback = new ArrayList<>();
    public final List<Note> yijian = new ArrayList<>();
    public final Map<String, Club> clubs = new LinkedHashMap<>();
    public final Map<String, Part> parts = new LinkedHashMap<>();
    public final List<Msg> messages = new ArrayList<>();
    int postSeq, clubSeq, partSeq, msgSeq;

    public synchronized User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    static Set<String> of(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }
}
