/*
 * Holds the parser's limits and flags as an immutable object built through a Lombok builder, where
 * any field left unset takes the default shown on it. defaultSettings() returns a config with
 * every default. The builder does not run validate(), so range checks happen only when a caller
 * invokes it.
 */
package com.rendavik.data.parser.config;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public final class ParserConfig {

    @Builder.Default
    private final int maxDepth = 100;

    @Builder.Default
    private final long maxFileSize = 50 * 1024 * 1024; // 50MB default

    @Builder.Default
    private final int maxKeyLength = 256;

    @Builder.Default
    private final int maxStringLength = 1_000_000;

    @Builder.Default
    private final boolean strictMode = false;

    @Builder.Default
    private final boolean collectErrors = false;

    @Builder.Default
    private final int maxElementsPerNode = 10_000;

    @Builder.Default
    private final Path allowedBaseDirectory = null;

    public static ParserConfig defaultSettings() {
        return ParserConfig.builder().build();
    }

    /**
     * Each numeric limit must lie in a closed range starting at 1, and the first one out of range
     * throws. For example, maxDepth 0 or 10001 fails, while 1 and 10000 pass. The upper bound for
     * maxFileSize is 1024*1024*1024, which is 1,073,741,824 bytes. The three non-numeric fields
     * are not checked here.
     */
    public void validate() {
        if (maxDepth <= 0 || maxDepth > 10_000) {
            throw new IllegalArgumentException("maxDepth must be between 1 and 10000");
        }
        if (maxFileSize <= 0 || maxFileSize > 1024 * 1024 * 1024) {
            throw new IllegalArgumentException("maxFileSize must be between 1 and 1GB");
        }
        if (maxKeyLength <= 0 || maxKeyLength > 10_000) {
            throw new IllegalArgumentException("maxKeyLength must be between 1 and 10000");
        }
        if (maxStringLength <= 0 || maxStringLength > 100_000_000) {
            throw new IllegalArgumentException("maxStringLength must be between 1 and 100MB");
        }
        if (maxElementsPerNode <= 0 || maxElementsPerNode > 1_000_000) {
            throw new IllegalArgumentException("maxElementsPerNode must be between 1 and 1000000");
        }
    }
}
