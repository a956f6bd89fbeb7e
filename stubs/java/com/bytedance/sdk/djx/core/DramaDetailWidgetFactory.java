// Stand-in for the drama SDK (com.bytedance.sdk.djx): the factory behind DJXSdk.factory().
package com.bytedance.sdk.djx.core;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.IDJXWidgetFactory;
import com.bytedance.sdk.djx.core.business.budrama.detail.DramaDetailFragment;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

public final class DramaDetailWidgetFactory implements IDJXWidgetFactory {

    @Override
    public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params) {
        final DramaDetailFragment fragment = DramaDetailFragment.newInstance(params);
        return new IDJXWidget() {
            @Override
            public Fragment getFragment() {
                return fragment;
            }

            @Override
            public void destroy() {
                fragment.release();
            }
        };
    }
}
