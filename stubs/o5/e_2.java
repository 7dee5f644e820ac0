// Stand-in for a library singleton (not served here); the app calls it before dismissing its loading dialog.
package o5;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();
    private int last;

    public static e_2 a() {
        return INSTANCE;
    }

    public int b(int value) {
        int previous = last;
        last = value;
        return previous;
    }
}
