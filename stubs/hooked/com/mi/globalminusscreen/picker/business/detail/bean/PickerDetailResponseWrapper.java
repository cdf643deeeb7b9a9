/* Stand-in for the global app's detail item, shaped as the other target's. */
package com.mi.globalminusscreen.picker.business.detail.bean;

import java.util.List;

public class PickerDetailResponseWrapper
        extends com.miui.personalassistant.picker.business.detail.bean.PickerDetailResponseWrapper {
    public PickerDetailResponseWrapper(String appPackage,
            List<PickerDetailResponse> responses) {
        super(appPackage, responses);
    }
}
