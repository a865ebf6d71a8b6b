package com.welvador.mycloud;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/** The other phone in a test: a second client of the chat stand-in speaking the app's framing. */
public class ChatPeer implements AutoCloseable {

    public final String phone;
    private final Socket socket;
    private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
    private long lastReqId = 0;

    public ChatPeer(String phone, int port) throws Exception {
        this.phone = phone;
        socket = new Socket(System.getProperty("mycloud.chat.host", "127.0.0.1"), port);
        Thread reader = new Thread(this::read, "ChatPeer " + phone);
        reader.setDaemon(true);
        reader.start();
    }

    public ChatPeer(String phone) throws Exception {
        this(phone, 4972);
    }

    /** Sends one request with the common envelope and the given keys; returns its ReqID. */
    public synchronized String send(int actionId, JSONObject keys) throws Exception {
        lastReqId = Math.max(System.currentTimeMillis(), lastReqId + 1);
        JSONObject json = keys == null ? new JSONObject() : new JSONObject(keys.toString());
        json.put("DROID_MAJOR_VERSION", 7).put("DROID_MINOR_VERSION", 0).put("ReqID", String.valueOf(lastReqId))
                .put("actionid", actionId).put("hideLastSeenFlag", 1);
        if (!json.has("phonenumber")) {
            json.put("phonenumber", phone).put("name", phone);
        }
        String text = json.toString();
        OutputStream out = socket.getOutputStream();
        out.write(("[" + text.length() + "]" + text).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return String.valueOf(lastReqId);
    }

    /** The next frame with this action id (others are passed over); fails after timeoutMs. */
    public JSONObject next(int actionId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            JSONObject frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no frame " + actionId + " for " + phone, frame);
            if (frame.getInt("actionid") == actionId) {
                return frame;
            }
        }
    }

    /** Registers this phone; returns the server id. */
    public int register() throws Exception {
        send(1, null);
        return next(1, 10000).getInt("createdid");
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                int c;
                while ((c = in.read()) != '[') {
                    if (c < 0) {
                        return;
                    }
                }
                StringBuilder length = new StringBuilder();
                while ((c = in.read()) != ']') {
                    length.append((char) c);
                }
                byte[] body = new byte[Integer.parseInt(length.toString())];
                for (int n = 0; n < body.length; ) {
                    n += in.read(body, n, body.length - n);
                }
                frames.add(new JSONObject(new String(body, StandardCharsets.ISO_8859_1)));
            }
        } catch (Exception e) {
            // the socket was closed
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
