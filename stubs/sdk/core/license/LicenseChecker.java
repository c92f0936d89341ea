// Stand-in for the licence server client. There is no licence server here: every check is
// refused, so computeKey() always gives the unlicensed key, 0.
package sdk.core.license;

import javax.microedition.midlet.MIDlet;

public final class LicenseChecker {

    public LicenseChecker(MIDlet midlet) {
    }

    public static int computeKey() {
        return 0;
    }
}
