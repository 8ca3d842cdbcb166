/*
 * Holds a custom permission name as a compile-time string constant.
 */
package selmevex.deema.sdk;

public final class Manifest {

    public static final class permission {
        public final static String C2D_MESSAGE = "com.AlnoVik.Vaneti.permission.C2D_MESSAGE";
    }
}
