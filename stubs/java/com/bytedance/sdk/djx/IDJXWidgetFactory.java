// Stand-in for the drama SDK (com.bytedance.sdk.djx): builds the SDK's widgets.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

public interface IDJXWidgetFactory {

    IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams params);
}
