/*
 * Handles the firmware download response: streams the body into the target file, then passes the
 * file and extension code to BDPJni.update and starts progress counting on the device. Network
 * failures are reported through BdpDevice.reportError, while unsuccessful HTTP responses are only
 * closed.
 */
package app.device;

import com.woncan.device.bdp.BDPJni;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirmwareDownloader implements Callback {

    public final BdpDevice device;
    public final File file;
    public final String extCode;

    public FirmwareDownloader(BdpDevice device, File file, String extCode) {
        this.device = device;
        this.file = file;
        this.extCode = extCode;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        BdpDevice.reportError(device, "网络错误");
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                InputStream is = body.byteStream();
                DataOutputStream fos = null;
                try {
                    int len = 0;
                    // FileOutputStream truncates the file, so a previous firmware.bin is
                    // overwritten.
                    fos = new DataOutputStream(new FileOutputStream(file));
                    byte[] bytes = new byte[1024];
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                        fos.flush();
                    }
                    // sentCount is set to 0 before update runs, so frames the update queues are
                    // counted by writeLoop; totalCount then supplies the denominator.
                    device.sentCount = 0;
                    device.totalCount = BDPJni.update(file.getAbsolutePath(), extCode);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs on every path, including non-successful responses.
        response.close();
    }
}
