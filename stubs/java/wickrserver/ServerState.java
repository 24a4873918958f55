package wickrserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in server's state, in memory while it runs (see StandInServer). */
public final class ServerState {

	public static final class Device {
		public String appId;
		public String devId;
		public String type;
		public String tag;
		public boolean suspended;
		public long lastLogin;
		public String pushId;
		public String appKey;            // the app's public key, Base64
	}

	public static final class Account {
		public String userName;          // "name@axeso5"
		public String userIdHash;
		public String passwordHash;
		public boolean killed;
		public final Map<String, Device> devices = new LinkedHashMap<String, Device>();   // by appId
		public String signingKey;        // the user's public signing key, Base64
		public final List<String> keys = new ArrayList<String>();                          // uploaded public keys, JSON each (wickrcore.Core.keyJson)
		public final Map<String, Integer> linkedIds = new LinkedHashMap<String, Integer>(); // e-mail or phone -> type
		public int privacyType;          // 0 block list, 1 allow list
		public final Set<String> privacyList = new LinkedHashSet<String>();                // user id hashes
		public long privacyVersion;
		public String contactsBackup;
		public long contactsVersion;
		public final Map<String, String> properties = new LinkedHashMap<String, String>();
	}

	public static final class Message {
		public String id;
		public String senderHash;
		public String senderAppId;
		public String body;              // what the sender's core posted
		public long time;
		public final Set<String> pending = new LinkedHashSet<String>();  // recipients (user id hashes) not yet acknowledged
		public final Map<String, Long> opened = new LinkedHashMap<String, Long>(); // user id hash -> destruct time its first opening device reported
	}

	/** An account of the partner (sign-up through the partner API). */
	public static final class PartnerAccount {
		public String userName;
		public String passwordHash;      // as createAccount sends it
		public String gender;
		public String email;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();   // by userIdHash
	public final Map<String, PartnerAccount> partners = new LinkedHashMap<String, PartnerAccount>();  // by lower-case user name
	public final Map<String, String> partnerTokens = new LinkedHashMap<String, String>();             // token -> partner user name
	/** Partner friends, by lower-case user name: the other's name -> 1 a request from the other waiting for this user's answer, 0 friends. */
	public final Map<String, Map<String, Integer>> partnerFriends = new LinkedHashMap<String, Map<String, Integer>>();
	public final Map<String, Message> messages = new LinkedHashMap<String, Message>();   // by id
	private long nextId = 1000;

	public synchronized String newId() {
		return Long.toString(nextId++);
	}

	public synchronized Account account(String userIdHash) {
		return accounts.get(userIdHash);
	}

	/** Whether the recipient's privacy list lets a message of the sender through. */
	public synchronized boolean accepts(String recipientHash, String senderHash) {
		Account a = accounts.get(recipientHash);
		return a == null || a.privacyList.contains(senderHash) == (a.privacyType == 1);
	}

	public synchronized Account accountByAppId(String appId) {
		for (Account a : accounts.values()) {
			if (a.devices.containsKey(appId)) {
				return a;
			}
		}
		return null;
	}
}
