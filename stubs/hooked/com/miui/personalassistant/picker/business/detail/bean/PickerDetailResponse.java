/* Stand-in for one response of the hooked app's detail item. */
package com.miui.personalassistant.picker.business.detail.bean;

public class PickerDetailResponse {
    private final String appPackage;

    public PickerDetailResponse(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
