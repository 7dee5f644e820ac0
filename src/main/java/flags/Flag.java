package flags;

// A marker on the store: 1 means the level was picked by the user.
public class Flag {
    public final int value;

    public Flag(int value) {
        this.value = value;
    }
}
