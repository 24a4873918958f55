/*
 * Looks up a per-message context by server message id and writes its results back into the inbox's
 * fields; without a session or context the status is mostly -4. Unlock takes the message key from
 * cachedKeySecure when set, else from this user's entry in "keys", and decrypts the body into the
 * context, which converting to an outbox needs. Meta stores the sealed check value that the
 * integrity check compares with the body's hash. Unlock meta turns an unopened destruct time (-1)
 * into local time plus ttl and negates times below -3, so -500 becomes 500.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrApp;
import com.lanbetro.wickr.WickrInbox;
import com.lanbetro.wickr.WickrKeyPair;
import com.lanbetro.wickr.WickrOutbox;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native core's part behind WickrInbox's native methods, reading the message
 * format of WickrMessageCore. The message key is sealed to the recipient user's signing key, so
 * every device of that user can open it: the key id is -1 (no one-time key pair to look up). Destruct times,
 * sealed on the device: -1 unopened, -3 expired, otherwise when it goes (app clock seconds).
 * Sender check: verifyStatus 1 verified, 2 the sender's app is not known yet.
 */
final class WickrInboxCore {

	static WickrStatus activeSessionDecodeCtxUnlock(WickrInbox self, String msg_id) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(msg_id);
		if (s == null || ctx == null || ctx.message == null) {
			Core.set(status, -4);
			return status;
		}
		byte[] cached = Core.field(self, "cachedKeySecure");
		if (cached == null && s.signingKey == null) {
			Core.set(status, -16);
			return status;
		}
		byte[] msgKey = cached != null ? WickrMessageCore.local(s, cached)
				: Core.seal(Core.publicKey(s.signingKey), Core.unb64(ctx.message.optJSONObject("keys").optString(s.userIdHash)));
		JSONObject content = WickrMessageCore.parse(Core.seal(msgKey, Core.unb64(ctx.message.optString("body"))));
		if (content == null) {
			Core.set(status, -4);
			return status;
		}
		ctx.content = content;
		Core.setField(self, "cachedTextEnc", WickrMessageCore.local(s, Core.utf8(content.optString("text"))));
		Core.setField(self, "cachedKeySecure", WickrMessageCore.local(s, msgKey));
		return status;
	}

	static long activeSessionDecodeCtxGetKeyID(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(msg_id);
		if (s == null || ctx == null || ctx.message == null) {
			Core.set(wickrStat, -4);
			return 0;
		}
		JSONObject keys = ctx.message.optJSONObject("keys");
		return keys != null && keys.has(s.userIdHash) ? -1 : 0;
	}

	static WickrStatus activeSessionSetDecodeCtxKey(WickrInbox self, String msg_id, WickrKeyPair keys) {
		return Core.status(WickrMessageCore.ctx(msg_id) == null || keys == null ? -4 : 0);
	}

	static WickrStatus activeSessionGetMeta(WickrInbox self) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(self.getSrvMsgID());
		if (s == null || ctx == null || ctx.message == null) {
			Core.set(status, -4);
			return status;
		}
		Core.setField(self, "vGroupID", ctx.message.optString("g"));
		Core.setField(self, "msgType", ctx.message.optString("type"));
		Core.setField(self, "checkValSecure", WickrMessageCore.local(s, Core.utf8(ctx.message.optString("ch"))));
		return status;
	}

	static WickrStatus activeSessionGetUnlockMeta(WickrInbox self, long localTime) {
		WickrStatus status = Core.status(0);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(self.getSrvMsgID());
		long destruct = activeSessionDecodeDestructTime(self, status);
		if (status.isError() || ctx == null || ctx.message == null) {
			Core.set(status, -4);
			return status;
		}
		if (destruct == -1) {
			destruct = localTime + ctx.message.optLong("ttl");
		} else if (destruct < -3) {
			destruct = -destruct;
		}
		return activeSessionUpdateDestructTime(self, destruct);
	}

	static long activeSessionDecodeDestructTime(WickrInbox self, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		byte[] sealed = Core.field(self, "destructSecure");
		if (s == null || sealed == null) {
			Core.set(wickrStat, -4);
			return -2;
		}
		return Long.parseLong(Core.text(WickrMessageCore.local(s, sealed)));
	}

	static WickrUser[] activeSessionDecodeGetUsers(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(msg_id);
		if (s == null || ctx == null || ctx.message == null) {
			Core.set(wickrStat, -4);
			return null;
		}
		JSONArray users = ctx.message.optJSONArray("users");
		List<WickrUser> others = new ArrayList<WickrUser>();
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (!u.optString("id").equalsIgnoreCase(s.userIdHash)) {
				others.add(WickrUserCore.makeUser(u.optString("id"), u.optString("alias"), null, Core.unb64(u.optString("sk", null)), s));
			}
		}
		return others.toArray(new WickrUser[0]);
	}

	static WickrOutbox activeSessionDecodeConvertOutbox(WickrInbox self, String msgID, long timestamp, String type, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(msgID);
		if (s == null || ctx == null || ctx.content == null) {
			Core.set(wickrStat, -4);
			return null;
		}
		return new WickrOutbox(WickrMessageCore.local(s, Core.utf8(ctx.content.toString())), timestamp, type, "s" + msgID,
				ctx.message.optLong("ttl"), WickrMessageCore.local(s, Core.utf8(ctx.content.optString("text"))));
	}

	static WickrStatus activeSessionDecodeVerifySender(WickrInbox self, WickrApp sender) {
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(self.getSrvMsgID());
		if (ctx == null || ctx.message == null) {
			return Core.status(-4);
		}
		if (sender == null) {
			Core.setField(self, "verifyStatus", 2);
			return Core.status(0);
		}
		JSONObject m = ctx.message;
		boolean signed = sender.getAppIDHash().equalsIgnoreCase(m.optString("fromApp"))
				&& Core.hashHex("signature", m.optString("fromApp"), m.optString("ch")).equals(m.optString("sig"));
		Core.setField(self, "verifyStatus", signed ? 1 : 3);
		return Core.status(signed ? 0 : -5);
	}

	static WickrStatus activeSessionUpdateDestructTime(WickrInbox self, long newTime) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		if (s != null) {
			Core.setField(self, "destructSecure", WickrMessageCore.local(s, Core.utf8(Long.toString(newTime))));
		}
		return status;
	}

	static String activeSessionDownloadMsgString(WickrInbox self, String msg_id, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		return s == null || msg_id == null ? null : WickrMessageCore.obj("id", msg_id).toString();
	}

	static String activeSessionAckMsgOpenString(String msg_id, long decrTime, WickrStatus wickrStat) {
		Core.Session s = Core.session(wickrStat);
		return s == null || msg_id == null ? null : WickrMessageCore.obj("op", "open", "id", msg_id, "destruct", decrTime).toString();
	}

	static WickrStatus activeSessionDecodeCheckIntegrity(WickrInbox self, String msg_id) {
		WickrStatus status = Core.status(0);
		Core.Session s = Core.session(status);
		WickrMessageCore.Ctx ctx = WickrMessageCore.ctx(msg_id);
		byte[] check = Core.field(self, "checkValSecure");
		if (s == null || ctx == null || ctx.message == null || check == null) {
			Core.set(status, -4);
			return status;
		}
		boolean intact = Core.hashHex(ctx.message.optString("body")).equals(Core.text(WickrMessageCore.local(s, check)));
		Core.set(status, intact ? 0 : -6);
		return status;
	}

	static WickrAPICode wickrMsgDownloadErrorCheck(byte[] msgBlob) {
		JSONObject reply = WickrMessageCore.parse(msgBlob);
		return new WickrAPICode(reply == null ? 9 : reply.optInt("code", 0));
	}
}
