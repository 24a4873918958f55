package wickrserver;

/** The stand-in server's scripts of this area (see StandInServer). */
final class PartnerService {

	private PartnerService() {
	}

	static void register(StandInServer server) {
	}
}
