// Stand-in for the maker's device service, on 127.0.0.1 at a free port:
// its caller registers difference accounts and the latest firmware of each hardware version.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class DeviceService {
    public final HttpServer server;
    public final Map<String, String[]> accounts = new HashMap<>();
    public final Map<String, String> versions = new HashMap<>();
    public final Map<String, byte[]> firmwares = new HashMap<>();

    public DeviceService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/firmware/", e -> reply(e, firmwares.get(e.getRequestURI().getPath().substring(10))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void account(String serialNumber, String key, String secret, String deviceType) {
        accounts.put(serialNumber, new String[]{key, secret, deviceType});
    }

    public void firmware(String hardwareVersion, String version, byte[] bytes) {
        versions.put(hardwareVersion, version);
        firmwares.put(hardwareVersion, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
            String[] kv = URLDecoder.decode(pair, "UTF-8").split("=", 2);
            form.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String sn = form.get("device_sn"), hardware = form.get("hardware_version");
        try {
            JSONObject json = new JSONObject().put("code", 10000).put("message", "");
            JSONObject data = new JSONObject();
            if (exchange.getRequestURI().getPath().equals("/api/difference/get")) {
                String[] account = accounts.get(sn);
                if (account == null) {
                    json.put("code", 20001).put("message", "设备未开通差分账号");
                } else {
                    json.put("data", data.put("key", account[0]).put("secret", account[1]).put("device_id", sn)
                            .put("device_type", account[2]).put("random_number", form.get("random_number")));
                }
            } else if (firmwares.get(hardware) == null || versions.get(hardware).equals(form.get("firmware_version"))) {
                json.put("code", 20002).put("message", "已是最新版本");
            } else {
                CRC32 crc = new CRC32();
                crc.update(firmwares.get(hardware));
                json.put("data", data.put("firmware_url", url() + "/firmware/" + hardware).put("ext_code", Long.toHexString(crc.getValue())));
            }
            reply(exchange, json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, byte[] reply) throws IOException {
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
