// Set-up helper for the SecuSign remote HSM stand-in (SecusignStandIn): the program has no screen
// for the remote signing address, so this writes it into the program's settings store.
package stubs.secusign;

import java.util.prefs.Preferences;

/**
 * Writes remotesigningurl, remotesigningusername and remotesigningpassword into the user
 * preferences node /examplecorp/signer/esig. Run it with the same -Djava.util.prefs.userRoot as
 * the program. Arguments: url, username, password (defaults match SecusignStandIn).
 */
public class SetRemoteSigningPrefs {

	public static void main(String[] args) throws Exception {
		Preferences esig = Preferences.userRoot().node("examplecorp").node("signer").node("esig");
		esig.put("remotesigningurl", args.length > 0 ? args[0] : "http://127.0.0.1:18082/");
		esig.put("remotesigningusername", args.length > 1 ? args[1] : "tester");
		esig.put("remotesigningpassword", args.length > 2 ? args[2] : "secret");
		esig.flush();
		System.out.println("remote signing settings written to " + esig.absolutePath());
	}
}
