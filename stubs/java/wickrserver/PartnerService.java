package wickrserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's partner API (see StandInServer and com.lanbetro.partner.PartnerApi for
 * the calls and their form fields): each reply is the envelope {"status": int, "message": String},
 * status 1 being success. A partner user name is free while neither a partner account nor a
 * messenger account ("name@axeso5") holds it. A token (getToken) stands for the partner user name
 * of a messenger account with that app id; the other calls find their user with user(state, form).
 */
final class PartnerService {

	private PartnerService() {
	}

	static void register(StandInServer server) {
		final ServerState state = server.state;
		server.on("isUserNameAvailable.php", form -> taken(state, param(form, "userName"))
				? envelope(0, "This user name is taken") : envelope(1, "This user name is available"));
		server.on("createAccount.php", form -> {
			String name = param(form, "userName");
			synchronized (state) {
				if (name.isEmpty() || taken(state, name)) {
					return envelope(0, "This user name is taken");
				}
				ServerState.PartnerAccount p = new ServerState.PartnerAccount();
				p.userName = name;
				p.passwordHash = param(form, "password");
				p.gender = param(form, "gender");
				p.email = param(form, "email");
				state.partners.put(name.toLowerCase(), p);
				return envelope(1, "Check your email to confirm your account");
			}
		});
		server.on("getToken.php", form -> {
			String name = param(form, "userName").toLowerCase();
			synchronized (state) {
				ServerState.Account a = state.accountByAppId(param(form, "appID"));
				if (a == null || !a.userName.startsWith(name + "@")) {
					return envelope(0, "Unknown user");
				}
				String token = UUID.randomUUID().toString();
				state.partnerTokens.put(token, name);
				return envelope(1, token);
			}
		});
		registerFriends(server);
		server.on("getUserBalance.php", form -> balance(state, form));
	}

	/** The cash balance of the token's user: the "cash" property of the messenger account, 0 if unset. */
	static StandInServer.Reply balance(ServerState state, Map<String, byte[]> form) throws Exception {
		String name = user(state, form);
		synchronized (state) {
			for (ServerState.Account a : state.accounts.values()) {
				if (name != null && a.userName.equals(name + "@axeso5")) {
					return envelope(1, a.properties.getOrDefault("cash", "0"));
				}
			}
		}
		return envelope(-994, "Unknown token");
	}

	/**
	 * The friend calls: getFriendsList (message {"friends": [{"userName", "status"}]}, status 1 a
	 * request waiting for this user's answer, 0 a friend), inviteFriend (a request to userName, or
	 * friendship when userName had asked this user), confirmFriend, rejectFriend,
	 * inviteToMessenger, and searchForUserAvatar (userNames comma separated; message {"users":
	 * [{"loginName", "avatarUrl"}]}, the url being avatar.php, a PNG made from the name).
	 */
	private static void registerFriends(StandInServer server) {
		final ServerState state = server.state;
		server.on("getFriendsList.php", form -> friendCall(state, form, (me, other) -> {
			org.json.JSONArray friends = new org.json.JSONArray();
			for (Map.Entry<String, Integer> f : friends(state, me).entrySet()) {
				friends.put(new JSONObject().put("userName", f.getKey()).put("status", f.getValue()));
			}
			return envelope(1, new JSONObject().put("friends", friends).toString());
		}));
		server.on("inviteFriend.php", form -> friendCall(state, form, (me, other) -> {
			if (other.equals(me) || !taken(state, other)) {
				return envelope(0, "There is no other player named " + other);
			}
			Integer status = friends(state, me).get(other);
			if (status != null && status == 0) {
				return envelope(0, other + " is already your friend");
			}
			if (status != null) {
				friends(state, me).put(other, 0);
				friends(state, other).put(me, 0);
				return envelope(1, "You and " + other + " are now friends");
			}
			friends(state, other).put(me, 1);
			return envelope(1, "A friend request was sent to " + other);
		}));
		server.on("confirmFriend.php", form -> friendCall(state, form, (me, other) -> {
			Integer status = friends(state, me).get(other);
			if (status == null || status != 1) {
				return envelope(0, "There is no request from " + other);
			}
			friends(state, me).put(other, 0);
			friends(state, other).put(me, 0);
			return envelope(1, "You and " + other + " are now friends");
		}));
		server.on("rejectFriend.php", form -> friendCall(state, form, (me, other) ->
				friends(state, me).remove(other) == null ? envelope(0, "There is no request from " + other)
						: envelope(1, "The request from " + other + " was denied")));
		server.on("inviteToMessenger.php", form -> friendCall(state, form, (me, other) ->
				envelope(1, "An invitation to the messenger was sent to " + other)));
		server.on("searchForUserAvatar.php", form -> friendCall(state, form, (me, other) -> {
			org.json.JSONArray users = new org.json.JSONArray();
			for (String name : param(form, "userNames").split(",")) {
				users.put(new JSONObject().put("loginName", name).put("avatarUrl",
						server.baseUrl() + "/partner/avatar.php?userName=" + java.net.URLEncoder.encode(name, "UTF-8")));
			}
			return envelope(1, new JSONObject().put("users", users).toString());
		}));
		server.on("avatar.php", form -> {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			int color = param(form, "userName").toLowerCase().hashCode() & 0xffffff;
			for (int x = 0; x < 48; x++) {
				for (int y = 0; y < 48; y++) {
					image.setRGB(x, y, color);
				}
			}
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			return new StandInServer.Reply(200, "image/png", png.toByteArray());
		});
	}

	private interface FriendCall {
		StandInServer.Reply run(String me, String other) throws Exception;
	}

	/** Runs a friend call for the token's user, with the form's userName in lower case; -994 for an unknown token. */
	private static StandInServer.Reply friendCall(ServerState state, Map<String, byte[]> form, FriendCall call) throws Exception {
		String me = user(state, form);
		if (me == null) {
			return envelope(-994, "No token");
		}
		synchronized (state) {
			return call.run(me, param(form, "userName").toLowerCase());
		}
	}

	private static Map<String, Integer> friends(ServerState state, String name) {
		return state.partnerFriends.computeIfAbsent(name, k -> new java.util.LinkedHashMap<String, Integer>());
	}

	/** The partner user name the form's token stands for, or null. */
	static String user(ServerState state, Map<String, byte[]> form) {
		synchronized (state) {
			return state.partnerTokens.get(param(form, "token"));
		}
	}

	static String param(Map<String, byte[]> form, String name) {
		byte[] value = form.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	static StandInServer.Reply envelope(int status, String message) throws Exception {
		return StandInServer.Reply.html(new JSONObject().put("status", status).put("message", message).toString());
	}

	private static boolean taken(ServerState state, String name) {
		synchronized (state) {
			if (state.partners.containsKey(name.toLowerCase())) {
				return true;
			}
			for (ServerState.Account a : state.accounts.values()) {
				if (a.userName.equalsIgnoreCase(name + "@axeso5")) {
					return true;
				}
			}
			return false;
		}
	}
}
