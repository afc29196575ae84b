/*
 * Builds one shared Jackson mapper that writes each configuration item as its id, its type name
 * and the non-null properties its type descriptor lists. It reads items back by creating the type
 * named in "type" and setting each described property from the JSON. A custom Deserializers lookup
 * serves every subclass of ConfigurationItem and knows the class the caller asked for. Deep copies
 * and the tree conversions used by the repositories all go through this one mapper.
 */
package com.torrotro.xlrelease.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;

import java.io.IOException;

/**
 * The one JSON mapping of configuration items: an object with "id", "type" and the properties of that type, child
 * items nested, dates in ISO-8601. Deep copies go through it too.
 */
public final class CiJson {

    /**
     * Built once when the class loads and shared by every caller; a Jackson ObjectMapper can be
     * used from many threads once it is configured.
     */
    private static final ObjectMapper MAPPER = createMapper();

    private CiJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Each call returns a new mapper with the same setup, so changing its settings leaves MAPPER
     * as it was.
     */
    public static ObjectMapper createMapper() {
        // The subclass adds a Deserializers lookup in setupModule. That lookup is asked for every
        // requested type and so can serve any subclass of ConfigurationItem, passing on the
        // declared class.
        SimpleModule module = new SimpleModule("configuration-items") {
            @Override
            public void setupModule(SetupContext context) {
                super.setupModule(context);
                context.addDeserializers(new CiDeserializers());
            }
        };
        // Jackson's simple serializer lookup also matches subclasses and implementations, so every
        // item type goes through CiSerializer.
        module.addSerializer(ConfigurationItem.class, new CiSerializer());
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Without this, an object with no readable properties would make serialization throw
        // instead of writing an empty object.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Unknown members are skipped for ordinary beans; CiDeserializer never looks at names
        // outside the descriptor anyway.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * A deep copy of the value, of the same runtime type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T value) {
        // A null value gives back null, without touching the mapper.
        if (value == null) {
            return null;
        }
        try {
            // The tree is read back as value.getClass(). For an item, the written "type" decides
            // what is created, and it must fit that runtime class.
            return (T) MAPPER.treeToValue(MAPPER.valueToTree(value), value.getClass());
        } catch (IOException e) {
            throw new IllegalStateException("Could not copy " + value, e);
        }
    }

    public static JsonNode toTree(Object value) {
        return MAPPER.valueToTree(value);
    }

    public static <T> T fromTree(JsonNode node, Class<T> type) {
        try {
            return MAPPER.treeToValue(node, type);
        } catch (IOException e) {
            // Read failures become unchecked, keeping Jackson's message, so callers need no
            // IOException handling.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static class CiSerializer extends StdSerializer<ConfigurationItem> {

        CiSerializer() {
            super(ConfigurationItem.class);
        }

        @Override
        public void serialize(ConfigurationItem ci, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // Id and type come first; reading does not depend on this order, because the
            // deserializer reads the whole object as a tree first.
            gen.writeStringField("id", ci.getId());
            gen.writeStringField("type", ci.getType().toString());
            // Only properties in the type's descriptor are written, in descriptor order. A null
            // property is left out, so reading it back keeps whatever newInstance set.
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(ci);
                if (value != null) {
                    gen.writeFieldName(pd.getName());
                    // Values go back through the provider, so child items nested in lists or sets
                    // are written by this serializer again, as nested objects.
                    provider.defaultSerializeValue(value, gen);
                }
            }
            gen.writeEndObject();
        }
    }

    private static class CiDeserializers extends Deserializers.Base {
        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) {
            // Returning null for other types lets Jackson fall back to its own bean deserializers.
            if (ConfigurationItem.class.isAssignableFrom(type.getRawClass())) {
                // A new deserializer is made for each lookup because it has to carry the declared
                // class, which the type check uses.
                return new CiDeserializer(type.getRawClass());
            }
            return null;
        }
    }

    private static class CiDeserializer extends JsonDeserializer<ConfigurationItem> {
        private final Class<?> declaredClass;

        CiDeserializer(Class<?> declaredClass) {
            this.declaredClass = declaredClass;
        }

        @Override
        public ConfigurationItem deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // The whole object is read as a tree first, so "type" can be looked at before any
            // property, wherever it sits in the JSON.
            JsonNode node = parser.getCodec().readTree(parser);
            // A missing or null "type" falls back to the declared class. For example,
            // {"id":"Applications/Release1"} read as Release.class is created as the Release type.
            Type type = node.hasNonNull("type") ? Type.valueOf(node.get("type").asText()) : Type.valueOf(declaredClass);
            // The named type must exist and its Java class must fit the declared class; a Phase
            // type read where a Release is expected throws here.
            if (!type.exists() || !declaredClass.isAssignableFrom(type.getDescriptor().getJavaClass())) {
                throw new IllegalArgumentException(String.format("Unknown type '%s' where %s is expected", type, Type.valueOf(declaredClass)));
            }
            // A missing or null "id" creates the item with a null id.
            ConfigurationItem ci = type.getDescriptor().newInstance(node.hasNonNull("id") ? node.get("id").asText() : null);
            for (PropertyDescriptor pd : type.getDescriptor().getPropertyDescriptors()) {
                JsonNode value = node.get(pd.getName());
                // Absent members and explicit nulls are both skipped, so the property keeps the
                // value newInstance gave it.
                if (value != null && !value.isNull()) {
                    // The generic type is used so that the elements of a list of items are read as
                    // items, each through this deserializer.
                    JavaType javaType = context.getTypeFactory().constructType(pd.getGenericType());
                    try (JsonParser valueParser = value.traverse(parser.getCodec())) {
                        // A parser made by traverse starts before the first token; without
                        // nextToken, readValue would have no current token to read.
                        valueParser.nextToken();
                        pd.set(ci, context.readValue(valueParser, javaType));
                    }
                }
            }
            // linkChildren is called only after every property has been set, so it sees all the
            // children read above.
            if (ci instanceof Release) {
                ((Release) ci).linkChildren();
            }
            return ci;
        }
    }
}
