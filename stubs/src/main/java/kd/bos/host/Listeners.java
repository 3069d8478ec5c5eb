// Host stand-in: a control's listener list; a listener added again is kept once, so each event reaches it once.
package kd.bos.host;

import java.util.ArrayList;

public class Listeners<T> extends ArrayList<T> {

    @Override
    public boolean add(T listener) {
        // Unlike ArrayList.add, which always appends and returns true, this leaves a listener
        // already in the list where it is and returns false.
        return !contains(listener) && super.add(listener);
    }
}
