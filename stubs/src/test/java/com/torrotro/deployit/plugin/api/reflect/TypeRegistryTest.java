// Tests of the platform stand-in's type registry: naming, Java and synthetic types, property access.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.stubtest.BaseGreeting;
import com.torrotro.stubtest.Greeting;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeRegistryTest {

    private static final Type GREETING = Type.valueOf(Greeting.class);
    private static final Type LOUD = Type.valueOf("stubtest.LoudGreeting");

    @Test
    void namesJavaTypesByPackageSegmentAndSimpleName() {
        assertEquals("stubtest.Greeting", GREETING.toString());
        assertEquals("stubtest", GREETING.getPrefix());
        assertEquals("Greeting", GREETING.getName());
        assertEquals(Type.valueOf("stubtest.Greeting"), GREETING);
        assertEquals("deployit.BaseConfigurationItem", Type.valueOf(BaseConfigurationItem.class).toString());
    }

    @Test
    void readsAnnotatedFieldsSuperclassFirst() {
        Descriptor descriptor = GREETING.getDescriptor();
        assertEquals(List.of("message", "count", "secret", "tags", "related"), names(descriptor));
        assertEquals(PropertyKind.INTEGER, descriptor.getPropertyDescriptor("count").getKind());
        assertEquals(PropertyKind.LIST_OF_STRING, descriptor.getPropertyDescriptor("tags").getKind());
        assertEquals(PropertyKind.SET_OF_CI, descriptor.getPropertyDescriptor("related").getKind());
        assertEquals(GREETING, descriptor.getPropertyDescriptor("related").getReferencedType());
        assertNull(descriptor.getPropertyDescriptor("notAProperty"));
        assertTrue(Type.valueOf(BaseGreeting.class).getDescriptor().isVirtual());
        assertTrue(GREETING.isSubTypeOf(Type.valueOf(BaseGreeting.class)));
        assertFalse(Type.valueOf(BaseGreeting.class).isSubTypeOf(GREETING));
    }

    @Test
    void syntheticTypeInstantiatesItsJavaClassWithDefaults() {
        Descriptor loud = LOUD.getDescriptor();
        assertEquals(GREETING, loud.getSuperType());
        assertEquals(List.of("message", "count", "secret", "tags", "related", "volume", "shout"), names(loud));
        Greeting greeting = loud.newInstance("Applications/Greeting1");
        assertEquals(LOUD, greeting.getType());
        assertEquals("Applications/Greeting1", greeting.getId());
        assertEquals(11, (Integer) greeting.getProperty("volume"));
        assertEquals(2, (Integer) greeting.getProperty("count"));
        assertEquals(int.class, loud.getPropertyDescriptor("count").getGenericType());

        Type louder = Type.valueOf("stubtest.LouderGreeting");
        assertTrue(louder.getDescriptor().isVirtual());
        assertTrue(louder.isSubTypeOf(GREETING));
    }

    @Test
    void syntheticPropertyIsReadAndWrittenByName() {
        Greeting greeting = LOUD.getDescriptor().newInstance("Applications/Greeting2");
        greeting.setProperty("shout", "true");
        assertEquals(Boolean.TRUE, greeting.getProperty("shout"));
        greeting.setProperty("tags", "a, b");
        assertEquals(List.of("a", "b"), greeting.getProperty("tags"));
        assertTrue(greeting.hasProperty("volume"));
        assertFalse(new Greeting().hasProperty("volume"));
    }

    @Test
    void unknownTypesDoNotExist() {
        assertTrue(GREETING.exists());
        assertFalse(Type.valueOf("stubtest.Missing").exists());
        assertFalse(Type.valueOf("stubtest.Orphan").exists());
    }

    private static List<String> names(Descriptor descriptor) {
        return descriptor.getPropertyDescriptors().stream().map(PropertyDescriptor::getName).collect(Collectors.toList());
    }
}
