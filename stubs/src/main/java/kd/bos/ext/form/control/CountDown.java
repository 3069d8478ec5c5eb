// Stand-in for the host platform's countdown control: its duration in seconds, whether it is paused, and the
// listeners told when it ends.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;
import kd.bos.host.Listeners;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new Listeners<>();
    private int duration;
    private boolean paused;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /** Starts the countdown over with this many seconds. */
    public void setDuration(int duration) {
        this.duration = duration;
        this.paused = false;
    }

    public int getDuration() {
        return duration;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The countdown runs out: onCountDownEnd fires. */
    public void end() {
        duration = 0;
        CountDownEvent e = new CountDownEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.onCountDownEnd(e));
    }
}
