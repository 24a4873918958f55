package wickrserver;

/** The stand-in server's scripts of this area (see StandInServer). */
final class AccountService {

	private AccountService() {
	}

	static void register(StandInServer server) {
	}
}
