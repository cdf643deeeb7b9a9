/* Stand-in for the hooked app's detail item: its package and its responses. */
package com.miui.personalassistant.picker.business.detail.bean;

import java.util.List;

public class PickerDetailResponseWrapper {
    private final String appPackage;
    private final List<? extends PickerDetailResponse> responses;

    public PickerDetailResponseWrapper(String appPackage,
            List<? extends PickerDetailResponse> responses) {
        this.appPackage = appPackage;
        this.responses = responses;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public List<? extends PickerDetailResponse> getPickerDetailResponses() {
        return responses;
    }
}
