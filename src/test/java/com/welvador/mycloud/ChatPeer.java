/*
 * Plays a second phone in tests. It opens a socket to the chat host and sends JSON requests
 * prefixed by their length in brackets; a daemon reader thread parses incoming frames of the same
 * shape into a queue. send builds the common envelope and next takes frames off the queue by
 * action id, so register, chat, receipt and nextPresence are each a send followed by one or more
 * next calls. Frames that next passes over are consumed and gone. upload and download reach the
 * file server over HTTP, and close ends the socket and with it the reader.
 */
package com.welvador.mycloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The other phone in a test: a second client of the chat stand-in speaking the app's framing
 * (port 4972, or 6872 for Facebook), and its app's uploads and downloads through the file stand-in.
 */
public class ChatPeer implements AutoCloseable {

    /**
     * The last message key handed out by any peer. It is shared by all instances, so keys never
     * repeat within a run.
     */
    private static int lastKey = 0;

    public final String phone;
    private final int port;
    private final Socket socket;
    /**
     * Filled by the reader thread and drained by next; it is unbounded, so the reader never blocks
     * on it.
     */
    private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
    /**
     * The last ReqID sent. It is kept so that ids still rise when two sends fall in the same
     * millisecond.
     */
    private long lastReqId = 0;

    public ChatPeer(String phone, int port) throws Exception {
        this.phone = phone;
        this.port = port;
        // The host comes from the system property mycloud.chat.host and defaults to the loopback
        // address; construction throws if nothing listens on the port.
        socket = new Socket(System.getProperty("mycloud.chat.host", "127.0.0.1"), port);
        Thread reader = new Thread(this::read, "ChatPeer " + phone);
        // A daemon thread, so a peer that is never closed does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    public ChatPeer(String phone) throws Exception {
        this(phone, 4972);
    }

    /** Another phone with a new number, registered with the chat stand-in. */
    public static ChatPeer registered() throws Exception {
        ChatPeer peer = new ChatPeer(AppTestSupport.newMTNNumber());
        peer.register();
        return peer;
    }

    /** Sends one request with the common envelope and the given keys; returns its ReqID. */
    public synchronized String send(int actionId, JSONObject keys) throws Exception {
        // Example: if the clock reads 1000 and the last id was 1000, the new id is 1001, so ids
        // are unique and always increasing.
        lastReqId = Math.max(System.currentTimeMillis(), lastReqId + 1);
        // Copies keys through its JSON text, so the envelope keys go into a fresh object and the
        // caller's object is left as it was.
        JSONObject json = keys == null ? new JSONObject() : new JSONObject(keys.toString());
        json.put("DROID_MAJOR_VERSION", 7).put("DROID_MINOR_VERSION", 0).put("ReqID", String.valueOf(lastReqId))
                .put("actionid", actionId).put("hideLastSeenFlag", 1);
        // A caller may send on behalf of another phone by setting phonenumber itself; otherwise
        // the peer's own number also serves as its name.
        if (!json.has("phonenumber")) {
            json.put("phonenumber", phone).put("name", phone);
        }
        String text = json.toString();
        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 turns each char into one byte, so the bracketed character count equals the
        // body's byte count; for example, {} goes out as [2]{}.
        out.write(("[" + text.length() + "]" + text).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return String.valueOf(lastReqId);
    }

    /** The next frame with this action id (others are passed over); fails after timeoutMs. */
    public JSONObject next(int actionId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The deadline is fixed before the loop, so frames that are passed over use up the
            // same time budget. The wait is at least 1 ms, so an expired deadline still polls
            // once.
            JSONObject frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            // A null poll means the deadline passed, and the assertion then fails the test, naming
            // the action id and phone.
            assertNotNull("no frame " + actionId + " for " + phone, frame);
            if (frame.getInt("actionid") == actionId) {
                return frame;
            }
        }
    }

    /** Registers this phone; returns the server id. */
    public int register() throws Exception {
        send(1, null);
        // Waits up to 10 seconds for the action 1 reply and takes the server id from its
        // createdid.
        return next(1, 10000).getInt("createdid");
    }

    /**
     * A message key as a phone makes them (its clock in seconds). The peers' clock is an hour behind
     * and never repeats a key, so their keys never meet the app's own (the app tells messages apart by key alone).
     */
    private static synchronized int nextKey() {
        // Example: at a clock of 10,000,000 seconds the candidate is 9,996,400; if lastKey is
        // already 9,996,400, the key becomes 9,996,401.
        lastKey = Math.max((int) (System.currentTimeMillis() / 1000L) - 3600, lastKey + 1);
        return lastKey;
    }

    /**
     * Sends a chat message (CHATMSG, 3) to the members (its own view of the thread): msgtype 0 text,
     * 1 a file's stored id, 2 a profile picture's name. Over the Facebook port it is a Facebook chat. Returns its key.
     */
    public int chat(int msgType, String text, String groupName, String... members) throws Exception {
        int key = nextKey();
        // isfbchat comes from the port, so a peer built on 6872 sends Facebook chats. The members
        // go out twice, as BuddyPhones and as chatMembers.
        send(3, new JSONObject().put("chatmsg", text).put("isfbchat", port == 6872 ? 1 : 0).put("someid", key)
                .put("msgtype", msgType).put("StatusMsg", "").put("groupName", groupName)
                .put("BuddyPhones", new JSONArray(Arrays.asList(members)))
                .put("chatMembers", new JSONArray(Arrays.asList(members))));
        return key;
    }

    /** Sends a text message to the members; returns its key. */
    public int say(String text, String... members) throws Exception {
        return chat(0, text, "", members);
    }

    /** The next chat message this phone gets whose chatmsg is the text ("RECV_MSG" for a receipt). */
    public JSONObject nextChat(String text) throws Exception {
        while (true) {
            JSONObject frame = next(3, 20000);
            // Each wait allows 20 seconds, and frames with other chatmsg values are consumed.
            // optString makes a frame with no chatmsg fail to match instead of throwing.
            if (text.equals(frame.optString("chatmsg"))) {
                return frame;
            }
        }
    }

    /** The next chat message of that msgtype this phone gets, passing over others and receipts. */
    public JSONObject nextChat(int msgType) throws Exception {
        while (true) {
            JSONObject frame = next(3, 20000);
            // Receipts are sent with msgtype 0 and chatmsg RECV_MSG, so this test keeps them out
            // of a wait for text messages.
            if (frame.getInt("msgtype") == msgType && !"RECV_MSG".equals(frame.getString("chatmsg"))) {
                return frame;
            }
        }
    }

    /** This phone's app acknowledges a received message, as N_RespChatMsg does. */
    public void receipt(JSONObject message) throws Exception {
        // Echoes the message's someid and chatMembers, and addresses the receipt only to the
        // sender's phonenumber.
        send(3, new JSONObject().put("chatmsg", "RECV_MSG").put("isfbchat", 0)
                .put("someid", message.getInt("someid")).put("msgtype", 0)
                .put("BuddyPhones", new JSONArray().put(message.getString("phonenumber")))
                .put("chatMembers", message.getJSONArray("chatMembers")));
    }

    /** Another phone with a new number, signed in to Facebook (FBLOGIN, 7, on the Facebook port). */
    public static ChatPeer fbFriend() throws Exception {
        ChatPeer friend = new ChatPeer(AppTestSupport.newMTNNumber(), 6872);
        // The sign-in is sent without waiting for a reply, so the caller's later reads see
        // whatever follows it.
        friend.send(7, new JSONObject().put("password", "friend-token"));
        return friend;
    }

    /** The next presence change (FBPRESENCECHANGE, 8) of the Facebook user of that name, passing over others. */
    public JSONObject nextPresence(String name) throws Exception {
        JSONObject presence;
        // Each wait allows 10 seconds, and presence frames for other names are consumed.
        while (!name.equals((presence = next(8, 10000)).getString("name"))) {
            // another signed-in user
        }
        return presence;
    }

    /** This phone's app uploads a file as the app does (multipart "uploadedfile"); returns the stored id. */
    public static String upload(String servlet, String fileName, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://uploads.example/" + servlet).openConnection();
        conn.setDoOutput(true);
        // Sends one multipart part named uploadedfile, framed by the fixed boundary declared in
        // this header.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName
                    + "\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.write("\r\n--*****--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Any status other than 200 fails the test before the body is read; the body, read as
        // ASCII, is the stored id.
        assertEquals(200, conn.getResponseCode());
        return new String(readAll(conn), StandardCharsets.US_ASCII);
    }

    /** GET from the file stand-in, e.g. "GetFileServlet?FILEID=x.3gp". */
    public static byte[] download(String servletAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://uploads.example/" + servletAndQuery).openConnection();
        assertEquals(200, conn.getResponseCode());
        return readAll(conn);
    }

    private static byte[] readAll(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Stops at the first read that returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                int c;
                // Bytes before a [ are skipped. End of stream here means the socket closed, and
                // the thread ends.
                while ((c = in.read()) != '[') {
                    if (c < 0) {
                        return;
                    }
                }
                StringBuilder length = new StringBuilder();
                // Collects the decimal length between the brackets; for example, [27] gives 27.
                while ((c = in.read()) != ']') {
                    length.append((char) c);
                }
                byte[] body = new byte[Integer.parseInt(length.toString())];
                for (int n = 0; n < body.length; ) {
                    // One read may return fewer bytes than asked, so this loops until the body is
                    // full.
                    n += in.read(body, n, body.length - n);
                }
                // Frames are queued in arrival order for next to take.
                frames.add(new JSONObject(new String(body, StandardCharsets.ISO_8859_1)));
            }
        } catch (Exception e) {
            // the socket was closed
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the socket makes the reader's blocked read throw, so the thread leaves through
        // its catch.
        socket.close();
    }
}
