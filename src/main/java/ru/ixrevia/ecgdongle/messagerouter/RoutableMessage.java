package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 *     Сообщение для прохождения по цепочке маршрутизации.
 */
public class RoutableMessage<T extends Parcelable>
    implements
        Parcelable
{
    /**
     * Путь для маршрутизации
     */
    private final List<String> path;
    /**
     * Offset of the current segment in path; each next() advances it by one without copying the
     * list.
     */
    private final int index;

    /**
     * Полезные данные
     */
    private Parcelable payload;

    /**
     * Сконструировать сообщение с маршрутом и полезными данными
     * @param path - путь по цепи
     * @param payload - передаваемые данные
     */
    public RoutableMessage(List<String> path, T payload) {
        this.path = Collections.unmodifiableList(path);
        this.payload = payload;
        this.index = 0;
    }

    /**
     * Only the unconsumed segments are written to a parcel, so a parcelled message restarts with
     * index 0.
     */
    private List<String> remainingPath() {
        if (index == 0)
            return path;
        else
            return path.subList(index, path.size());
    }

    /**
     * Перейти к следующему сегменту пути
     * @return сообщение, сдвинутое на следующий сегмент пути
     */
    public RoutableMessage next() {
        // Calling next() past the end is not checked; matchesCurrent would then throw
        // IndexOutOfBoundsException.
        return new RoutableMessage(path, payload, index + 1);
    }

    /**
     * Получить данные, переносимые данными
     * @return данные, переносимые данным сообщением
     */
    public T getPayload() {
        return (T)payload;
    }

    /**
     * Получить труе, если текущий сегмент пути совпадает с переданной строкой
     * @param tag - сравниваемый тег
     * @return тру если тег соответствует
     */
    public boolean matchesCurrent(String tag) {
        // Throws NullPointerException for a null tag and IndexOutOfBoundsException once the path
        // is used up.
        return tag.equals(path.get(index));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(remainingPath());
        dest.writeParcelable((T)payload, flags);
    }

    private RoutableMessage(List<String> path, T payload, int index) {
        this.path = path;
        this.payload = payload;
        this.index = index;
    }

    protected RoutableMessage(Parcel in) {
        path = in.createStringArrayList();
        // The class loader of RoutableMessage is used to rebuild the payload, so payload classes
        // must be loadable by it.
        payload = in.readParcelable(RoutableMessage.class.getClassLoader());
        index = 0;
    }

    public static final Creator<RoutableMessage> CREATOR = new Creator<RoutableMessage>() {
        @Override
        @NonNull
        public RoutableMessage createFromParcel(Parcel in) {
            return new RoutableMessage(in);
        }

        @Override
        @NonNull
        public RoutableMessage[] newArray(int size) {
            return new RoutableMessage[size];
        }
    };
}
