/*
 * Starts BDPJni.startQX on an RxJava io thread with the account that DifferenceCallback passes in
 * and with the fixed data and log paths. Every failure goes to the single optional errorListener,
 * and a failure thrown by startQX arrives wrapped in a new Exception. start keeps only the
 * Disposable of its latest run.
 */
package qx;

import com.woncan.device.bdp.BDPJni;
import com.woncan.device.listener.OnErrorListener;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class QxClient {
    public final String dataPath;
    public final String logPath;
    public OnErrorListener errorListener;
    public Disposable disposable;

    public QxClient(String dataPath, String logPath) {
        this.dataPath = dataPath;
        this.logPath = logPath;
    }

    public void start(String key, String secret, String deviceId, String deviceType) {
        disposable = Completable.fromAction(() -> BDPJni.startQX(key, secret, deviceId, deviceType, dataPath, logPath))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, e -> reportError(new Exception(e)));
    }

    public void reportError(Exception e) {
        // With no listener set, errors are dropped.
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }
}
