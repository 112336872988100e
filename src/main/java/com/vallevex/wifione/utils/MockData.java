/*
 * Builds fixed sample data. It makes a sign-in result by parsing a constant JSON string through
 * ResponseParser.parseSignInResult, and a card whose fields are set to constants. The static
 * fields are public and non-final, so any code can change them.
 */
package com.vallevex.wifione.utils;

import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.CardInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class MockData {
    public static boolean useMockData = false;
    public static String defaultSsid = "ChinaNet";
    public static int retryCount = 0;

    
    public static AccountInfo createMockSignInResult() {
        // Stays null only when the JSON text fails to parse, because parseSignInResult itself
        // always returns an object.
        AccountInfo result = null;
        try {
            // The sample has seven sign beans, and only the first (id 0) is marked signed,
            // matching currentSignbeanId 0.
            JSONObject obj = new JSONObject("{\"currentDate\":1425625327813,\"currentSignbeanId\":0,\"description\":\"恭喜您签到成功获取20开心果\",\"kpoints\":\"0.0\",\"levelName\":\"白色开心果\",\"points\":20,\"responseErrorCode\":0,\"result\":170,\"signbeans\":[{\"bean\":20,\"id\":0,\"signFlag\":true},{\"bean\":25,\"id\":1,\"signFlag\":false},{\"bean\":30,\"id\":2,\"signFlag\":false},{\"bean\":35,\"id\":3,\"signFlag\":false},{\"bean\":40,\"id\":4,\"signFlag\":false},{\"bean\":45,\"id\":5,\"signFlag\":false},{\"bean\":50,\"id\":6,\"signFlag\":false}],\"signinDate\":1425657599813,\"sumpoints\":125}");
            result = ResponseParser.parseSignInResult(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static CardInfo createMockCard() {
        CardInfo result = new CardInfo();
        result.setAllowTimeLength(1800);
        result.setBalance(577640);
        result.setCardNo("W13800000000");
        result.setCardPassword("000000");
        result.setPointsBalance(577640000);
        result.setPointsCount(1000);
        result.setStatusCode(200);
        return result;
    }
}
