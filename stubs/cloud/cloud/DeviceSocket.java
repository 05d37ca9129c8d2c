// A stand-in for the app's cloud WebSocket /cws (ws://ws.example:9001/cws, bound on 127.0.0.2:9001), written for this
// app's tests and the README start command. It records every message the app sends, keeps the logged-in user per
// connection (cmd 20000), answers heartbeats with cmd 102 and plays the devices from CloudServer's store. Messages
// both ways are binary frames of UTF-8 JSON {"pi_serial_id":id,"cmd":c,"data":...} (util.EmptyClient).
package cloud;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceSocket extends WebSocketServer {
    private final CloudServer cloud;
    private final List<JSONObject> received = new ArrayList<>();
    private final Set<JSONObject> taken = new HashSet<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private volatile WebSocket login;

    DeviceSocket(CloudServer cloud) {
        super(new InetSocketAddress("127.0.0.2", 9001));
        this.cloud = cloud;
        setReuseAddr(true);
        setDaemon(true);
    }

    void begin() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
        if (failure != null) throw failure;
    }

    void reset() {
        synchronized (received) {
            received.clear();
            taken.clear();
        }
    }

    List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    JSONObject awaitMessage(int cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (JSONObject m : received) if (m.optInt("cmd") == cmd && taken.add(m)) return m;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    int push(int deviceId, int cmd, Object data) {
        int sent = 0;
        for (WebSocket conn : getConnections()) if (send(conn, deviceId, cmd, JSONObject.wrap(data))) sent++;
        return sent;
    }

    String loggedInUser() {
        WebSocket conn = login;
        return conn != null && conn.isOpen() ? conn.getAttachment() : null;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) { // the server itself, e.g. the address is taken
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        handle(conn, text);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        handle(conn, StandardCharsets.UTF_8.decode(bytes).toString());
    }

    /** HeartbeatService's sendPing: the pong frame, then the cmd 102 message EmptyClient records as the pong time. */
    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        super.onWebsocketPing(conn, f);
        // a moment later, as over a network: HeartbeatService takes its ping time only after sendPing returns
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            send(conn, 0, 102, "pong");
        }).start();
    }

    private void handle(WebSocket conn, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        synchronized (received) {
            received.add(m);
            received.notifyAll();
        }
        try {
            play(conn, m);
        } catch (JSONException | RuntimeException e) {
            send(conn, m.optInt("pi_serial_id"), -1, "命令格式错误:" + e.getMessage());
        }
    }

    /** The cloud and its devices answering one message. */
    private void play(WebSocket conn, JSONObject m) throws JSONException {
        int id = m.optInt("pi_serial_id"), cmd = m.optInt("cmd");
        if (cmd == 20000) { // login of the app's user
            conn.setAttachment(m.getString("data"));
            login = conn;
            return;
        }
        if (cmd == 102) {
            send(conn, id, 102, "pong");
            return;
        }
        synchronized (cloud) {
            JSONObject device = cloud.device(id);
            if (device == null) {
                send(conn, id, -1, String.format("设备%d不存在", id));
                return;
            }
            JSONObject settings = cloud.settings(id);
            switch (cmd) {
                case 1:   // moisture of a cell
                case 2:   // EC
                case 406: { // light value
                    JSONObject at = m.getJSONObject("data");
                    int x = at.getInt("x"), y = at.getInt("y");
                    JSONObject cell = cloud.cell(id, x, y), reply = new JSONObject().put("x", x).put("y", y);
                    if (cmd == 406) reply.put("value", cell == null ? 0 : cell.getInt("light"));
                    else reply.put("value", cell == null ? 0.0 : cell.getDouble(cmd == 1 ? "moist" : "ec"));
                    send(conn, id, cmd, reply);
                    break;
                }
                case 40: { // write settings
                    JSONObject values = m.getJSONObject("data");
                    for (String k : CloudServer.keys(values)) settings.put(k, values.get(k));
                    if (values.optBoolean("reset_light")) settings.remove("light_effect"); // back to the default effect
                    break;
                }
                case 41: { // read settings: the keys the device has; objects go out as their JSON text
                    JSONArray asked = m.getJSONArray("data");
                    JSONObject values = new JSONObject();
                    for (int i = 0; i < asked.length(); i++) {
                        Object v = settings.opt(asked.getString(i));
                        if (v != null) values.put(asked.getString(i), v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
                    }
                    send(conn, id, 41, values);
                    break;
                }
                case 301: { // rename
                    JSONObject d = m.getJSONObject("data");
                    device.put("device_name", d.getString("device_name")).put("update_time", d.getInt("update_time"));
                    break;
                }
                case 403: // serial number
                    send(conn, id, 403, device.getString("serial"));
                    break;
            }
            if (m.has("mid")) // receipt of a message carrying an id
                send(conn, new JSONObject().put("pi_serial_id", id).put("cmd", 300).put("mid", m.getInt("mid"))
                        .put("data", String.format("命令%d已执行", cmd)));
        }
    }

    private boolean send(WebSocket conn, int id, int cmd, Object data) {
        try {
            return send(conn, new JSONObject().put("pi_serial_id", id).put("cmd", cmd).put("data", data));
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean send(WebSocket conn, JSONObject message) {
        try {
            conn.send(message.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (RuntimeException e) { // closed meanwhile
            return false;
        }
    }
}
