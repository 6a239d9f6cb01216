package com.rendavik.data.types;

import java.math.BigInteger;

/**
 * Big Int element type.
 * Represents an arbitrarily large integer
 */
public record FBigInteger(String name, BigInteger value) implements DataElement {
}
