package wickrserver;

/** The stand-in server's scripts of this area (see StandInServer). */
final class MessageService {

	private MessageService() {
	}

	static void register(StandInServer server) {
	}
}
