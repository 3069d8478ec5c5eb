// Stand-in for the host platform's client proxy of a view: actions sent to the client.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String name, Map<String, Object> param);
}
