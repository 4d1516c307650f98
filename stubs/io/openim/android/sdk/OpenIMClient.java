// Stand-in for the OpenIM Android SDK (not served by any registry): the client and its managers, over a store
// kept in this process (conversations, messages, friends, blacklist, groups and members of every user who logs in
// on this device). Calls run and answer on the main thread, in order, as the SDK's callbacks and listener events
// come; unknown ids answer onError.
package io.openim.android.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.FileElem;
import io.openim.android.sdk.models.FriendInfo;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.PictureInfo;
import io.openim.android.sdk.models.SetGroupMemberInfo;
import io.openim.android.sdk.models.SoundElem;
import io.openim.android.sdk.models.TextElem;
import io.openim.android.sdk.models.UpdateFriendsReq;
import io.openim.android.sdk.models.VideoElem;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class OpenIMClient {
    public static final int SINGLE_CHAT = 1;
    public static final int GROUP_CHAT = 3;
    static final int ERR_ARGS = 1001;
    static final int ERR_NOT_FOUND = 1004;
    static final int ERR_NOT_LOGGED_IN = 10006;
    static final int ERR_FILE = 1101;

    private static final OpenIMClient INSTANCE = new OpenIMClient();

    public static OpenIMClient getInstance() {
        return INSTANCE;
    }

    public final ConversationManager conversationManager = new ConversationManager();
    public final MessageManager messageManager = new MessageManager();
    public final FriendshipManager friendshipManager = new FriendshipManager();
    public final GroupManager groupManager = new GroupManager();

    /**
     * Work is queued on the main thread and run there, so every call answers later but on the main
     * thread, with no background thread in between.
     */
    private final Executor worker = r -> new Handler(Looper.getMainLooper()).post(r);
    private String user;
    private OnAdvanceMsgListener msgListener;
    private OnConversationListener conversationListener;

    /** Every conversation's messages, oldest first. */
    private final Map<String, List<Message>> messages = new HashMap<>();
    /** Per user: the conversations in their list, with their own pinned flag, read mark and cleared mark. */
    private final Map<String, Map<String, UserConversation>> userConversations = new HashMap<>();
    /** Per user: friends by user id. */
    private final Map<String, Map<String, FriendInfo>> friends = new HashMap<>();
    private final Map<String, List<String>> blacklists = new HashMap<>();
    private final Map<String, GroupInfo> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, GroupMembersInfo>> members = new HashMap<>();

    private static final class UserConversation {
        boolean pinned;
        long readUntil;
        long clearedUntil;
    }

    private void run(OnBase<?> cb, Runnable work) {
        worker.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                cb.onError(ERR_ARGS, e.getMessage());
            }
        });
    }

    private boolean requireLogin(OnBase<?> cb) {
        if (user == null) cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
        return user != null;
    }

    public void login(OnBase<String> cb, String userID, String token) {
        worker.execute(() -> {
            if (userID == null || userID.isEmpty() || token == null || token.isEmpty()) {
                cb.onError(ERR_ARGS, "userID and token are required");
                return;
            }
            user = userID;
            cb.onSuccess(userID);
        });
    }

    public void logout(OnBase<String> cb) {
        worker.execute(() -> {
            if (!requireLogin(cb)) return;
            user = null;
            cb.onSuccess("");
        });
    }

    // ----- conversations -----

    static String singleConversationID(String a, String b) {
        return a.compareTo(b) <= 0 ? "si_" + a + "_" + b : "si_" + b + "_" + a;
    }

    private Map<String, UserConversation> conversationsOf(String userID) {
        return userConversations.computeIfAbsent(userID, k -> new LinkedHashMap<>());
    }

    private List<Message> visibleMessages(String userID, String conversationID) {
        UserConversation uc = conversationsOf(userID).get(conversationID);
        List<Message> out = new ArrayList<>();
        if (uc == null) return out;
        for (Message m : messages.getOrDefault(conversationID, Collections.emptyList())) {
            if (m.sendTime > uc.clearedUntil) out.add(m);
        }
        return out;
    }

    private ConversationInfo describe(String userID, String conversationID) {
        UserConversation uc = conversationsOf(userID).get(conversationID);
        ConversationInfo c = new ConversationInfo();
        c.conversationID = conversationID;
        c.isPinned = uc.pinned;
        if (conversationID.startsWith("sg_")) {
            c.conversationType = GROUP_CHAT;
            c.groupID = conversationID.substring(3);
            GroupInfo g = groups.get(c.groupID);
            c.showName = g != null ? g.groupName : c.groupID;
            c.faceURL = g != null ? g.faceURL : null;
        } else {
            c.conversationType = SINGLE_CHAT;
            String pair = conversationID.substring(3);
            c.userID = pair.startsWith(userID + "_") ? pair.substring(userID.length() + 1)
                    : pair.substring(0, pair.length() - userID.length() - 1);
            FriendInfo f = friends.getOrDefault(userID, Collections.emptyMap()).get(c.userID);
            c.showName = f == null ? c.userID : (f.remark != null && !f.remark.isEmpty() ? f.remark : f.nickname);
            c.faceURL = f != null ? f.faceURL : null;
        }
        for (Message m : visibleMessages(userID, conversationID)) {
            if (!userID.equals(m.sendID) && m.sendTime > uc.readUntil) c.unreadCount++;
            c.latestMsg = summary(m);
            c.latestMsgSendTime = m.sendTime;
        }
        return c;
    }

    private static String summary(Message m) {
        switch (m.contentType) {
            case 101: return m.textElem.content;
            case 102: return "[image]";
            case 103: return "[voice]";
            case 104: return "[video]";
            case 105: return "[file] " + m.fileElem.fileName;
            default: return m.notificationElem != null ? m.notificationElem.detail : "";
        }
    }

    private void changed(String userID, String conversationID) {
        if (conversationListener != null && userID.equals(user)) {
            conversationListener.onConversationChanged(Collections.singletonList(describe(userID, conversationID)));
        }
    }

    public class ConversationManager {
        public void setOnConversationListener(OnConversationListener listener) {
            conversationListener = listener;
        }

        public void getAllConversationList(OnBase<List<ConversationInfo>> cb) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                List<ConversationInfo> out = new ArrayList<>();
                for (String id : conversationsOf(user).keySet()) out.add(describe(user, id));
                cb.onSuccess(out);
            });
        }

        /** The conversation with a user (sessionType 1) or a group (3), made if the list lacks it. */
        public void getOneConversation(OnBase<ConversationInfo> cb, String sourceID, int sessionType) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                if (sourceID == null || sourceID.isEmpty() || (sessionType != SINGLE_CHAT && sessionType != GROUP_CHAT)) {
                    cb.onError(ERR_ARGS, "bad sourceID or sessionType");
                    return;
                }
                String id = sessionType == GROUP_CHAT ? "sg_" + sourceID : singleConversationID(user, sourceID);
                addToList(user, id);
                cb.onSuccess(describe(user, id));
            });
        }

        public void pinConversation(OnBase<String> cb, String conversationID, boolean pinned) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                UserConversation uc = conversationsOf(user).get(conversationID);
                if (uc == null) {
                    cb.onError(ERR_NOT_FOUND, "no conversation " + conversationID);
                    return;
                }
                uc.pinned = pinned;
                changed(user, conversationID);
                cb.onSuccess("");
            });
        }

        /** Takes the conversation off this user's list and hides its messages so far from them. */
        public void deleteConversationAndDeleteAllMsg(OnBase<String> cb, String conversationID) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                UserConversation uc = conversationsOf(user).remove(conversationID);
                if (uc == null) {
                    cb.onError(ERR_NOT_FOUND, "no conversation " + conversationID);
                    return;
                }
                List<Message> all = messages.getOrDefault(conversationID, Collections.emptyList());
                hiddenUntil.computeIfAbsent(user, k -> new HashMap<>())
                        .put(conversationID, all.isEmpty() ? 0L : all.get(all.size() - 1).sendTime);
                cb.onSuccess("");
            });
        }
    }

    /** Per user: the cleared mark of conversations they deleted, kept for when a new message brings one back. */
    private final Map<String, Map<String, Long>> hiddenUntil = new HashMap<>();

    private void addToList(String userID, String conversationID) {
        if (!conversationsOf(userID).containsKey(conversationID)) {
            UserConversation uc = new UserConversation();
            uc.clearedUntil = hiddenUntil.getOrDefault(userID, Collections.emptyMap()).getOrDefault(conversationID, 0L);
            conversationsOf(userID).put(conversationID, uc);
        }
    }

    // ----- messages -----

    private long lastSendTime;

    private Message newMessage(int contentType) {
        Message m = new Message();
        m.clientMsgID = UUID.randomUUID().toString();
        m.contentType = contentType;
        m.createTime = System.currentTimeMillis();
        m.sendID = user;
        m.senderNickname = user;
        return m;
    }

    public class MessageManager {
        public void setAdvancedMsgListener(OnAdvanceMsgListener listener) {
            msgListener = listener;
        }

        public Message createTextMessage(String text) {
            Message m = newMessage(101);
            m.textElem = new TextElem();
            m.textElem.content = text;
            return m;
        }

        public Message createImageMessageFromFullPath(String path) {
            Message m = newMessage(102);
            m.pictureElem = new PictureElem();
            m.pictureElem.sourcePath = path;
            m.pictureElem.size = new File(path).length();
            return m;
        }

        public Message createSoundMessageFromFullPath(String path, long duration) {
            Message m = newMessage(103);
            m.soundElem = new SoundElem();
            m.soundElem.soundPath = path;
            m.soundElem.duration = duration;
            m.soundElem.dataSize = new File(path).length();
            return m;
        }

        public Message createVideoMessageFromFullPath(String path, String videoType, long duration, String snapshotPath) {
            Message m = newMessage(104);
            m.videoElem = new VideoElem();
            m.videoElem.videoPath = path;
            m.videoElem.videoType = videoType;
            m.videoElem.duration = duration;
            m.videoElem.snapshotPath = snapshotPath;
            m.videoElem.videoSize = new File(path).length();
            return m;
        }

        public Message createFileMessageFromFullPath(String path, String fileName) {
            Message m = newMessage(105);
            m.fileElem = new FileElem();
            m.fileElem.filePath = path;
            m.fileElem.fileName = fileName;
            m.fileElem.fileSize = new File(path).length();
            return m;
        }

        /** Stores the message in the conversation with recvID or in groupID's, on the lists of all it reaches. */
        public void sendMessage(OnMsgSendCallback cb, Message message, String recvID, String groupID) {
            worker.execute(() -> {
                if (user == null) {
                    cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
                    return;
                }
                boolean toGroup = groupID != null && !groupID.isEmpty();
                if (!toGroup && (recvID == null || recvID.isEmpty())) {
                    cb.onError(ERR_ARGS, "no recvID or groupID");
                    return;
                }
                if (toGroup && !groups.containsKey(groupID)) {
                    cb.onError(ERR_NOT_FOUND, "no group " + groupID);
                    return;
                }
                String path = message.pictureElem != null ? message.pictureElem.sourcePath
                        : message.soundElem != null ? message.soundElem.soundPath
                        : message.videoElem != null ? message.videoElem.videoPath
                        : message.fileElem != null ? message.fileElem.filePath : null;
                if (path != null && !new File(path).isFile()) {
                    cb.onError(ERR_FILE, "no file " + path);
                    return;
                }
                // The store serves a sent image or voice clip from this device: its URL is the file's.
                String url = path == null ? null : Uri.fromFile(new File(path)).toString();
                if (message.pictureElem != null) {
                    message.pictureElem.sourcePicture = new PictureInfo();
                    message.pictureElem.sourcePicture.url = url;
                }
                if (message.soundElem != null) message.soundElem.sourceUrl = url;
                if (!toGroup && blacklists.getOrDefault(recvID, Collections.emptyList()).contains(user)) {
                    cb.onError(ERR_NOT_FOUND, "blocked by " + recvID);
                    return;
                }
                // Progress is reported once, at 100, with no upload in between; the SDK reports
                // upload progress step by step before success.
                cb.onProgress(100);
                message.sendID = user;
                message.recvID = toGroup ? null : recvID;
                message.groupID = toGroup ? groupID : null;
                message.sessionType = toGroup ? GROUP_CHAT : SINGLE_CHAT;
                message.sendTime = Math.max(System.currentTimeMillis(), lastSendTime + 1);
                lastSendTime = message.sendTime;
                String id = toGroup ? "sg_" + groupID : singleConversationID(user, recvID);
                messages.computeIfAbsent(id, k -> new ArrayList<>()).add(message);
                List<String> reached = toGroup ? new ArrayList<>(members.get(groupID).keySet()) : List.of(user, recvID);
                for (String u : reached) addToList(u, id);
                addToList(user, id);
                cb.onSuccess(message);
                // The sender's own listener is told of its sent message as a new received one; in
                // the SDK, onRecvNewMessage reports messages arriving from others, not the
                // device's own sends.
                if (msgListener != null) msgListener.onRecvNewMessage(message);
                changed(user, id);
            });
        }

        /** Up to count messages before startMsg (or the newest when null), newest first. */
        public void getAdvancedHistoryMessageList(OnBase<AdvancedMessage> cb, String conversationID, Message startMsg, int count) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                if (!conversationsOf(user).containsKey(conversationID)) {
                    cb.onError(ERR_NOT_FOUND, "no conversation " + conversationID);
                    return;
                }
                List<Message> visible = visibleMessages(user, conversationID);
                AdvancedMessage page = new AdvancedMessage();
                page.messageList = new ArrayList<>();
                for (int i = visible.size() - 1; i >= 0 && page.messageList.size() < count; i--) {
                    Message m = visible.get(i);
                    if (startMsg == null || m.sendTime < startMsg.sendTime) page.messageList.add(m);
                }
                cb.onSuccess(page);
            });
        }

        public void markConversationMessageAsRead(OnBase<String> cb, String conversationID) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                UserConversation uc = conversationsOf(user).get(conversationID);
                if (uc == null) {
                    cb.onError(ERR_NOT_FOUND, "no conversation " + conversationID);
                    return;
                }
                List<Message> all = messages.getOrDefault(conversationID, Collections.emptyList());
                if (!all.isEmpty()) uc.readUntil = all.get(all.size() - 1).sendTime;
                changed(user, conversationID);
                cb.onSuccess("");
            });
        }
    }

    // ----- friends -----

    private Map<String, FriendInfo> friendsOf(String userID) {
        return friends.computeIfAbsent(userID, k -> new LinkedHashMap<>());
    }

    private static FriendInfo friend(String userID) {
        FriendInfo f = new FriendInfo();
        f.userID = userID;
        f.nickname = userID;
        return f;
    }

    private void friendCall(OnBase<String> cb, String userID, Runnable work) {
        run(cb, () -> {
            if (!requireLogin(cb)) return;
            if (userID == null || userID.isEmpty()) {
                cb.onError(ERR_ARGS, "no userID");
                return;
            }
            work.run();
        });
    }

    public class FriendshipManager {
        public void getFriendList(OnBase<List<FriendInfo>> cb) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                cb.onSuccess(new ArrayList<>(friendsOf(user).values()));
            });
        }

        /** The application's sender and this user become friends of each other. */
        public void acceptFriendApplication(OnBase<String> cb, String fromUserID, String handleMsg) {
            friendCall(cb, fromUserID, () -> {
                friendsOf(user).putIfAbsent(fromUserID, friend(fromUserID));
                friendsOf(fromUserID).putIfAbsent(user, friend(user));
                cb.onSuccess("");
            });
        }

        /**
         * Nothing is recorded and handleMsg is ignored: a refusal only answers success here, while
         * the SDK sends the refusal, with its message, to the server.
         */
        public void refuseFriendApplication(OnBase<String> cb, String fromUserID, String handleMsg) {
            friendCall(cb, fromUserID, () -> cb.onSuccess(""));
        }

        public void deleteFriend(OnBase<String> cb, String userID) {
            friendCall(cb, userID, () -> {
                if (friendsOf(user).remove(userID) == null) {
                    cb.onError(ERR_NOT_FOUND, "not a friend: " + userID);
                    return;
                }
                friendsOf(userID).remove(user);
                cb.onSuccess("");
            });
        }

        public void addBlacklist(OnBase<String> cb, String userID) {
            friendCall(cb, userID, () -> {
                List<String> list = blacklists.computeIfAbsent(user, k -> new ArrayList<>());
                if (!list.contains(userID)) list.add(userID);
                cb.onSuccess("");
            });
        }

        public void removeBlacklist(OnBase<String> cb, String userID) {
            friendCall(cb, userID, () -> {
                if (!blacklists.getOrDefault(user, new ArrayList<>()).remove(userID)) {
                    cb.onError(ERR_NOT_FOUND, "not blocked: " + userID);
                    return;
                }
                cb.onSuccess("");
            });
        }

        public void updateFriendsReq(OnBase<String> cb, UpdateFriendsReq req) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                for (String id : req.friendUserIDs) {
                    if (!friendsOf(user).containsKey(id)) {
                        cb.onError(ERR_NOT_FOUND, "not a friend: " + id);
                        return;
                    }
                }
                for (String id : req.friendUserIDs) friendsOf(user).get(id).remark = req.remark;
                cb.onSuccess("");
            });
        }
    }

    // ----- groups -----

    private GroupInfo copy(GroupInfo g) {
        GroupInfo c = new GroupInfo();
        c.groupID = g.groupID;
        c.groupName = g.groupName;
        c.notification = g.notification;
        c.introduction = g.introduction;
        c.faceURL = g.faceURL;
        c.ownerUserID = g.ownerUserID;
        c.groupType = g.groupType;
        c.createTime = g.createTime;
        c.memberCount = members.get(g.groupID).size();
        return c;
    }

    private boolean requireGroup(OnBase<?> cb, String groupID) {
        if (!requireLogin(cb)) return false;
        if (!groups.containsKey(groupID)) {
            cb.onError(ERR_NOT_FOUND, "no group " + groupID);
            return false;
        }
        return true;
    }

    private GroupMembersInfo member(String groupID, String userID, int roleLevel) {
        GroupMembersInfo m = new GroupMembersInfo();
        m.groupID = groupID;
        m.userID = userID;
        m.nickname = userID;
        m.roleLevel = roleLevel;
        m.joinTime = System.currentTimeMillis() / 1000;
        return m;
    }

    public class GroupManager {
        /**
         * Records a group the IM server confirmed (made or joined through the app's im-proxy), as the server's
         * sync would: the group when new, with its owner, and the given members.
         */
        public void syncGroup(OnBase<String> cb, String groupID, String groupName, String ownerUserID, List<String> memberUserIDs) {
            run(cb, () -> {
                GroupInfo g = groups.get(groupID);
                if (g == null) {
                    g = new GroupInfo();
                    g.groupID = groupID;
                    g.groupName = groupName;
                    g.ownerUserID = ownerUserID;
                    g.groupType = 2;
                    g.createTime = System.currentTimeMillis() / 1000;
                    groups.put(groupID, g);
                    members.put(groupID, new LinkedHashMap<>());
                    if (ownerUserID != null) members.get(groupID).put(ownerUserID, member(groupID, ownerUserID, 3));
                }
                for (String id : memberUserIDs) members.get(groupID).putIfAbsent(id, member(groupID, id, 1));
                for (String id : members.get(groupID).keySet()) addToList(id, "sg_" + groupID);
                cb.onSuccess(groupID);
            });
        }

        public void getGroupsInfo(OnBase<List<GroupInfo>> cb, List<String> groupIDs) {
            run(cb, () -> {
                List<GroupInfo> out = new ArrayList<>();
                for (String id : groupIDs) if (groups.containsKey(id)) out.add(copy(groups.get(id)));
                cb.onSuccess(out);
            });
        }

        public void getJoinedGroupList(OnBase<List<GroupInfo>> cb) {
            run(cb, () -> {
                if (!requireLogin(cb)) return;
                List<GroupInfo> out = new ArrayList<>();
                for (GroupInfo g : groups.values()) if (members.get(g.groupID).containsKey(user)) out.add(copy(g));
                cb.onSuccess(out);
            });
        }

        /** Members in joining order; filter 0 is all members. */
        public void getGroupMemberList(OnBase<List<GroupMembersInfo>> cb, String groupID, int filter, int offset, int count) {
            run(cb, () -> {
                if (!requireGroup(cb, groupID)) return;
                List<GroupMembersInfo> all = new ArrayList<>(members.get(groupID).values());
                cb.onSuccess(new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()))));
            });
        }

        /**
         * Any logged-in user may kick here, and reason is ignored; the SDK's server refuses a kick
         * from a member without owner or admin rights. Kicked users also keep the group
         * conversation on their list here.
         */
        public void kickGroupMember(OnBase<String> cb, String groupID, List<String> userIDs, String reason) {
            run(cb, () -> {
                if (!requireGroup(cb, groupID)) return;
                for (String id : userIDs) {
                    if (!members.get(groupID).containsKey(id)) {
                        cb.onError(ERR_NOT_FOUND, "not a member: " + id);
                        return;
                    }
                }
                for (String id : userIDs) members.get(groupID).remove(id);
                cb.onSuccess("");
            });
        }

        public void quitGroup(OnBase<String> cb, String groupID) {
            run(cb, () -> {
                if (!requireGroup(cb, groupID)) return;
                if (members.get(groupID).remove(user) == null) {
                    cb.onError(ERR_NOT_FOUND, "not a member of " + groupID);
                    return;
                }
                conversationsOf(user).remove("sg_" + groupID);
                cb.onSuccess("");
            });
        }

        /**
         * Any logged-in user may dismiss a group here, while the SDK's server lets only the owner
         * do so. Messages stored for the group stay in the message store after it is dismissed.
         */
        public void dismissGroup(OnBase<String> cb, String groupID) {
            run(cb, () -> {
                if (!requireGroup(cb, groupID)) return;
                for (String id : members.remove(groupID).keySet()) conversationsOf(id).remove("sg_" + groupID);
                groups.remove(groupID);
                cb.onSuccess("");
            });
        }

        /** Sets the fields of info that are not null. */
        public void setGroupInfo(GroupInfo info, OnBase<String> cb) {
            run(cb, () -> {
                if (!requireGroup(cb, info.groupID)) return;
                GroupInfo g = groups.get(info.groupID);
                if (info.groupName != null) g.groupName = info.groupName;
                if (info.introduction != null) g.introduction = info.introduction;
                if (info.notification != null) g.notification = info.notification;
                if (info.faceURL != null) g.faceURL = info.faceURL;
                cb.onSuccess("");
            });
        }

        public void setGroupMemberInfo(SetGroupMemberInfo info, OnBase<String> cb) {
            run(cb, () -> {
                if (!requireGroup(cb, info.groupID)) return;
                GroupMembersInfo m = members.get(info.groupID).get(info.userID);
                if (m == null) {
                    cb.onError(ERR_NOT_FOUND, "not a member: " + info.userID);
                    return;
                }
                m.roleLevel = info.roleLevel;
                cb.onSuccess("");
            });
        }

        /** Mutes the member for the given seconds from now (0 lifts it). */
        public void changeGroupMemberMute(OnBase<String> cb, String groupID, String userID, long seconds) {
            run(cb, () -> {
                if (!requireGroup(cb, groupID)) return;
                GroupMembersInfo m = members.get(groupID).get(userID);
                if (m == null) {
                    cb.onError(ERR_NOT_FOUND, "not a member: " + userID);
                    return;
                }
                m.muteEndTime = seconds > 0 ? System.currentTimeMillis() / 1000 + seconds : 0;
                cb.onSuccess("");
            });
        }
    }
}
