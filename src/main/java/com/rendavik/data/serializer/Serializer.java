/*
 * Converts an FNode tree into a text config format. Nested nodes become "name { ... }" blocks and
 * leaf values become "key = value;" lines, indented by depth according to SerializerConfig.
 * serialize walks the root's children and does not write the root's own name. serializeChildren
 * checks depth and hands each child to serializeElement, which validates the key and then
 * dispatches on the element type, recursing for nodes. The output size is checked only after the
 * whole string is built. serializeToFile validates the target path first and then writes the
 * result as UTF-8.
 */
package com.rendavik.data.serializer;

import com.rendavik.data.exception.SerializerException;
import com.rendavik.data.serializer.config.SerializerConfig;
import com.rendavik.data.types.DataElement;
import com.rendavik.data.types.FBigInteger;
import com.rendavik.data.types.FBoolean;
import com.rendavik.data.types.FDouble;
import com.rendavik.data.types.FInteger;
import com.rendavik.data.types.FList;
import com.rendavik.data.types.FLong;
import com.rendavik.data.types.FNode;
import com.rendavik.data.types.FNull;
import com.rendavik.data.types.FString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Serializer {

    private static final Logger logger = LoggerFactory.getLogger(Serializer.class);

    /**
     * Matches a letter or underscore followed by letters, digits or underscores, so "port_2"
     * passes while "2port" and "a-b" are rejected.
     */
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    private final SerializerConfig config;

    public Serializer() {
        this(SerializerConfig.defaultSettings());
    }

    /**
     * The config is validated once here, so every later call can rely on its limits.
     */
    public Serializer(SerializerConfig config) {
        Objects.requireNonNull(config, "config cannot be null");
        config.validate();
        this.config = config;
    }

    /**
     * Children start at depth 0 with no indentation. For example, a root holding an FInteger
     * "port" with value 8080 yields "port = 8080;\n". An oversized tree is still fully built in
     * memory before the size check throws.
     */
    public String serialize(FNode root) {
        Objects.requireNonNull(root, "root cannot be null");

        StringBuilder sb = new StringBuilder();
        serializeChildren(sb, root.value(), 0);

        enforceOutputSizeLimit(sb);
        return sb.toString();
    }

    public void serializeToFile(FNode root, Path filePath) throws IOException {
        Objects.requireNonNull(filePath, "filePath cannot be null");

        // The path is checked before serializing, so a bad target fails fast. If serialization
        // itself throws, nothing is written.
        validateTargetPath(filePath);

        String output = serialize(root);
        Files.writeString(filePath, output, StandardCharsets.UTF_8);

        logger.info("Serialized {} top-level element(s) to {}",
                root.value().size(), filePath.toAbsolutePath().normalize());
    }

    private void validateTargetPath(Path filePath) throws IOException {
        // Normalizing collapses ".." before the prefix test. For example, with base /srv/cfg, the
        // target /srv/cfg/../x.conf becomes /srv/x.conf and is rejected. Path.startsWith compares
        // whole name elements, so /data/out is not under /data/o.
        Path normalized = filePath.toAbsolutePath().normalize();

        Path allowedBase = config.getAllowedBaseDirectory();
        if (allowedBase != null && !normalized.startsWith(allowedBase.toAbsolutePath().normalize())) {
            throw new IOException("Access denied: path is outside the allowed directory");
        }

        // A missing file is allowed and will be created, but an existing directory or other
        // non-regular file is refused.
        if (Files.exists(normalized) && !Files.isRegularFile(normalized)) {
            throw new IOException("Target path exists but is not a regular file: " + normalized);
        }

        Path parent = normalized.getParent();
        // No directories are created. getParent is null only when the normalized path is a
        // filesystem root.
        if (parent != null && !Files.exists(parent)) {
            throw new IOException("Target directory does not exist: " + parent);
        }
    }

    private void serializeChildren(StringBuilder sb, List<DataElement> children, int depth) {
        // The check runs even for empty child lists. With maxDepth 2, children at depth 2 are
        // written, but a call at depth 3 throws.
        if (depth > config.getMaxDepth()) {
            throw new SerializerException("Maximum nesting depth exceeded: " + config.getMaxDepth());
        }
        for (DataElement element : children) {
            serializeElement(sb, element, depth);
        }
    }

    private void serializeElement(StringBuilder sb, DataElement element, int depth) {
        Objects.requireNonNull(element, "ConfigElement must not be null");
        // The name is validated before dispatch, so nodes need valid names just like leaves.
        validateKey(element.name());

        switch (element) {
            case FNode node -> {
                // Braces share the node's indent and children go one level deeper. For example,
                // with indentSize 2 this gives "server {\n  port = 8080;\n}\n".
                indent(sb, depth);
                sb.append(node.name()).append(" {\n");
                serializeChildren(sb, node.value(), depth + 1);
                indent(sb, depth);
                sb.append("}\n");
            }
            case FString s -> appendKeyValue(sb, s.name(), escapeString(s.value()), depth);
            case FBoolean b -> appendKeyValue(sb, b.name(), String.valueOf(b.value()), depth);
            case FNull n -> appendKeyValue(sb, n.name(), "null", depth);
            case FInteger i -> appendKeyValue(sb, i.name(), String.valueOf(i.value()), depth);
            case FLong l -> appendKeyValue(sb, l.name(), String.valueOf(l.value()), depth);
            case FBigInteger bi -> appendKeyValue(sb, bi.name(), bi.value().toString(), depth);
            case FDouble d -> appendKeyValue(sb, d.name(), formatDouble(d.value()), depth);
            case FList ignored -> throw new SerializerException(
                    "FList is not supported by the serializer: key='" + element.name() + "'. " +
                            "The parser has no list syntax to round-trip into.");
        }
    }

    private void appendKeyValue(StringBuilder sb, String key, String serializedValue, int depth) {
        indent(sb, depth);
        sb.append(key).append(" = ").append(serializedValue).append(";\n");
    }

    private void indent(StringBuilder sb, int depth) {
        if (depth == 0) return;
        // A tab or indentSize spaces is repeated once per level. For example, indentSize 4 at
        // depth 2 gives 8 spaces.
        String unit = config.isUseTabIndent() ? "\t" : " ".repeat(config.getIndentSize());
        sb.repeat(unit, depth);
    }

    private String escapeString(String value) {
        Objects.requireNonNull(value, "FString value must not be null");
        // The extra 2 in the capacity covers the quotes, and escapes grow the buffer as needed.
        // Only the five listed characters are escaped. For example, a"b becomes "a\"b".
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private String formatDouble(double value) {
        if (Double.isNaN(value)) {
            throw new SerializerException("Cannot serialize NaN: not representable in the config format");
        }
        if (Double.isInfinite(value)) {
            throw new SerializerException("Cannot serialize Infinite double: not representable in the config format");
        }
        // Finite values use Java's shortest round-trip form, for example "0.5" or "1.0E10".
        return Double.toString(value);
    }

    private void validateKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new SerializerException("Element name must not be null or empty");
        }
        // The 256-character limit here is fixed and does not come from the config.
        if (key.length() > 256) {
            throw new SerializerException("Key too long (" + key.length() + " chars): " + key);
        }
        if (!VALID_KEY_PATTERN.matcher(key).matches()) {
            throw new SerializerException("Invalid key format (must match [a-zA-Z_][a-zA-Z0-9_]*): " + key);
        }
        // The reserved-name test ignores case, so "Constructor" is also rejected.
        String lower = key.toLowerCase();
        if (lower.equals("__proto__") || lower.equals("constructor") || lower.equals("prototype")) {
            throw new SerializerException("Reserved key name: " + key);
        }
    }

    private void enforceOutputSizeLimit(StringBuilder sb) {
        // The limit counts UTF-16 chars, not encoded UTF-8 bytes.
        if (sb.length() > config.getMaxOutputSize()) {
            throw new SerializerException(
                    String.format("Serialized output too large: %d chars (max: %d)",
                            sb.length(), config.getMaxOutputSize()));
        }
    }
}
