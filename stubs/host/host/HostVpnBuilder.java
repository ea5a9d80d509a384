// Host stand-in: Android's VpnService.Builder hands its settings to the system, which creates the
// tun device; under Robolectric there is no such system (and the address parsing it calls is
// Android's own). This shadow, named in src/test/resources/robolectric.properties, keeps the settings
// and gives establish() a plain file standing in for the tun device.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    /** Settings of the last tun that establish() created. */
    public static volatile List<String> lastTun = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> settings = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.add("dns " + address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        settings.add("disallowed " + packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        lastTun = new ArrayList<>(settings);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
