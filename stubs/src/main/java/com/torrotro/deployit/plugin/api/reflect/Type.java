// Stand-in for the platform's type name: "prefix.Name", resolved against the type registry on demand.
package com.torrotro.deployit.plugin.api.reflect;

public final class Type {

    private static final String BASE_PACKAGE = "com.torrotro.";

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(Class<?> clazz) {
        return new Type(prefixOf(clazz.getPackageName()) + "." + clazz.getSimpleName());
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    private static String prefixOf(String packageName) {
        if (packageName.startsWith(BASE_PACKAGE)) {
            String rest = packageName.substring(BASE_PACKAGE.length());
            int dot = rest.indexOf('.');
            return dot < 0 ? rest : rest.substring(0, dot);
        }
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public boolean exists() {
        return TypeRegistry.get().find(this) != null;
    }

    public Descriptor getDescriptor() {
        return TypeRegistry.get().descriptor(this);
    }

    // Reflexive: a property declared with a base type itself counts as referring to that base type.
    public boolean isSubTypeOf(Type superType) {
        return getDescriptor().isAssignableTo(superType);
    }

    public String getPrefix() {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    public String getName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
