// Stand-in for a library class (not served here); the app only keeps the instance it makes.
package la;

public class a_2 {
    public final int first, second;

    public a_2(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
