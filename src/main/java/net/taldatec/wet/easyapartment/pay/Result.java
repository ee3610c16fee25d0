package net.taldatec.wet.easyapartment.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝 SDK 返回结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {

    /**
     * Maps resultStatus codes to display text.
     */
    public static final Map<String, String> sResultStatus = new HashMap<String, String>();

    static {
        sResultStatus.put("9000", "支付成功");
        sResultStatus.put("8000", "正在处理中");
        sResultStatus.put("4000", "订单支付失败");
        sResultStatus.put("6001", "用户中途取消");
        sResultStatus.put("6002", "网络连接出错");
    }

    private String resultStatus;
    public String mResult;

    public Result(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
        // mResult holds the memo part, not result.
        mResult = getValue(rawResult, "memo");
    }

    /**
     * Returns the text between "key={" and the next "}". "resultStatus={9000};memo={x}" gives
     * "9000". A missing key gives an empty string, and a missing "}" throws
     * StringIndexOutOfBoundsException.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        return content.substring(start, content.indexOf("}", start));
    }

    public String getResultCode() {
        return resultStatus;
    }
}
