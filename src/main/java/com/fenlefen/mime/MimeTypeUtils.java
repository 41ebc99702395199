package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.StringTree;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.text.ParseException;

/**
 * Utility methods for message body.
 *
 */
public abstract class MimeTypeUtils {
    /**
     * Test whether the {@link ContentType} of a {@link Body} is allowed or not. 
     * <p>
     * A white-list is associated to a set of ContentTypes that we consider
     * to be allowed: any content type not matching this list is considered
     * not allowed.
     * <p>
     * A black-list is associated to a set of ContentTypes that we consider
     * to be not allowed (and any type that is not in this list is considered
     * allowed).
     * {@link StringTree} is used to encode allowed and not allowed types (so that <code>text/*</code> allows
     * any type in the <code>text</code> type.
     * <p>
     * For instance a policy configured to allow only the text and xml content types
     * will use a <code>true</code> value for the allow parameter of this method,
     * with a {@link StringTree} string tree containing the (at least) 
     * "text" and "xml" entries.
     * 
     * @param body the body to test
     * @param types {@link StringTree} representating the set of allowed or not allowed mime types 
     * @param allow true for a white-list tree, false for a black-list.
     * @return true iff the content type is compatible with the stringtree
     * 
     * @throws IOException if the body cannot be loaded
     * 
     * @see StringTree
     */
    public static boolean testContentTypes(Body body, StringTree<String> types, boolean allow)
            throws IOException {

        boolean found = false;
        ContentType bodyType = body.getContentType();
        found = bodyType.matches(types);

        // Recurse into the parts when the compound's own type does not give the wanted answer, or
        // when containsOnly reports that the tree holds more than this type's main type plus a
        // slash (for instance "multipart/"). Otherwise the compound's own result stands.
        if (body instanceof CompoundBody && (
        // Here we are in the case of a white list,
        // (if we see an unauthorized mime-type, whatever it's immediate
        // parent mime-type, we refuse it)
        (allow != found) ||

        // Here we are in the case of a black list, (if we see a compound
        // type, and all subtypes are under the compound
        // type, we reject
                (!types.containsOnly(bodyType.getMainType() + SLASH_DELIM)))) {
            // Compound, check also the sub-bodies
            return testContentTypes((CompoundBody) body, types, allow);

        }
        if (Trace.isDebugEnabled())
            Trace.debug("Verify " + body.getContentType().getType() + " MIME type is " + (allow ? "" : "not ") + "allowed: " + (allow == found));

        // A white list needs a match and a black list needs no match. For example, with
        // allow=false and found=true the body is refused.
        return (allow == found);
    }


    /**
     * see testContentTypes(Body, StringTree(String),boolean)
     */
    public static boolean testContentTypes(CompoundBody cbody, StringTree<String> types, boolean allow) throws IOException {
        return testContentTypes(cbody, types, allow, true);
    }

    /**
     * With strict set, the first part that fails ends the check. Without it, the loop goes on, and
     * a white list then needs at least one passing part.
     */
    public static boolean testContentTypes(CompoundBody cbody, StringTree<String> types, boolean allow, boolean strict) throws IOException {
        if (Trace.isDebugEnabled()) Trace.debug("Verify " + cbody.getContentType().getType() + " compound MIME type is " + (allow ? "" : "not ") + "allowed...");
        boolean oneTested = false;
        for (Body body : cbody.getParts()) {
            boolean res = testContentTypes(body, types, allow);
            oneTested = oneTested || res;
            if (strict && !res)
                return false;

            // XOP parts carry their payload type in the "type" parameter, which defaults to ""
            // when absent. A mismatch with the list kind fails the whole compound, even when
            // strict is false.
            if (body.getContentType().getType().equals(Body.CT_XOP_APPLICATION_XML.getType())) {
                boolean xopMatch = false;

                // check also for the mime types within the xop type
                // the mime type for the subpart is in the type attribute
                String subType = (String) (body.getContentType().getOrDefault("type", ""));
                if (types.find(subType) != null) {
                    xopMatch = true;
                }

                if (allow != xopMatch)
                    return false;
            }
        }

        // A white list fails when no part passed, which includes a compound with no parts.
        if (!oneTested && allow)
            return false;

        // A black list accepts an empty compound, or any compound whose parts were all accepted.
        return !allow || cbody.getPartsCount() > 0;
    }
    static final String SLASH_DELIM = "/";

    /**
     * return the MTOM version if applicable. 
     * @param m Message
     * @return null if not a MTOM message, "1.1" if MTOM 1.1 or "1.2" if MTOM 1.2
     */
    public static String getMTOMVersion(Message m) {
        try {
            // The MTOM constants are parsed on every call to read their parameters. A
            // ParseException makes the method return null.
            ContentType mtom1_1 = (ContentType) ContentType.PARSER.parse(Multipart.CT_MTOM11.toString());
            ContentType mtom1_2 = (ContentType) ContentType.PARSER.parse(Multipart.CT_MTOM12.toString());
            ContentType bodyType = ((Body) m.get("content.body")).getContentType();
            // Only a Multipart body qualifies, and its "type" parameter must be contained in the
            // MTOM one. start-info is then compared case-insensitively: "text/xml" gives "1.1" and
            // "application/soap+xml" gives "1.2".
            if ((m.get("content.body")) instanceof Multipart && bodyType.get("type") != null && ((String) mtom1_1.get("type")).contains((CharSequence) bodyType.get("type"))) {
                if (((String) mtom1_1.get("start-info")).equalsIgnoreCase((String) bodyType.get("start-info")))
                    return "1.1";
                else if (((String) mtom1_2.get("start-info")).equalsIgnoreCase((String) bodyType.get("start-info")))
                    return "1.2";
                else return null;

            } else
                return null;
        } catch (ParseException pe) {
            //we do nothing if the Content-Type header is not parsable
            Trace.debug("Unable to parse MTOM Content-Type.");
            return null;
        }
    }

    /**
     * returns true if the request is a SOAP message, based on the SOAP header or the Content-Type of the body.
     * @param b body
     * @param m Message
     * @return boolean
     */
    public static boolean isSoapMessage(XMLBody b, Message m) {

        String requestAction = null;
        String requestContentType = b.getContentType().getType();
        HeaderSet headers = (HeaderSet) m.get("http.headers");
        boolean isSoapMessage = false;

        //headers are not available if it's the response to a SOAP HTTP request
        if (headers != null) {
            // Any SOAPAction header marks SOAP, whatever its value.
            requestAction = headers.getHeader("SOAPAction");
        }

        // Either the SOAP content type or a SOAPAction header is enough on its own.
        if ((requestContentType.equals(Body.CT_APPLICATION_SOAP_XML.getType()))
                || (requestAction != null)) {
            isSoapMessage = true;
        }

        return isSoapMessage;
    }
}
