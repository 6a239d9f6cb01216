/*
 * Holds immutable serializer settings built through a Lombok builder, with defaults for nesting
 * depth, indent width, tab use, output size cap and an optional base directory; validate checks
 * the three numeric limits and throws IllegalArgumentException on the first one out of range.
 */
package com.rendavik.data.serializer.config;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

/**
 * Configuration for serializer behavior.
 */
@Builder
@Getter
public final class SerializerConfig {

    // Language limits
    @Builder.Default
    private final int maxDepth = 100;

    // Formatting options
    @Builder.Default
    private final int indentSize = 4;

    @Builder.Default
    private final boolean useTabIndent = false;

    // Output options
    @Builder.Default
    private final long maxOutputSize = 50 * 1024 * 1024; // 50 MB

    /**
     * Null by default, and validate does not check it.
     */
    @Builder.Default
    private final Path allowedBaseDirectory = null;

    // Static factory methods
    public static SerializerConfig defaultSettings() {
        return builder().build();
    }

    /**
     * Validate configuration values
     */
    public void validate() {
        if (maxDepth <= 0 || maxDepth > 10000) {
            throw new IllegalArgumentException("maxDepth must be between 1 and 10000");
        }

        if (indentSize < 0 || indentSize > 16) {
            throw new IllegalArgumentException("indentSize must be between 0 and 16");
        }

        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int before widening to long
        // for this comparison.
        if (maxOutputSize <= 0 || maxOutputSize > 1024 * 1024 * 1024) {
            throw new IllegalArgumentException("maxOutputSize must be between 1 and 1GB");
        }
    }
}
