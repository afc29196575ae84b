// Stand-in for the platform's property descriptor: reads and writes one property, a Java field or a synthetic value.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ReflectionUtils;

public class PropertyDescriptor {

    // BaseConfigurationItem keeps synthetic values in a private map so that its public surface stays the item API.
    private static final Field SYNTHETIC_VALUES = ReflectionUtils.findField(BaseConfigurationItem.class, "syntheticValues");

    static {
        ReflectionUtils.makeAccessible(SYNTHETIC_VALUES);
    }

    private static final Set<PropertyKind> CONVERTED_FROM_TEXT = EnumSet.of(PropertyKind.BOOLEAN, PropertyKind.INTEGER,
            PropertyKind.ENUM, PropertyKind.SET_OF_STRING, PropertyKind.LIST_OF_STRING);

    private final String name;
    private final PropertyKind kind;
    private final String category;
    private final boolean password;
    private final boolean required;
    private final String defaultValue;
    private final Type referencedType;
    private final boolean asContainment;
    private final Field field;
    private final boolean synthetic;

    PropertyDescriptor(String name, PropertyKind kind, String category, boolean password, boolean required,
                       String defaultValue, Type referencedType, boolean asContainment, Field field, boolean synthetic) {
        this.name = name;
        this.kind = kind;
        this.category = category;
        this.password = password;
        this.required = required;
        this.defaultValue = defaultValue;
        this.referencedType = referencedType;
        this.asContainment = asContainment;
        this.field = field;
        this.synthetic = synthetic;
        if (field != null) {
            ReflectionUtils.makeAccessible(field);
        }
    }

    public String getName() {
        return name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public String getCategory() {
        return category;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public java.lang.reflect.Type getGenericType() {
        if (field != null) {
            return field.getGenericType();
        }
        switch (kind) {
            case BOOLEAN:
                return Boolean.class;
            case INTEGER:
                return Integer.class;
            case DATE:
                return Date.class;
            case CI:
                return referencedClass();
            case SET_OF_STRING:
                return ResolvableType.forClassWithGenerics(Set.class, String.class).getType();
            case LIST_OF_STRING:
                return ResolvableType.forClassWithGenerics(List.class, String.class).getType();
            case MAP_STRING_STRING:
                return ResolvableType.forClassWithGenerics(Map.class, String.class, String.class).getType();
            case SET_OF_CI:
                return ResolvableType.forClassWithGenerics(Set.class, referencedClass()).getType();
            case LIST_OF_CI:
                return ResolvableType.forClassWithGenerics(List.class, referencedClass()).getType();
            default:
                return String.class;
        }
    }

    private Class<?> referencedClass() {
        return referencedType == null ? ConfigurationItem.class : referencedType.getDescriptor().getJavaClass();
    }

    public Object get(Object ci) {
        return field != null ? ReflectionUtils.getField(field, ci) : syntheticValues(ci).get(name);
    }

    public void set(Object ci, Object value) {
        Object converted = fromText(value);
        if (field != null) {
            ReflectionUtils.setField(field, ci, converted);
        } else {
            syntheticValues(ci).put(name, converted);
        }
    }

    // Values from XML defaults, forms and scripts arrive as text.
    private Object fromText(Object value) {
        if (value instanceof String && CONVERTED_FROM_TEXT.contains(kind)) {
            TypeDescriptor target = new TypeDescriptor(ResolvableType.forType(getGenericType()), null, null);
            return DefaultConversionService.getSharedInstance().convert(value, TypeDescriptor.valueOf(String.class), target);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> syntheticValues(Object ci) {
        return (Map<String, Object>) ReflectionUtils.getField(SYNTHETIC_VALUES, ci);
    }

    Field field() {
        return field;
    }

    boolean isSynthetic() {
        return synthetic;
    }
}
