package wickrcore;

import com.lanbetro.wickr.WickrMessage;
import com.lanbetro.wickr.WickrStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native core's part behind WickrMessage's native methods, and the message
 * format that WickrComposeCtxCore writes and WickrInboxCore reads.
 * <ul>
 * <li>The message as posted (and downloaded): JSON {"g": group id, "type": message type, "ttl"
 * (seconds), "from": sender's user id hash, "fromApp": sender's app id, "users": [{"id": user id
 * hash, "alias", "sk": public signing key, Base64}] (everyone in the conversation, the sender
 * included), "keys": {user id hash: the message key sealed to that user's public signing key,
 * which every device of the user can open (Core)}, "body": the content sealed with the message
 * key (Base64), "ch": hash of body, "sig": hash of the sender's app id and ch}.</li>
 * <li>The content: JSON {"text", "audio" (Base64), "att": [{"t": attachment type, "id", "d"
 * (Base64)}]}.</li>
 * <li>Kept on the device: an outbox's blob is the content sealed with the session's data key;
 * texts, message keys and destruct times (seconds as text) too.</li>
 * </ul>
 * A decode context is opened per message by its server id (a temp id while an outbox is not
 * posted yet) and holds the message and, once unlocked, its content.
 */
final class WickrMessageCore {

	static final class Ctx {
		boolean inbox;
		JSONObject message;   // inbox: the message as posted
		JSONObject content;   // once unlocked
	}

	static final Map<String, Ctx> contexts = new HashMap<String, Ctx>();

	private WickrMessageCore() {
	}

	/** The message's name on this device (its blob file is named by it). */
	static String obscureId(String userIdHash, String srvId) {
		return Core.hashHex("message", userIdHash, srvId);
	}

	static byte[] local(Core.Session s, byte[] data) {
		return Core.seal(s.dataKey, data);
	}

	static JSONObject parse(byte[] data) {
		try {
			return data == null ? null : new JSONObject(Core.text(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** A JSON object of the keys and values given in turn. */
	static JSONObject obj(Object... keysAndValues) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Ctx ctx(String srvId) {
		synchronized (contexts) {
			return srvId == null ? null : contexts.get(srvId);
		}
	}

	static WickrStatus activeSessionOpenDecodeCtx(WickrMessage self, boolean inbox, byte[] blob) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		if (s == null) {
			return status;
		}
		Ctx ctx = new Ctx();
		ctx.inbox = inbox;
		if (inbox) {
			ctx.message = parse(blob);
		} else {
			ctx.content = parse(local(s, blob));
		}
		if (ctx.message == null && ctx.content == null) {
			Core.set(status, -3);
			return status;
		}
		synchronized (contexts) {
			contexts.put(self.getSrvMsgID(), ctx);
		}
		return status;
	}

	static String activeSessionGetMsgText(WickrMessage self, byte[] enc_text, boolean inbox, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || enc_text == null) {
			Core.set(status, -3);
			return null;
		}
		return Core.text(local(s, enc_text));
	}

	static String activeSessionGetObscureMsgID(WickrMessage self, WickrStatus status) {
		Core.Session s = Core.session(status);
		String srvId = Core.field(self, "srvMsgID");
		if (s == null || srvId == null) {
			Core.set(status, -1);
			return null;
		}
		return obscureId(s.userIdHash, srvId);
	}

	static int activeSessionDecodeCtxGetNumAttach(String srvID, WickrStatus status) {
		JSONArray att = attachments(srvID, status);
		return att == null ? 0 : att.length();
	}

	static byte[] activeSessionDecodeCtxGetAttach(String srvID, int attachID, WickrStatus status) {
		JSONArray att = attachments(srvID, status);
		if (att == null || attachID < 0 || attachID >= att.length()) {
			Core.set(status, -7);
			return null;
		}
		return Core.unb64(att.optJSONObject(attachID).optString("d"));
	}

	static byte[] activeSessionDecodeCtxGetAudioBody(String srvID, WickrStatus status) {
		Ctx ctx = ctx(srvID);
		if (ctx == null || ctx.content == null) {
			Core.set(status, -4);
			return null;
		}
		Core.set(status, 0);
		return ctx.content.has("audio") ? Core.unb64(ctx.content.optString("audio")) : null;
	}

	static WickrStatus activeSessionCloseDecodeCtx(String srvID) {
		synchronized (contexts) {
			if (srvID != null) {
				contexts.remove(srvID);
			}
		}
		return Core.status(0);
	}

	private static JSONArray attachments(String srvID, WickrStatus status) {
		Ctx ctx = ctx(srvID);
		if (ctx == null || ctx.content == null) {
			Core.set(status, -4);
			return null;
		}
		Core.set(status, 0);
		JSONArray att = ctx.content.optJSONArray("att");
		return att == null ? new JSONArray() : att;
	}
}
