/*
 * ORMLite mapping of the user_profile table: name, comment, age, sex, weight, height and current
 * and guest flags, with a foreign collection of Research rows and the id inherited from DbEntity.
 * Constructing with id 1 marks the profile as guest, and createGuest builds that profile with the
 * name "guest". needsRefresh reports true while name is unset. getStoragePath derives a per-user
 * folder named uid_<id> under the external app files directory, falling back to internal storage
 * when the folder cannot be made.
 */
package ru.ixrevia.common.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import app.storage.StorageEntity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.table.DatabaseTable;

import db.EnumIdDataType;

import ru.ixrevia.common.db2.DbEntity;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "user_profile")
public class UserProfile extends DbEntity implements Serializable, StorageEntity {
    @DatabaseField
    String name;
    @DatabaseField
    String comment;
    @DatabaseField
    int age;
    /**
     * SexPersister maps the enum to a BYTE SQL column.
     */
    @DatabaseField(persisterClass = Sex.SexPersister.class)
    Sex sex;
    @DatabaseField
    double weight;
    @DatabaseField
    int height;
    @DatabaseField
    boolean isCurrent;

    @DatabaseField
    boolean isGuest;

    @ForeignCollectionField
    transient Collection<Research> researches;

    public static UserProfile createGuest() {
        UserProfile guest = new UserProfile(1);
        guest.name = "guest";
        return guest;
    }

    @Override
    public boolean needsRefresh() { return name == null;}

    public int getId2() {
        return id;
    }

    public enum Sex implements HasId {
        /**
         * Gson reads either capitalisation and writes the capitalised form.
         */
        @SerializedName(value="Male", alternate="male")
        Male (0),
        @SerializedName(value="Female", alternate="female")
        Female(1);

        /**
         * Code returned by getId: Male is 0, Female is 1.
         */
        final int code;
        Sex(int code) {this.code = code;}

        @Override
        public int getId() {
            return code;
        }

        public static class SexPersister extends EnumIdDataType {
            private static final SexPersister INSTANCE = new SexPersister();

            public SexPersister() {
                super(SqlType.BYTE, Sex.class);
            }

            public static SexPersister getSingleton() {
                return INSTANCE;
            }
        }
    }

    public String getStoragePath(Context context) {
        File fileDir;
        try {
            fileDir = context.getExternalFilesDir(null);
        }
        //fallback: build the external files path manually
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            File base = Environment.getExternalStorageDirectory();
            base = new File(base, "Android");
            base = new File(base, "data");
            base = new File(base, context.getPackageName());
            fileDir = new File(base, "files");
        }


        // Appends the per-user folder, e.g. id 7 gives .../files/uid_7; Locale.US keeps the digits
        // ASCII whatever the device locale.
        fileDir = new File(fileDir, String.format(Locale.US, "uid_%d", id));

        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                //external folder could not be created, fall back to internal storage
                Log.e("Path", "can't create path: " + fileDir.getPath());

                // Retries under the internal files directory with the same uid_ folder name.
                fileDir = context.getFilesDir();
                fileDir =  new File(fileDir, String.format(Locale.US, "uid_%d", id));
                if (!fileDir.exists() && !fileDir.mkdirs()) {
                    // If this also fails, the user sees a toast and the uncreated internal path is
                    // still returned.
                    Toast.makeText(context, "can't create path: " + fileDir.getPath(), Toast.LENGTH_SHORT).show();
                    Log.e("Path", "can't create internal path: " + fileDir.getPath());
                }
            }
        }

        return fileDir.getPath();
    }

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads from the table.
     */
    public UserProfile() {}

    public void setAge(int age) {
        this.age = age;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts any List and keeps the reference as the researches collection.
     */
    public void setResearches(List researches) {
        this.researches = researches;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public void setWeight(double weight) {
        this.weight =weight;
    }

    public UserProfile(int id) {
        this.id = id;
        // Id 1 is reserved for the guest; any other id leaves isGuest false.
        if (id == 1)
            isGuest = true;
    }
}
