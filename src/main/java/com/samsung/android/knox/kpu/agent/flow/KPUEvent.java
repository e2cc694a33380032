package com.samsung.android.knox.kpu.agent.flow;

public enum KPUEvent {
    KPU_START, // event to start KPU
    ACTIVATE_ADMIN, // activate admin
    OBTAIN_APP_RESTRICTION, // obtain app restriction permission
    ACTIVATE_KPU_LICENSE, //activate KPU license
    APPLY_KPU_DEFAULT_POLICY, // apply kpu default policies
    CHECK_PREMIUM_CONTAINER, // check container and premium license
    ACTIVATE_UEM_LICENSE, // UEM license activation
    SEND_CROSS_PROFILE_POLICY, // send cross profile policies
    INSTALL_KSP_CROSS_PROFILE, // install KSP in cross profile mode
    UPDATE_KES, // update KES
    APPLY_UEM_POLICY, // apply UEM policies
    SEND_REPORT, // send result reports
    APPLY_DELAYED_POLICIES, // apply delayed policies
    SEND_ERROR_REPORT, // send error result reports
    KPU_COMPLETE, // event to mark kpu complete
    IGNORE
}
