// Stand-in for the drama SDK (com.bytedance.sdk.djx): a widget the SDK builds, shown through its fragment.
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {

    Fragment getFragment();

    void destroy();
}
