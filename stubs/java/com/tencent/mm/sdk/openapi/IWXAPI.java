// Stands in for the WeChat SDK's API handle (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    void registerApp(String appId);

    boolean sendReq(PayReq req);
}
