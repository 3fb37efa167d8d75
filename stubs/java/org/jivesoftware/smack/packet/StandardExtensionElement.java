// Stand-in for Smack's StandardExtensionElement (the one class Smack 4.1.9, which the build uses, lacks):
// an extension element with a name, a namespace, attributes, text and child elements, built with
// builder(name, namespace) and written as XML by toXML().
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandardExtensionElement implements ExtensionElement {
    private final String name;
    private final String namespace;
    private final Map<String, String> attributes;
    private final String text;
    private final List<StandardExtensionElement> elements;

    private StandardExtensionElement(String name, String namespace, Map<String, String> attributes,
                                     String text, List<StandardExtensionElement> elements) {
        this.name = name;
        this.namespace = namespace;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        this.text = text;
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    public static Builder builder(String name, String namespace) {
        return new Builder(name, namespace);
    }

    @Override
    public String getElementName() {
        return name;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    public List<StandardExtensionElement> getElements() {
        return elements;
    }

    @Override
    public XmlStringBuilder toXML() {
        return toXML(null);
    }

    private XmlStringBuilder toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(name);
        if (namespace != null && !namespace.equals(enclosingNamespace)) {
            xml.xmlnsAttribute(namespace);
        }
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            xml.attribute(a.getKey(), a.getValue());
        }
        if (text == null && elements.isEmpty()) {
            xml.closeEmptyElement();
            return xml;
        }
        xml.rightAngleBracket();
        if (text != null) {
            xml.escape(text);
        }
        for (StandardExtensionElement child : elements) {
            xml.append(child.toXML(namespace));
        }
        xml.closeElement(name);
        return xml;
    }

    public static final class Builder {
        private final String name;
        private final String namespace;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private String text;
        private final List<StandardExtensionElement> elements = new ArrayList<>();

        private Builder(String name, String namespace) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name must not be empty");
            }
            this.name = name;
            // A null namespace is accepted here, and toXML then writes no xmlns attribute, unlike
            // Smack, which rejects a null or empty namespace when the element is built.
            this.namespace = namespace;
        }

        public Builder addAttribute(String name, String value) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("attribute name must not be empty");
            }
            attributes.put(name, value == null ? "" : value);
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder addElement(StandardExtensionElement element) {
            elements.add(element);
            return this;
        }

        public StandardExtensionElement build() {
            return new StandardExtensionElement(name, namespace, attributes, text, elements);
        }
    }
}
