/*
 * Stands in for native code, so every result is computed in Java from the inputs: keys, ids and
 * fingerprints are SHA-256 digests of labelled parts, each part followed by a zero byte, and
 * results are written into a holder's private value field by reflection.
 */
package wickrcore;

import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrStatus;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Shared part of the libwickrCore stand-in (see stubs/native/wickrCore.c): the state that the
 * maker's core keeps between calls (the open registration and the active session), and plain
 * helpers. No real cryptography: "sealing" is a reversible XOR with a key stream made from the
 * key's SHA-256, hashes are SHA-256 in hex, and every answer is computed from its inputs.
 */
public final class Core {

	/*
	 * Formats shared by the natives (the server sees only what the request strings carry):
	 * - user name "name@axeso5" in lower case; user id userIdHash(userName), 64 hex digits.
	 * - app id (one install of one account) appId(userName, devId), 64 hex digits; it is the
	 *   json_id of the requests.
	 * - keys: a private key is 32 bytes, its public key publicKey(private), Base64 in JSON. Data
	 *   sealed "to" a key is seal(publicKey, data); the holder of the private key computes the
	 *   public key and unseals. The user's signing key comes from user name and password
	 *   (signingKey), so every device of the account holds the same one; each app has its own key
	 *   (Session.appKey) and a pool of one-time key pairs: WickrKeyPair ids counted up per app
	 *   from 1, private key sealed with dataKey, private key oneTimeKey(appKey, id). The server
	 *   keeps their public halves (keyJson) by app id and the public signing and app keys.
	 * - passwords: requests carry passwordProof(userName, password), which the server keeps as
	 *   Account.passwordHash.
	 * - fingerprints of a public signing key: identityLong (52 upper-case hex digits) and
	 *   identityShort (its first 26).
	 * - numbers and texts kept in the database: seal(dataKey, ...).
	 */

	/** The domain that registration appends to a user name. */
	public static final String DOMAIN = "@axeso5";

	/** The signed-in account, between attemptLogin and logoutActiveSession. */
	public static final class Session {
		public String userName;     // "name@axeso5"
		public String password;
		public String devId;        // the device's uuid
		public String appId;        // this install of this account: hash of user name and device
		public String userIdHash;   // the user's id on the server: hash of the user name
		public byte[] dataKey;      // seals the numbers and texts kept in the database
		public byte[] signingKey;   // the user's private signing key (null before a migration)
		public byte[] appKey;       // this app's private key
		public long lastKeyId;      // the id of the last one-time key pair made
	}

	/**
	 * One session serves the whole process, so a second sign-in replaces the first; session()
	 * reads the field once per call.
	 */
	public static volatile Session active;

	private static final SecureRandom random = new SecureRandom();

	private Core() {
	}

	public static byte[] utf8(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] sha256(String... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (String p : parts) {
				md.update(utf8(p == null ? "" : p));
				md.update((byte) 0);
			}
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static String hashHex(String... parts) {
		return hex(sha256(parts));
	}

	/** The id of a user on the server, from the user name (case does not matter). */
	public static String userIdHash(String userName) {
		return hashHex("user", userName.toLowerCase());
	}

	public static String appId(String userName, String devId) {
		return hashHex("app", userName.toLowerCase(), devId);
	}

	public static byte[] signingKey(String userName, String password) {
		return sha256("sign", userName.toLowerCase(), password);
	}

	public static byte[] appKey(String appId, String password) {
		return sha256("app key", appId, password);
	}

	public static byte[] dataKey(byte[] appKey) {
		return sha256("data", hex(appKey));
	}

	public static byte[] oneTimeKey(byte[] appKey, long id) {
		return sha256("one-time key", hex(appKey), Long.toString(id));
	}

	public static byte[] publicKey(byte[] privateKey) {
		return sha256("public", hex(privateKey));
	}

	/** What the server keeps to check a password (it never sees the password). */
	public static String passwordProof(String userName, String password) {
		return hashHex("password", userName.toLowerCase(), password);
	}

	/** Seals the account row's secrets: only the right password on this device opens them. */
	public static byte[] accountKey(String password, String devId) {
		return sha256("account", password, devId);
	}

	public static String identityLong(byte[] publicKey) {
		return hashHex("identity", hex(publicKey)).substring(0, 52).toUpperCase();
	}

	/** The key video shows it in 13 cells of two characters: 26 characters. */
	public static String identityShort(byte[] publicKey) {
		return identityLong(publicKey).substring(0, 26);
	}

	/** A one-time public key as the server keeps it. */
	public static org.json.JSONObject keyJson(String appId, long id, byte[] publicKey, boolean fallback, long time) {
		try {
			return new org.json.JSONObject().put("appId", appId).put("id", id).put("pub", b64(publicKey))
					.put("fallback", fallback).put("time", time);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String b64(byte[] b) {
		return b == null ? null : Base64.getEncoder().encodeToString(b);
	}

	public static byte[] unb64(String s) {
		return s == null ? null : Base64.getDecoder().decode(s);
	}

	public static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** Reversible: seal(key, seal(key, data)) == data. */
	public static byte[] seal(byte[] key, byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		byte[] block = null;
		for (int i = 0; i < data.length; i++) {
			// A fresh 32-byte block, the SHA-256 of the key's hex and the block number, is made
			// every 32 bytes; a 70-byte input uses blocks 0, 1 and 2.
			if (i % 32 == 0) {
				block = sha256(hex(key), Integer.toString(i / 32));
			}
			out[i] = (byte) (data[i] ^ block[i % 32]);
		}
		return out;
	}

	/** Writes a result into a status that a native call was given. */
	public static void set(WickrStatus status, int value) {
		setValue(status, value);
	}

	public static void set(WickrAPICode code, int value) {
		setValue(code, value);
	}

	public static WickrStatus status(int value) {
		return new WickrStatus(value);
	}

	private static void setValue(Object holder, int value) {
		if (holder == null) {
			return;
		}
		try {
			// Only a field named value declared on the holder's own class is found, unlike
			// findField, which also searches superclasses.
			Field f = holder.getClass().getDeclaredField("value");
			f.setAccessible(true);
			f.setInt(holder, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The active session, or null after writing "no session" (-1) into the status. */
	public static Session session(WickrStatus status) {
		Session s = active;
		set(status, s == null ? -1 : 0);
		return s;
	}

	/** Reads a private field of one of the app's objects (the core reads and fills them). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field f = findField(owner.getClass(), name);
			return (T) f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setField(Object owner, String name, Object value) {
		try {
			findField(owner.getClass(), name).set(owner, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
