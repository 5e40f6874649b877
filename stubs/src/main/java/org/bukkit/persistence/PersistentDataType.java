// Stand-in for Bukkit's PersistentDataType: the byte type the pickaxe marker uses.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {

    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> complexType() {
        return complexType;
    }
}
