// Stands in for the Alipay SDK's PayTask: no payment is made; pay() answers as a cancelled payment does.
// Only a test may set another answer, with setAnswerForTest.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    private static String answer = CANCELLED;

    public static void setAnswerForTest(String answerForTest) {
        answer = answerForTest;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and shows no payment screen.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
