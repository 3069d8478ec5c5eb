// TEMP
package kd.bos.ext.form.control;

import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    public void addCountDownListener(CountDownListener listener) {
    }

    public void setDuration(int seconds) {
    }

    public void pause() {
    }
}
