package obrolio.common.config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A configuration kept as an XML file of nested elements, each value addressed by its element
 * path, e.g. "/obrolio/mydoc/doc/path". The default document is a classpath resource with the
 * file's name (e.g. "ConfigMydoc.xml") shipped beside the subclass; it is used as long as the file
 * does not exist. An existing file must hold every element of the default document.
 */
public abstract class XMLConfigFile {

    /**
     * The configuration file cannot be read, or it lacks elements the default document has.
     */
    public static class ConfigMismatchException extends Exception {

        public ConfigMismatchException(String message) {
            super(message);
        }

        public ConfigMismatchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final File file;
    private final Document doc;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XMLConfigFile(String file) throws ConfigMismatchException {
        this.file = new File(file);
        Document template = loadTemplate(this.file.getName());
        if (!this.file.exists()) {
            if (template == null) {
                throw new ConfigMismatchException("No default configuration " + this.file.getName());
            }
            doc = template;
            return;
        }
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(this.file);
        } catch (Exception ex) {
            throw new ConfigMismatchException("Cannot read " + this.file, ex);
        }
        if (template != null) {
            checkElements(template.getDocumentElement(), "");
        }
    }

    private Document loadTemplate(String name) throws ConfigMismatchException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            in = getClass().getResourceAsStream("/" + name);
        }
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception ex) {
            throw new ConfigMismatchException("Cannot read default configuration " + name, ex);
        }
    }

    /**
     * Every element path of the default document must be found in the file.
     */
    private void checkElements(Node element, String parentPath) throws ConfigMismatchException {
        String path = parentPath + "/" + element.getNodeName();
        if (findNode(path) == null) {
            throw new ConfigMismatchException(file + " has no element " + path);
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                checkElements(children.item(i), path);
            }
        }
    }

    private Node findNode(String path) {
        try {
            return (Node) xpath.evaluate(path, doc, XPathConstants.NODE);
        } catch (XPathExpressionException ex) {
            throw new IllegalArgumentException("Bad config path " + path, ex);
        }
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * The element's text without surrounding blanks; null when there is no such element.
     */
    public String getNodeValue(String path) {
        Node node = findNode(path);
        return node == null ? null : node.getTextContent().trim();
    }

    public void setNodeValue(String path, String value) {
        Node node = findNode(path);
        if (node == null) {
            throw new IllegalArgumentException("No config element " + path);
        }
        node.setTextContent(value);
    }

    public Path getAsPath(String path) {
        return Paths.get(getNodeValue(path));
    }

    public void writeToFile() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot write " + file, ex);
        }
    }
}
