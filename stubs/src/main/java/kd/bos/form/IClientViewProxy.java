// TEMP stand-in for the host platform's client view proxy (h1b writes the real one).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String name, Map<String, Object> param);
}
