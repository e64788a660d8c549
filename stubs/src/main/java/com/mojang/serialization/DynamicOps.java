// Stand-in for DataFixerUpper's DynamicOps: a marker; every stand-in codec works on NBT tags only.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
