package com.fenlefen.jaxprovider;

import com.fenlefen.common.xml.XmlTransformerCache;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * The gateway's DOM document: a parsed org.w3c.dom.Document, to which every DOM call is passed,
 * with a content hash (so an XML body can tell whether the tree changed since it was parsed or
 * written), serialization and purge.
 */
public class Document implements org.w3c.dom.Document
{
    private final org.w3c.dom.Document dom;

    public Document(org.w3c.dom.Document dom)
    {
        this.dom = dom;
    }

    /**
     * Drops the tree's content.
     */
    public void purge()
    {
        Node n;
        while ((n = dom.getFirstChild()) != null)
            dom.removeChild(n);
    }

    /**
     * Serializes the document as XML in the charset (UTF-8 when null).
     */
    public void write(OutputStream os, String charset) throws IOException
    {
        XmlTransformerCache.CachedTransformer cache = null;
        try
        {
            cache = XmlTransformerCache.get();
            Transformer t = cache.transformer;
            if (charset != null)
                t.setOutputProperty("encoding", charset);
            t.setOutputProperty("method", "xml");
            t.transform(new DOMSource(dom), new StreamResult(os));
        }
        catch (Exception e)
        {
            throw new IOException("XML serialisation exception", e);
        }
        finally
        {
            if (cache != null)
                XmlTransformerCache.release(cache);
        }
    }

    /**
     * A hash of the whole tree: node types, names, namespaces, values and attributes.
     */
    public long getDocHash()
    {
        return hash(dom);
    }

    private static long hash(Node n)
    {
        long h = n.getNodeType();
        h = 31 * h + hash(n.getNodeName());
        h = 31 * h + hash(n.getNamespaceURI());
        h = 31 * h + hash(n.getNodeValue());
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null)
            for (int i = 0; i < attrs.getLength(); i++)
                h = 31 * h + hash(attrs.item(i));
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            h = 31 * h + hash(c);
        return h;
    }

    private static long hash(String s)
    {
        return s == null ? 0 : s.hashCode();
    }

    private static Node unwrap(Node n)
    {
        return n instanceof Document ? ((Document) n).dom : n;
    }

    // org.w3c.dom.Document, passed to the parsed document

    public DocumentType getDoctype() { return dom.getDoctype(); }
    public DOMImplementation getImplementation() { return dom.getImplementation(); }
    public Element getDocumentElement() { return dom.getDocumentElement(); }
    public Element createElement(String s) { return dom.createElement(s); }
    public DocumentFragment createDocumentFragment() { return dom.createDocumentFragment(); }
    public Text createTextNode(String s) { return dom.createTextNode(s); }
    public Comment createComment(String s) { return dom.createComment(s); }
    public CDATASection createCDATASection(String s) { return dom.createCDATASection(s); }
    public ProcessingInstruction createProcessingInstruction(String s0, String s1) { return dom.createProcessingInstruction(s0, s1); }
    public Attr createAttribute(String s) { return dom.createAttribute(s); }
    public EntityReference createEntityReference(String s) { return dom.createEntityReference(s); }
    public NodeList getElementsByTagName(String s) { return dom.getElementsByTagName(s); }
    public Node importNode(Node n0, boolean b1) { return dom.importNode(unwrap(n0), b1); }
    public Element createElementNS(String s0, String s1) { return dom.createElementNS(s0, s1); }
    public Attr createAttributeNS(String s0, String s1) { return dom.createAttributeNS(s0, s1); }
    public NodeList getElementsByTagNameNS(String s0, String s1) { return dom.getElementsByTagNameNS(s0, s1); }
    public Element getElementById(String s) { return dom.getElementById(s); }
    public String getInputEncoding() { return dom.getInputEncoding(); }
    public String getXmlEncoding() { return dom.getXmlEncoding(); }
    public boolean getXmlStandalone() { return dom.getXmlStandalone(); }
    public void setXmlStandalone(boolean b) { dom.setXmlStandalone(b); }
    public String getXmlVersion() { return dom.getXmlVersion(); }
    public void setXmlVersion(String s) { dom.setXmlVersion(s); }
    public boolean getStrictErrorChecking() { return dom.getStrictErrorChecking(); }
    public void setStrictErrorChecking(boolean b) { dom.setStrictErrorChecking(b); }
    public String getDocumentURI() { return dom.getDocumentURI(); }
    public void setDocumentURI(String s) { dom.setDocumentURI(s); }
    public Node adoptNode(Node n) { return dom.adoptNode(unwrap(n)); }
    public DOMConfiguration getDomConfig() { return dom.getDomConfig(); }
    public void normalizeDocument() { dom.normalizeDocument(); }
    public Node renameNode(Node n0, String s1, String s2) { return dom.renameNode(unwrap(n0), s1, s2); }
    public String getNodeName() { return dom.getNodeName(); }
    public String getNodeValue() { return dom.getNodeValue(); }
    public void setNodeValue(String s) { dom.setNodeValue(s); }
    public short getNodeType() { return dom.getNodeType(); }
    public Node getParentNode() { return dom.getParentNode(); }
    public NodeList getChildNodes() { return dom.getChildNodes(); }
    public Node getFirstChild() { return dom.getFirstChild(); }
    public Node getLastChild() { return dom.getLastChild(); }
    public Node getPreviousSibling() { return dom.getPreviousSibling(); }
    public Node getNextSibling() { return dom.getNextSibling(); }
    public NamedNodeMap getAttributes() { return dom.getAttributes(); }
    public org.w3c.dom.Document getOwnerDocument() { return dom.getOwnerDocument(); }
    public Node insertBefore(Node n0, Node n1) { return dom.insertBefore(unwrap(n0), unwrap(n1)); }
    public Node replaceChild(Node n0, Node n1) { return dom.replaceChild(unwrap(n0), unwrap(n1)); }
    public Node removeChild(Node n) { return dom.removeChild(unwrap(n)); }
    public Node appendChild(Node n) { return dom.appendChild(unwrap(n)); }
    public boolean hasChildNodes() { return dom.hasChildNodes(); }
    public Node cloneNode(boolean b) { return dom.cloneNode(b); }
    public void normalize() { dom.normalize(); }
    public boolean isSupported(String s0, String s1) { return dom.isSupported(s0, s1); }
    public String getNamespaceURI() { return dom.getNamespaceURI(); }
    public String getPrefix() { return dom.getPrefix(); }
    public void setPrefix(String s) { dom.setPrefix(s); }
    public String getLocalName() { return dom.getLocalName(); }
    public boolean hasAttributes() { return dom.hasAttributes(); }
    public String getBaseURI() { return dom.getBaseURI(); }
    public short compareDocumentPosition(Node n) { return dom.compareDocumentPosition(unwrap(n)); }
    public String getTextContent() { return dom.getTextContent(); }
    public void setTextContent(String s) { dom.setTextContent(s); }
    public boolean isSameNode(Node n) { return dom.isSameNode(unwrap(n)); }
    public String lookupPrefix(String s) { return dom.lookupPrefix(s); }
    public boolean isDefaultNamespace(String s) { return dom.isDefaultNamespace(s); }
    public String lookupNamespaceURI(String s) { return dom.lookupNamespaceURI(s); }
    public boolean isEqualNode(Node n) { return dom.isEqualNode(unwrap(n)); }
    public Object getFeature(String s0, String s1) { return dom.getFeature(s0, s1); }
    public Object setUserData(String s0, Object o1, UserDataHandler h2) { return dom.setUserData(s0, o1, h2); }
    public Object getUserData(String s) { return dom.getUserData(s); }
}
