/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): one call of a UPnP action, with its
 * input arguments and, once answered, its output arguments.
 */
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** An action call on a service: name, inputs in order, outputs by name. */
public class ActionInvocation {
    private final Service service;
    private final String actionName;
    private final Map<String, String> inputs = new LinkedHashMap<String, String>();
    private final Map<String, String> outputs = new HashMap<String, String>();

    public ActionInvocation(Service service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    public Service getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    public void setInput(String name, String value) {
        inputs.put(name, value);
    }

    /** The input arguments in the order they are sent. */
    public Map<String, String> getInputs() {
        return inputs;
    }

    public void setOutput(String name, String value) {
        outputs.put(name, value);
    }

    /** An output argument of the answer, or null. */
    public String getOutput(String name) {
        return outputs.get(name);
    }
}
