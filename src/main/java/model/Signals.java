package model;

import java.util.Collections;
import java.util.Map;

// Commands and messages passed from the view models to the screens through LiveData.
public class Signals {
    // Key of the code in a command; a negative code is an error
    public static final int CODE = 0;

    public static Map<Integer, Integer> command(int code) {
        return Collections.singletonMap(CODE, code);
    }
}
