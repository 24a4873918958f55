package wickrserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in server's messaging scripts (see StandInServer). The caller is known by json_id
 * (its app id); requests are JSON in json_secure, replies JSON with a "code" (0 = ok):
 * <ul>
 * <li>postMessage.php: json_secure {"to": [user id hashes], "g": group id, "type": message
 * type}, the message in the form field "blob"; each recipient gets the message; reply {"code",
 * "id"} (the id that newMessageCheck lists).</li>
 * <li>newMessageCheck.php: {"op": "check"} lists the caller's user's messages: {"code",
 * "messages": [{"id", "from", "fromApp", "time" (seconds), "g", "type"}]}; {"op": "open", "id",
 * "destruct"} records when a device of the user opened it and replies with the destruct time the
 * first opening device reported: {"code", "destruct"}.</li>
 * <li>downloadMessage.php: {"id"} replies with the blob as the sender posted it, or {"code": 16}
 * when the message is not there for the caller.</li>
 * <li>ackMessage.php: {"ids": [...]} ends the delivery of those messages to the caller's user.</li>
 * </ul>
 */
final class MessageService {

	private MessageService() {
	}

	static void register(StandInServer server) {
		ServerState state = server.state;
		server.on("postMessage.php", form -> {
			ServerState.Account sender = state.accountByAppId(text(form.get("json_id")));
			byte[] blob = form.get("blob");
			if (sender == null || blob == null) {
				return code(4);
			}
			JSONObject req = new JSONObject(text(form.get("json_secure")));
			ServerState.Message m = new ServerState.Message();
			m.id = state.newId();
			m.senderHash = sender.userIdHash;
			m.senderAppId = text(form.get("json_id"));
			m.time = System.currentTimeMillis() / 1000;
			m.body = new JSONObject().put("g", req.optString("g")).put("type", req.optString("type"))
					.put("blob", new String(blob, StandardCharsets.UTF_8)).toString();
			JSONArray to = req.optJSONArray("to");
			for (int i = 0; to != null && i < to.length(); i++) {
				if (state.account(to.optString(i)) != null && state.accepts(to.optString(i), sender.userIdHash)) {
					m.pending.add(to.optString(i));
				}
			}
			synchronized (state) {
				state.messages.put(m.id, m);
			}
			return msg(new JSONObject().put("code", 0).put("id", m.id));
		});
		server.on("newMessageCheck.php", form -> {
			ServerState.Account caller = state.accountByAppId(text(form.get("json_id")));
			if (caller == null) {
				return code(4);
			}
			JSONObject req = new JSONObject(text(form.get("json_secure")));
			if ("open".equals(req.optString("op"))) {
				ServerState.Message m = message(state, req.optString("id"));
				if (m == null) {
					return code(16);
				}
				synchronized (state) {
					m.opened.putIfAbsent(caller.userIdHash, req.optLong("destruct"));
				}
				return msg(new JSONObject().put("code", 0).put("destruct", m.opened.get(caller.userIdHash)));
			}
			JSONArray list = new JSONArray();
			synchronized (state) {
				for (ServerState.Message m : state.messages.values()) {
					if (m.pending.contains(caller.userIdHash)) {
						JSONObject body = new JSONObject(m.body);
						list.put(new JSONObject().put("id", m.id).put("from", m.senderHash).put("fromApp", m.senderAppId)
								.put("time", m.time).put("g", body.optString("g")).put("type", body.optString("type")));
					}
				}
			}
			return msg(new JSONObject().put("code", 0).put("messages", list));
		});
		server.on("downloadMessage.php", form -> {
			ServerState.Account caller = state.accountByAppId(text(form.get("json_id")));
			ServerState.Message m = message(state, new JSONObject(text(form.get("json_secure"))).optString("id"));
			if (caller == null || m == null || !m.pending.contains(caller.userIdHash)) {
				return code(16);
			}
			return StandInServer.Reply.msg(new JSONObject(m.body).getString("blob"));
		});
		server.on("ackMessage.php", form -> {
			ServerState.Account caller = state.accountByAppId(text(form.get("json_id")));
			if (caller == null) {
				return code(4);
			}
			JSONArray ids = new JSONObject(text(form.get("json_secure"))).optJSONArray("ids");
			synchronized (state) {
				for (int i = 0; ids != null && i < ids.length(); i++) {
					ServerState.Message m = state.messages.get(ids.optString(i));
					if (m != null) {
						m.pending.remove(caller.userIdHash);
					}
				}
			}
			return code(0);
		});
	}

	private static ServerState.Message message(ServerState state, String id) {
		synchronized (state) {
			return state.messages.get(id);
		}
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static StandInServer.Reply msg(JSONObject reply) {
		return StandInServer.Reply.msg(reply.toString());
	}

	private static StandInServer.Reply code(int code) {
		return StandInServer.Reply.msg("{\"code\":" + code + "}");
	}
}
