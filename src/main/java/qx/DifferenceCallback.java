/*
 * Handles the reply to a correction account request. A network failure, a code other than 10000, a
 * random_number that differs from the one this callback was built with, or any parse error goes to
 * QxClient.reportError. Only a matching reply starts QxClient, with the returned key, secret,
 * device_id and device_type.
 */
package qx;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DifferenceCallback implements Callback {
    public final QxClient qxClient;
    public final String randomNumber;

    public DifferenceCallback(QxClient qxClient, String randomNumber) {
        this.qxClient = qxClient;
        this.randomNumber = randomNumber;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        qxClient.reportError(new Exception("网络错误"));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            JSONObject data = jsonObject.optJSONObject("data");
            if (jsonObject.optInt("code") != 10000) {
                qxClient.reportError(new Exception(jsonObject.optString("message")));
            } else if (!randomNumber.equals(data.optString("random_number"))) {
                qxClient.reportError(new Exception("随机数不匹配"));
            } else {
                qxClient.start(data.optString("key"), data.optString("secret"), data.optString("device_id"), data.optString("device_type"));
            }
        } catch (Exception e) {
            qxClient.reportError(e);
        }
    }
}
