/* Stand-in for one response of the global app's detail item. */
package com.mi.globalminusscreen.picker.business.detail.bean;

public class PickerDetailResponse
        extends com.miui.personalassistant.picker.business.detail.bean.PickerDetailResponse {
    public PickerDetailResponse(String appPackage) {
        super(appPackage);
    }
}
