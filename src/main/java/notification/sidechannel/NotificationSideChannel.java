/*
 * Defines a Binder interface with three methods and a stub that unpacks incoming transactions into
 * calls to them. The descriptor is built at runtime by replacing each '$' with '.'. Callers must
 * write arguments in the order onTransact reads them: strings and ints in parameter order, and for
 * notify an int flag before the parcelled Notification. The stub attaches itself under the
 * descriptor, so asBinder returns the stub itself.
 */
package notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void cancel(String packageName);

    void cancelAll(String packageName, int id, String tag);

    void notify(String packageName, int id, String tag, Notification notification);

    abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String DESCRIPTOR = NotificationSideChannel.DESCRIPTOR;
            // Codes 1 through 16777215 must start with the interface token, which enforceInterface
            // checks. The descriptor query code lies above that range and skips the check.
            if (code >= 1) {
                if (code <= 16777215) {
                    data.enforceInterface(DESCRIPTOR);
                }
            }
            switch (code) {
                case 1:
                    notify(data.readString(), data.readInt(), data.readString(), (Notification) ParcelHelper.readParcelable(data, Notification.CREATOR));
                    break;
                case 2:
                    cancelAll(data.readString(), data.readInt(), data.readString());
                    break;
                case 3:
                    cancel(data.readString());
                    break;
                case 1598968902:
                    // interface descriptor query
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public NotificationSideChannelStub() {
            attachInterface(this, NotificationSideChannel.DESCRIPTOR);
        }
    }

    class ParcelHelper {
        private static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            // A zero int marks a null Notification; any other value means the Notification itself
            // follows in the parcel.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }
}
