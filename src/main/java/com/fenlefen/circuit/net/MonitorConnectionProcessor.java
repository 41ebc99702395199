/*
 * Completes an HTTP exchange by reading the upstream response from the client transaction attached
 * to the server transaction under http.client, then turns it into message properties for later
 * filters. Interim 100 responses are skipped, and any read failure aborts the circuit. In every
 * case a completion listener is registered that ends the client transaction on the server
 * transaction once the message finishes.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

public class MonitorConnectionProcessor extends MessageProcessor {

    public void detachFilter() {
    }

    /**
     * Publishes status, reason text and headers, and wraps the response content in a Body; the
     * version is always reported as 1.1, whatever the upstream sent.
     */
    protected void buildReply(Message msg, Response response) throws CircuitAbortException {
        msg.put("http.response.version", "1.1");
        msg.put("http.response.status", new Integer(response.code));
        msg.put("http.response.info", response.text);

        // If we have some content then create a content.body from the content, content-type and headers.
        HeaderSet bodyHeaders = response.headers.separateContentHeaders();
        // Stored after the content headers are separated, which happens first so that bodyHeaders
        // can describe the Body.
        msg.put("http.headers", response.headers);
        ContentType contentType = (ContentType) bodyHeaders.getParsed(ContentType.parser);
        // A response without a Content-Type is treated as application/octet-stream.
        if (contentType == null) contentType = Body.CT_APP_OCTET_STREAM;

        // A response with no content gives a null content.body rather than an empty Body.
        Body body = response.content != null ? Body.create(bodyHeaders, contentType, response.content) : null;

        msg.put("content.body", body);
    }

    public boolean invoke(Circuit circuit, Message msg) throws CircuitAbortException {
        ServerTransaction serverTransaction = (ServerTransaction) msg.get("http.client");
        assert serverTransaction != null;

        ClientTransaction clientTransaction = null;
        Response response = null;
        try {
            clientTransaction = serverTransaction.getClientTransaction();
            assert clientTransaction != null;

            // Loops past any number of 100 Continue responses, so only the final response is
            // reported.
            do {
                response = clientTransaction.readResponse();
            } while (response.code == 100); // skip interim 100 Continue responses
        } catch (Throwable t) {
            // Throwable is caught, so runtime errors and failed assertions are also reported as a
            // closed connection.
            throw new CircuitAbortException("connection closed", t);
        } finally {
            // The listener is registered in finally, so the client transaction is ended when the
            // message completes, even after a failed read.
            final ClientTransaction completeClientTransaction = clientTransaction;
            final ServerTransaction completeServerTransaction = serverTransaction;
            msg.addMessageListener(new MessageListenerAdapter() {

                public void onMessageCompletion(Message msg) {
                    completeServerTransaction.endClientTransaction(completeClientTransaction);
                }
            });

        }

        buildReply(msg, response);
        return true;
    }

}
