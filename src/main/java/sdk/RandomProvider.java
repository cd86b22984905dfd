/*
 * Supplies Kotlin's default Random. When the Android SDK level is 34 or higher, or cannot be
 * determined, it returns PlatformThreadLocalRandom; otherwise it uses the JDK 7 default. The level
 * is read once by reflection when SdkVersion is first used.
 */
package sdk;

import kotlin.random.Random;

import kotlin.internal.jdk7.JDK7PlatformImplementations;

import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class RandomProvider extends JDK7PlatformImplementations {
    private final boolean isSdkAtLeast(int minSdk) {
        Integer num = SdkVersion.INSTANCE.sdkInt;
        // An unknown level counts as satisfied, so code running off Android also gets
        // PlatformThreadLocalRandom; level 33 gives false and level 34 gives true.
        return num == null || num.intValue() >= minSdk;
    }

    @Override
    public Random defaultPlatformRandom() {
        if (isSdkAtLeast(34)) {
            return new PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }

    private static final class SdkVersion {

        public static final SdkVersion INSTANCE = new SdkVersion();

        public final Integer sdkInt = getField();

        private SdkVersion() {
        }

        // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
        private final Integer getField() {
            Integer num;
            try {
                Class<?> cls = Class.forName("android.os.Build$VERSION");
                Object obj = cls.getField("SDK_INT").get((Object) null);
                if (obj instanceof Integer) {
                    num = (Integer) obj;
                } else {
                    num = null;
                }
                // Zero or negative values count as unknown.
                return (num == null || num.intValue() <= 0) ? null : num;
            } catch (Throwable unused) {
                return null;
            }
        }
    }
}
