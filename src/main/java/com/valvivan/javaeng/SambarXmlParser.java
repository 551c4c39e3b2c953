package com.valvivan.javaeng;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Reads a deployment descriptor such as WEB-INF/web.xml into a tree of Nodes, on the JDK's own
 * XML parser. The DTD named by the DOCTYPE is never fetched.
 */
class SambarXmlParser {

    public Node parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // An external DTD or entity reads as empty.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return new Node(builder.parse(file).getDocumentElement());
    }

    /**
     * One element. Its iterators hand out the element children as Nodes.
     */
    public static class Node {
        private final Element element;

        Node(Element element) {
            this.element = element;
        }

        public String getTag() {
            return element.getTagName();
        }

        public Iterator iterator() {
            return iterator(null);
        }

        /**
         * The element children with this tag, or all of them when tag is null.
         */
        public Iterator iterator(String tag) {
            Vector children = new Vector();
            NodeList list = element.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i) instanceof Element) {
                    Element child = (Element) list.item(i);
                    if (tag == null || tag.equals(child.getTagName()))
                        children.addElement(new Node(child));
                }
            }
            return children.iterator();
        }

        public Node get(String tag) {
            Iterator i = iterator(tag);
            return i.hasNext() ? (Node) i.next() : null;
        }

        /**
         * The text of the first child with this tag, or null when there is none.
         */
        public String getString(String tag, boolean deep, boolean trim) {
            Node child = get(tag);
            return child == null ? null : child.toString(deep, trim);
        }

        /**
         * The element's own text, or with deep the text of all its descendants too.
         */
        public String toString(boolean deep, boolean trim) {
            String text;
            if (deep) {
                text = element.getTextContent();
            } else {
                StringBuffer buf = new StringBuffer();
                NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i) instanceof Text)
                        buf.append(list.item(i).getNodeValue());
                }
                text = buf.toString();
            }
            return trim ? text.trim() : text;
        }

        public String toString() {
            return "<" + getTag() + ">";
        }
    }
}
