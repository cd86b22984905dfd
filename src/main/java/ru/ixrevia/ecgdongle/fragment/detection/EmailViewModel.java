/*
 * ViewModel holding the email send status, starting at NotSent, and an error message, starting at
 * null, as LiveData. It also keeps the time of the last send, from which secondsSinceSent works
 * out the elapsed time.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EmailViewModel extends ViewModel {

    private final MutableLiveData<EmailSendStatus> statusLiveData = new MutableLiveData<>(EmailSendStatus.NotSent);
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>(null);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long sentAtMillis;

    public enum EmailSendStatus {
        NotSent, WasSentBefore, Sent, Confirmed, SendingEmail, SendingCode, SendCodeFailed, WrongCode, Error
    }

    /**
     * A sentAtMillis of 0 yields Integer.MAX_VALUE, so any "still waiting" check fails. Otherwise
     * milliseconds are rounded to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
     */
    public int secondsSinceSent() {
        return (sentAtMillis == 0) ? Integer.MAX_VALUE // Nothing sent yet
                : Math.round((System.currentTimeMillis() - sentAtMillis) / 1000.f);
    }

}
