/*
 * Delivers a payload to an activity as a routable message. send wraps the payload in a
 * RoutableMessage starting at the first path segment and stores it in a Bundle under the
 * messageRouter.message key. It puts that Bundle in the Intent under the same key and starts the
 * activity class, and fromIntent reverses this on the receiving side. The shooter itself is
 * Parcelable, carrying its path and the activity's class name.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

import app.logging.Logger;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;

public class RoutableMessageIntentShooter<T extends Parcelable>
    implements
            Parcelable
{
    private final List<String> path;
    private final Class activityClass;

    public RoutableMessageIntentShooter(Class activityClass, List<String> path) {
        this.activityClass = activityClass;
        this.path = path;
    }

    /**
     * Returns null when the extra or its Bundle is missing; the class loader is set first so the
     * nested Parcelable can be rebuilt.
     */
    public static RoutableMessage fromIntent(Intent intent) {
        if (intent.hasExtra("messageRouter.message")) {
            Bundle bundle = intent.getBundleExtra("messageRouter.message");
            if (bundle != null) {
                bundle.setClassLoader(RoutableMessage.class.getClassLoader());
                return bundle.getParcelable("messageRouter.message");
            }
        }

        return null;
    }

    public void send(Context appContext, T payload) {
        RoutableMessage message = new RoutableMessage(path, payload);
        Intent intent = new Intent(appContext, activityClass);
        Bundle bundle = new Bundle();
        bundle.putParcelable("messageRouter.message", message);
        intent.putExtra("messageRouter.message", bundle);
        appContext.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: path list, then class
        // name.
        dest.writeStringList(path);
        dest.writeString(activityClass.getCanonicalName());
    }

    protected RoutableMessageIntentShooter(Parcel in) {
        path = in.createStringArrayList();
        String className = in.readString();

        Class clazz;

        // If the stored name cannot be loaded, the message goes to MainActivityEcgStick instead of
        // failing.
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {
            Log.e("RMIS", "RoutableMessageIntentShooter: ", ex);
            Logger.logException(ex);
            clazz = MainActivityEcgStick.class;
        }

        this.activityClass = clazz;
    }

    public static final Creator<RoutableMessageIntentShooter> CREATOR = new Creator<RoutableMessageIntentShooter>() {
        @Override
        @NonNull
        public RoutableMessageIntentShooter createFromParcel(Parcel in) {
            return new RoutableMessageIntentShooter(in);
        }

        @Override
        @NonNull
        public RoutableMessageIntentShooter[] newArray(int size) {
            return new RoutableMessageIntentShooter[size];
        }
    };
}
