// Stand-in for the platform's type registry: finds the Java and synthetic configuration item types once, on first use.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class TypeRegistry {

    private static final Logger logger = LoggerFactory.getLogger(TypeRegistry.class);

    private static final String SCANNED_PACKAGE = "com.torrotro";
    private static final String SYNTHETIC_RESOURCE = "synthetic.xml";

    private final ClassLoader classLoader;
    private final Map<Type, Descriptor> descriptors = new HashMap<>();

    // The holder's class initialisation makes the one-time load thread-safe. Loading never initialises the
    // scanned classes, so no class initialiser can reach back into a registry that is still being built.
    private static final class Holder {
        static final TypeRegistry INSTANCE = new TypeRegistry(ClassUtils.getDefaultClassLoader());
    }

    private TypeRegistry(ClassLoader classLoader) {
        this.classLoader = classLoader;
        scanJavaTypes();
        readSyntheticTypes();
    }

    static TypeRegistry get() {
        return Holder.INSTANCE;
    }

    Descriptor find(Type type) {
        return descriptors.get(type);
    }

    Descriptor descriptor(Type type) {
        Descriptor descriptor = descriptors.get(type);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type " + type);
        }
        return descriptor;
    }

    private void scanJavaTypes() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // Abstract classes are types too; only interfaces are left out.
                return beanDefinition.getMetadata().isIndependent() && !beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.setResourceLoader(new DefaultResourceLoader(classLoader));
        scanner.addIncludeFilter(new AssignableTypeFilter(ConfigurationItem.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents(SCANNED_PACKAGE)) {
            Class<?> clazz = ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader);
            registerJava(clazz.asSubclass(ConfigurationItem.class));
        }
    }

    private Descriptor registerJava(Class<? extends ConfigurationItem> clazz) {
        Type type = Type.valueOf(clazz);
        Descriptor existing = descriptors.get(type);
        if (existing != null) {
            if (existing.getJavaClass() != clazz) {
                throw new IllegalStateException(String.format("Type %s is defined by both %s and %s",
                        type, existing.getJavaClass().getName(), clazz.getName()));
            }
            return existing;
        }
        Descriptor superDescriptor = null;
        Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();
        Class<?> superclass = clazz.getSuperclass();
        if (superclass != null && ConfigurationItem.class.isAssignableFrom(superclass)) {
            superDescriptor = registerJava(superclass.asSubclass(ConfigurationItem.class));
            properties.putAll(superDescriptor.properties());
        }
        for (Field field : clazz.getDeclaredFields()) {
            Property property = field.getAnnotation(Property.class);
            if (property != null && !Modifier.isStatic(field.getModifiers())) {
                properties.put(field.getName(), fieldProperty(field, property));
            }
        }
        Descriptor descriptor = new Descriptor(type, superDescriptor, clazz, Modifier.isAbstract(clazz.getModifiers()), properties);
        descriptors.put(type, descriptor);
        return descriptor;
    }

    private static PropertyDescriptor fieldProperty(Field field, Property property) {
        Class<?> raw = field.getType();
        Class<?> element = Collection.class.isAssignableFrom(raw) ? ResolvableType.forField(field).asCollection().resolveGeneric(0) : raw;
        PropertyKind kind = kindOf(field, raw, element);
        boolean ci = kind == PropertyKind.CI || kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.SET_OF_CI;
        String defaultValue = property.defaultValue().isEmpty() ? null : property.defaultValue();
        return new PropertyDescriptor(field.getName(), kind, property.category(), property.password(), property.required(),
                defaultValue, ci ? Type.valueOf(element) : null, property.asContainment(), field, false);
    }

    private static PropertyKind kindOf(Field field, Class<?> raw, Class<?> element) {
        if (raw == String.class) {
            return PropertyKind.STRING;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return PropertyKind.BOOLEAN;
        }
        if (raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class) {
            return PropertyKind.INTEGER;
        }
        if (Date.class.isAssignableFrom(raw)) {
            return PropertyKind.DATE;
        }
        if (raw.isEnum()) {
            return PropertyKind.ENUM;
        }
        if (ConfigurationItem.class.isAssignableFrom(raw)) {
            return PropertyKind.CI;
        }
        boolean list = List.class.isAssignableFrom(raw);
        if (list || Set.class.isAssignableFrom(raw)) {
            if (element == String.class) {
                return list ? PropertyKind.LIST_OF_STRING : PropertyKind.SET_OF_STRING;
            }
            if (element != null && ConfigurationItem.class.isAssignableFrom(element)) {
                return list ? PropertyKind.LIST_OF_CI : PropertyKind.SET_OF_CI;
            }
        }
        if (Map.class.isAssignableFrom(raw)) {
            ResolvableType map = ResolvableType.forField(field).asMap();
            if (map.resolveGeneric(0) == String.class && map.resolveGeneric(1) == String.class) {
                return PropertyKind.MAP_STRING_STRING;
            }
        }
        throw new IllegalStateException(String.format("Property %s.%s has a type that no property kind covers: %s",
                field.getDeclaringClass().getName(), field.getName(), field.getGenericType()));
    }

    private void readSyntheticTypes() {
        Map<String, Element> pending = new LinkedHashMap<>();
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Enumeration<URL> resources = classLoader.getResources(SYNTHETIC_RESOURCE);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream in = url.openStream()) {
                    for (Element typeElement : children(builder.parse(in).getDocumentElement(), "type")) {
                        String name = typeElement.getAttribute("type");
                        if (pending.put(name, typeElement) != null || descriptors.containsKey(Type.valueOf(name))) {
                            throw new IllegalStateException(String.format("Type %s is defined twice (again in %s)", name, url));
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Cannot read " + SYNTHETIC_RESOURCE, e);
        }
        while (!pending.isEmpty()) {
            registerSynthetic(pending.keySet().iterator().next(), pending);
        }
    }

    private Descriptor registerSynthetic(String name, Map<String, Element> pending) {
        Element typeElement = pending.remove(name);
        String superName = typeElement.getAttribute("extends");
        Descriptor superDescriptor = descriptors.get(Type.valueOf(superName));
        if (superDescriptor == null && pending.containsKey(superName)) {
            superDescriptor = registerSynthetic(superName, pending);
        }
        if (superDescriptor == null) {
            // Left out rather than failing every type: items of a plugin whose base is missing read as unknown types.
            logger.warn("Synthetic type {} extends unknown type {} and is not registered", name, superName);
            return null;
        }
        Map<String, PropertyDescriptor> properties = new LinkedHashMap<>(superDescriptor.properties());
        for (Element propertyElement : children(typeElement, "property")) {
            String propertyName = propertyElement.getAttribute("name");
            properties.put(propertyName, syntheticProperty(propertyElement, properties.get(propertyName)));
        }
        Type type = Type.valueOf(name);
        Descriptor descriptor = new Descriptor(type, superDescriptor, superDescriptor.getJavaClass(),
                Boolean.parseBoolean(typeElement.getAttribute("virtual")), properties);
        descriptors.put(type, descriptor);
        return descriptor;
    }

    // A property redefined in synthetic.xml keeps what it does not restate, including the Java field holding it.
    private static PropertyDescriptor syntheticProperty(Element element, PropertyDescriptor inherited) {
        boolean redefined = inherited != null;
        String kind = attribute(element, "kind", redefined ? inherited.getKind().name() : "string");
        String referencedType = attribute(element, "referenced-type",
                redefined && inherited.getReferencedType() != null ? inherited.getReferencedType().toString() : null);
        return new PropertyDescriptor(
                element.getAttribute("name"),
                PropertyKind.valueOf(kind.toUpperCase(Locale.ROOT)),
                attribute(element, "category", redefined ? inherited.getCategory() : ""),
                Boolean.parseBoolean(attribute(element, "password", String.valueOf(redefined && inherited.isPassword()))),
                Boolean.parseBoolean(attribute(element, "required", String.valueOf(redefined && inherited.isRequired()))),
                attribute(element, "default", redefined ? inherited.getDefaultValue() : null),
                referencedType == null ? null : Type.valueOf(referencedType),
                Boolean.parseBoolean(attribute(element, "as-containment", String.valueOf(redefined && inherited.isAsContainment()))),
                redefined ? inherited.field() : null,
                true);
    }

    private static String attribute(Element element, String name, String fallback) {
        return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
