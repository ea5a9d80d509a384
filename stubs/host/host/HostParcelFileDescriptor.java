// Host stand-in: Robolectric's ParcelFileDescriptor cannot detach its descriptor (detachFd reads
// an owner id that only Android's FileDescriptor has). This shadow, named in
// src/test/resources/robolectric.properties, keeps Robolectric's and gives detachFd the file's
// real descriptor, which then belongs to the caller (WireGuardEngine hands it to wireguard-go).
package host;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
