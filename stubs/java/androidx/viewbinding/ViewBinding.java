// Stand-in for androidx.viewbinding (not served by Maven Central): the one interface that the
// hand-written bindings in com.renletor.vpn.databinding implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
