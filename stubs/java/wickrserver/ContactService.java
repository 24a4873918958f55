package wickrserver;

/** The stand-in server's scripts of this area (see StandInServer). */
final class ContactService {

	private ContactService() {
	}

	static void register(StandInServer server) {
	}
}
