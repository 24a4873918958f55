/*
 * Keeps one Encode per compose context in a weak map: begin creates it, the setters and recipient
 * calls change it, and end removes it. Any call on a context with no open encode returns status
 * -2. The receipt seals the content with a random message key, and the outbox copy is sealed with
 * the session's data key.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrComposeCtx;
import com.lanbetro.wickr.WickrComposeReceipt;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the native core's part behind WickrComposeCtx's native methods: one encode per
 * WickrComposeCtx, written in the message format of WickrMessageCore. The message type is the
 * class's character ('1' text, '2' audio, '3' key video or key request, '5' screenshot) and then
 * one digit per attachment, its type ("0" when there are none). The receipt's JSON is the
 * postMessage.php request {"to": recipients' user id hashes, "g", "type"}.
 */
final class WickrComposeCtxCore {

	private static final class Encode {
		int msgClass;
		String groupId;
		String tempId;
		String text;
		byte[] audio;
		long ttl;
		final Map<Integer, JSONObject> attachments = new LinkedHashMap<Integer, JSONObject>();
		final Map<String, JSONObject> recipients = new LinkedHashMap<String, JSONObject>();   // user id hash -> {"id", "alias", "sk"}
	}

	private static final Map<WickrComposeCtx, Encode> encodes = new WeakHashMap<WickrComposeCtx, Encode>();

	static String postMessageResult(byte[] serverData, WickrAPICode returnCode, WickrStatus status) {
		JSONObject reply = WickrMessageCore.parse(serverData);
		Core.set(status, reply == null ? -8 : 0);
		Core.set(returnCode, reply == null ? 9 : reply.optInt("code", 9));
		return reply == null ? null : reply.optString("id", null);
	}

	static String activeSessionBeginEncode(WickrComposeCtx self, int msgClass, String convoID, WickrStatus status) {
		Core.Session s = Core.session(status);
		if (s == null || convoID == null) {
			Core.set(status, -2);
			return null;
		}
		Encode e = new Encode();
		e.msgClass = msgClass;
		e.groupId = convoID;
		e.tempId = "t" + Core.hex(Core.randomBytes(8));
		synchronized (encodes) {
			encodes.put(self, e);
		}
		return e.tempId;
	}

	static WickrStatus activeSessionEncodeSetText(WickrComposeCtx self, String newText) {
		Encode e = encode(self);
		if (e != null) {
			e.text = newText;
		}
		return result(e);
	}

	static WickrStatus activeSessionEncodeSetAudio(WickrComposeCtx self, byte[] newAudio) {
		Encode e = encode(self);
		if (e == null || newAudio == null) {
			return Core.status(-2);
		}
		e.audio = newAudio;
		return result(e);
	}

	static WickrStatus activeSessionEncodeSetTTL(WickrComposeCtx self, long newTTL) {
		Encode e = encode(self);
		if (e != null) {
			e.ttl = newTTL;
		}
		return result(e);
	}

	static WickrStatus activeSessionEncodeAddAttachment(WickrComposeCtx self, byte[] data, int type, int id) {
		Encode e = encode(self);
		if (e == null || data == null || type < 0) {
			return Core.status(-2);
		}
		e.attachments.put(id, WickrMessageCore.obj("t", type, "id", id, "d", Core.b64(data)));
		return result(e);
	}

	static WickrStatus activeSessionEncodeRemoveAttachment(WickrComposeCtx self, int id) {
		Encode e = encode(self);
		if (e == null || e.attachments.remove(id) == null) {
			return Core.status(-2);
		}
		return result(e);
	}

	static WickrComposeReceipt activeSessionEncodeGetReceipt(WickrComposeCtx self, WickrStatus status, long localAppTime) {
		Core.Session s = Core.session(status);
		Encode e = encode(self);
		if (s == null || e == null || e.recipients.isEmpty()) {
			Core.set(status, -2);
			return null;
		}
		byte[] msgKey = Core.randomBytes(32);
		String body = Core.b64(Core.seal(msgKey, Core.utf8(content(e).toString())));
		String ch = Core.hashHex(body);
		JSONArray users = new JSONArray();
		Map<String, Object> keys = new LinkedHashMap<String, Object>();
		for (JSONObject r : e.recipients.values()) {
			users.put(r);
			// Each recipient's copy of the random message key is sealed with the public signing
			// key stored in that recipient's entry.
			keys.put(r.optString("id"), Core.b64(Core.seal(Core.unb64(r.optString("sk")), msgKey)));
		}
		JSONObject message = WickrMessageCore.obj("g", e.groupId, "type", type(e), "ttl", e.ttl, "from", s.userIdHash,
				"fromApp", s.appId, "users", users, "keys", new JSONObject(keys), "body", body, "ch", ch, "sig", Core.hashHex("signature", s.appId, ch));
		JSONObject json = WickrMessageCore.obj("to", new JSONArray(e.recipients.keySet()), "g", e.groupId, "type", type(e));
		return new WickrComposeReceipt(Core.utf8(message.toString()), json.toString());
	}

	static WickrStatus activeSessionEncodeAddRecipient(WickrComposeCtx self, WickrUser recipient) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		Encode e = encode(self);
		if (s == null || e == null || recipient == null) {
			return Core.status(-2);
		}
		boolean isSelf = recipient.getUserIDHash().equalsIgnoreCase(s.userIdHash);
		byte[] sk = isSelf && s.signingKey != null ? Core.publicKey(s.signingKey) : recipient.getUserSKeySecure();
		if (recipient.getApps().length == 0) {
			return Core.status(-33);   // no device to send to
		}
		if (sk == null) {
			return Core.status(-34);   // no key known for this user
		}
		e.recipients.put(recipient.getUserIDHash(), WickrMessageCore.obj("id", recipient.getUserIDHash(),
				"alias", Core.text(WickrMessageCore.local(s, recipient.getUserAliasSecure())), "sk", Core.b64(sk)));
		return status;
	}

	static WickrOutbox activeSessionEncodeGetOutbox(WickrComposeCtx self, WickrStatus status, long localAppTime) {
		Core.Session s = Core.session(status);
		Encode e = encode(self);
		if (s == null || e == null) {
			Core.set(status, -2);
			return null;
		}
		return new WickrOutbox(WickrMessageCore.local(s, Core.utf8(content(e).toString())), localAppTime, type(e), e.tempId, e.ttl,
				WickrMessageCore.local(s, Core.utf8(e.text == null ? "" : e.text)));
	}

	static WickrStatus activeSessionEndEncode(WickrComposeCtx self) {
		synchronized (encodes) {
			return Core.status(encodes.remove(self) == null ? -2 : 0);
		}
	}

	private static Encode encode(WickrComposeCtx self) {
		synchronized (encodes) {
			return encodes.get(self);
		}
	}

	private static WickrStatus result(Encode e) {
		return Core.status(e == null ? -2 : 0);
	}

	private static JSONObject content(Encode e) {
		return WickrMessageCore.obj("text", e.text == null ? "" : e.text, "audio", e.audio == null ? null : Core.b64(e.audio),
				"att", new JSONArray(e.attachments.values()));
	}

	private static String type(Encode e) {
		StringBuilder t = new StringBuilder();
		// Classes 0, 1 and 5 map to '1', '2' and '5', and every other class to '3'; a text with
		// attachments of types 2 and 4 becomes "124", and one with none becomes "10".
		t.append(e.msgClass == 0 ? '1' : e.msgClass == 1 ? '2' : e.msgClass == 5 ? '5' : '3');
		for (JSONObject a : e.attachments.values()) {
			t.append(a.optInt("t"));
		}
		return t.length() == 1 ? t.append('0').toString() : t.toString();
	}
}
