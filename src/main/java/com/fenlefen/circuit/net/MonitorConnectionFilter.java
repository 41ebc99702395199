package com.fenlefen.circuit.net;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

/**
 * Filter that reads the HTTP response from the client transaction attached to the incoming request.
 */

public class MonitorConnectionFilter extends DefaultFilter {

    private static final String GUI_CLASS = "com.fenlefen.client.manager.filter.net.MonitorConnectionGUIFilter";

    private static final String PROC_CLASS = "com.fenlefen.circuit.net.MonitorConnectionProcessor";

    protected void setDefaultPropertyDefs() {
        // The processor reads the client transaction from the server transaction stored under
        // "http.client".
        reqProps.add(new PropDef("http.client", ServerTransaction.class));

        // These match the attributes that MonitorConnectionProcessor.buildReply puts on the
        // message.
        genProps.add(new PropDef("content.body", Body.class));
        genProps.add(new PropDef("http.headers", HeaderSet.class));
        genProps.add(new PropDef("http.response.status", Integer.TYPE));
        genProps.add(new PropDef("http.response.info", String.class));
        genProps.add(new PropDef("http.response.version", String.class));
    }

    /**
     * Returns the class of the message processor for this filter.
     */
    public Class getMessageProcessorClass() throws ClassNotFoundException {
        // The class is loaded by name at runtime, so renaming the processor class requires
        // updating PROC_CLASS.
        return Class.forName(PROC_CLASS);
    }

    /**
     * Returns the configuration panel for the filter.
     */
    public Class getConfigPanelClass() throws ClassNotFoundException {
        return Class.forName(GUI_CLASS);
    }

    public int getPossibleOutcomes() {
        return CAN_SUCCEED | CAN_FAIL;
    }

}
