package com.rendavik.data;

import com.rendavik.data.exception.ConfigException;
import com.rendavik.data.parser.ParseResult;
import com.rendavik.data.parser.Parser;
import com.rendavik.data.parser.config.ParserConfig;
import com.rendavik.data.serializer.Serializer;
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
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A structured data container supporting typed values and nested Data nodes.
 * <p>
 * Data supports hierarchical dot-notation paths (e.g., {@code "server.host"}) and wraps
 * the FNode/DataElement type hierarchy internally while exposing a clean public API.
 * <p>
 * Example usage:
 * <pre>{@code
 * var data = Data.fromString("""
 *     database {
 *         host = "localhost";
 *         port = 5432;
 *     }
 *     """);
 * String host = data.getString("database.host", "127.0.0.1");
 * int port = data.getInt("database.port", 5432);
 * }</pre>
 */
public final class Data {

    /**
     * Path segments use the same key rule as Parser keys, so no key can contain a dot and every
     * key can be addressed by a path.
     */
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    // Insertion-ordered map for deterministic serialization
    private final LinkedHashMap<String, Object> entries;

    /**
     * The map is used as given, not copied; each caller passes a freshly built map that only this
     * instance holds.
     */
    private Data(LinkedHashMap<String, Object> entries) {
        this.entries = entries;
    }

    /**
     * Creates an empty Data container.
     *
     * @return a new empty Data
     */
    public static Data empty() {
        return new Data(new LinkedHashMap<>());
    }

    // --- Factory methods ---

    /**
     * Parses a Data string with default parser settings.
     *
     * @param input the input string
     * @return the parsed Data
     */
    public static Data fromString(String input) {
        return fromString(input, ParserConfig.defaultSettings());
    }

    /**
     * Parses a Data string with custom parser settings.
     *
     * @param input  the input string
     * @param config the parser configuration
     * @return the parsed Data
     */
    public static Data fromString(String input, ParserConfig config) {
        Objects.requireNonNull(input, "input cannot be null");
        ParseResult result = new Parser(config).parseString(input);
        // The errors list is not consulted: Parser throws whenever any error was recorded, so a
        // returned result has none.
        return fromFNode(result.root());
    }

    /**
     * Parses a Data file with default parser settings.
     *
     * @param path the file path
     * @return the parsed Data
     * @throws IOException if the file cannot be read
     */
    public static Data fromFile(Path path) throws IOException {
        return fromFile(path, ParserConfig.defaultSettings());
    }

    /**
     * Parses a Data file with custom parser settings.
     *
     * @param path   the file path
     * @param config the parser configuration
     * @return the parsed Data
     * @throws IOException if the file cannot be read
     */
    public static Data fromFile(Path path, ParserConfig config) throws IOException {
        Objects.requireNonNull(path, "path cannot be null");
        ParseResult result = new Parser(config).parseFile(path);
        return fromFNode(result.root());
    }

    // --- Get methods ---

    /**
     * Gets the raw value at the given path.
     *
     * @param path dot-separated path (e.g., "database.host")
     * @return the value, or empty if not found or no value present
     */
    public Optional<Object> get(String path) {
        Object val = navigate(splitPath(path));
        // A key that holds an explicit null also yields empty through ofNullable; use has or
        // isNull to tell the two apart.
        if (val == MISSING_KEY) return Optional.empty();
        return Optional.ofNullable(val);
    }

    /**
     * Gets a String value at the given path.
     *
     * @param path dot-separated path
     * @return the String value, or empty if not found or wrong type
     */
    public Optional<String> getString(String path) {
        return typedGet(path, String.class);
    }

    /**
     * Gets an int value at the given path.
     *
     * @param path dot-separated path
     * @return the int value, or empty if not found or wrong type
     */
    public Optional<Integer> getInt(String path) {
        // Only values stored as Integer match; a number parsed as Long, such as 3000000000, yields
        // empty here.
        return typedGet(path, Integer.class);
    }

    /**
     * Gets a long value at the given path. Also accepts Integer values (widened to long).
     *
     * @param path dot-separated path
     * @return the long value, or empty if not found or wrong type
     */
    public Optional<Long> getLong(String path) {
        // BigInteger values are not narrowed, so a number beyond the long range yields empty.
        return numericLong(path);
    }

    /**
     * Gets a double value at the given path. Also accepts numeric values of other types (widened).
     *
     * @param path dot-separated path
     * @return the double value, or empty if not found or wrong type
     */
    public Optional<Double> getDouble(String path) {
        // BigInteger values are converted too, which loses precision above 2^53 and can give
        // Infinity for very large magnitudes.
        return numericDouble(path);
    }

    /**
     * Gets a boolean value at the given path.
     *
     * @param path dot-separated path
     * @return the boolean value, or empty if not found or wrong type
     */
    public Optional<Boolean> getBoolean(String path) {
        return typedGet(path, Boolean.class);
    }

    /**
     * Gets a BigInteger value at the given path.
     *
     * @param path dot-separated path
     * @return the BigInteger value, or empty if not found or wrong type
     */
    public Optional<BigInteger> getBigInteger(String path) {
        // Parsed numbers use the smallest fitting type, so a value such as 5 is an Integer and
        // yields empty here.
        return typedGet(path, BigInteger.class);
    }

    /**
     * Gets a nested Data node at the given path.
     *
     * @param path dot-separated path
     * @return the Data node, or empty if not found or not a node
     */
    public Optional<Data> getNode(String path) {
        // The returned node is the stored instance, so changes made through it show up in this
        // tree.
        return typedGet(path, Data.class);
    }

    /**
     * Checks whether the value at the given path is explicitly null.
     *
     * @param path dot-separated path
     * @return true if the key exists with a null value
     */
    public boolean isNull(String path) {
        Object val = navigate(splitPath(path));
        // True only for a present key holding null; a missing key yields MISSING_KEY, which is not
        // null.
        return val == null;
    }

    // --- Get with default ---

    /** Gets a String value or returns the default. */
    public String getString(String path, String defaultValue) {
        // The default is returned for a wrong type as well as for a missing or null value.
        return getString(path).orElse(defaultValue);
    }

    /** Gets an int value or returns the default. */
    public int getInt(String path, int defaultValue) {
        return getInt(path).orElse(defaultValue);
    }

    /** Gets a long value or returns the default. */
    public long getLong(String path, long defaultValue) {
        return getLong(path).orElse(defaultValue);
    }

    /** Gets a double value or returns the default. */
    public double getDouble(String path, double defaultValue) {
        return getDouble(path).orElse(defaultValue);
    }

    /** Gets a boolean value or returns the default. */
    public boolean getBoolean(String path, boolean defaultValue) {
        return getBoolean(path).orElse(defaultValue);
    }

    /** Gets a BigInteger value or returns the default. */
    public BigInteger getBigInteger(String path, BigInteger defaultValue) {
        return getBigInteger(path).orElse(defaultValue);
    }

    // --- Set methods (return this for chaining) ---

    /** Sets a String value at the given path. */
    public Data set(String path, String value) {
        return setRaw(path, value);
    }

    /** Sets an int value at the given path. */
    public Data set(String path, int value) {
        return setRaw(path, value);
    }

    /** Sets a long value at the given path. */
    public Data set(String path, long value) {
        return setRaw(path, value);
    }

    /** Sets a boolean value at the given path. */
    public Data set(String path, boolean value) {
        return setRaw(path, value);
    }

    /** Sets a BigInteger value at the given path. */
    public Data set(String path, BigInteger value) {
        return setRaw(path, Objects.requireNonNull(value, "value cannot be null"));
    }

    /** Sets a double value at the given path. */
    public Data set(String path, double value) {
        // Only finite doubles are stored; the check runs before the path is split, so a rejected
        // value leaves the tree unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ConfigException("Cannot store NaN or Infinite double at path: " + path);
        }
        return setRaw(path, value);
    }

    /** Sets a nested Data node at the given path. */
    public Data set(String path, Data node) {
        return setRaw(path, Objects.requireNonNull(node, "node cannot be null"));
    }

    /** Sets a null value at the given path. */
    public Data setNull(String path) {
        // The key is kept with a null value: has reports true while get and the typed getters
        // return empty.
        return setRaw(path, null);
    }

    // --- Utility methods ---

    /**
     * Removes a key (and its entire subtree if it's a node) at the given path.
     *
     * @param path dot-separated path to remove
     * @return this for chaining
     */
    public Data remove(String path) {
        String[] segments = splitPath(path);
        // The path is fully validated by splitPath before any entry is removed.
        removeNested(segments, 0);
        return this;
    }

    /**
     * Checks if a key at the given path exists.
     *
     * @param path dot-separated path
     * @return true if the key exists
     */
    public boolean has(String path) {
        // Explicit nulls count as present; only the sentinel means absent.
        return navigate(splitPath(path)) != MISSING_KEY;
    }

    /**
     * Checks if the value at the given path is a nested Data node.
     *
     * @param path dot-separated path
     * @return true if the value is a Data node
     */
    public boolean isNode(String path) {
        Object val = navigate(splitPath(path));
        return val instanceof Data;
    }

    /**
     * Returns an unmodifiable view of top-level keys in insertion order.
     *
     * @return unmodifiable key set
     */
    public Set<String> keys() {
        // A live view: later sets and removes show through it, but it cannot be used to modify
        // entries.
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * Returns whether this Data is empty.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    // --- Serialization ---

    /**
     * Serializes this Data to a string using default settings.
     *
     * @return the serialized string
     */
    public String serialize() {
        return serialize(SerializerConfig.defaultSettings());
    }

    /**
     * Serializes this Data to a string with custom settings.
     *
     * @param config the serializer configuration
     * @return the serialized string
     */
    public String serialize(SerializerConfig config) {
        // The root is named "root", the same name Parser gives the root it builds.
        return new Serializer(config).serialize(toFNode("root"));
    }

    /**
     * Saves this Data to a file with default settings.
     *
     * @param path the output file path
     * @throws IOException if writing fails
     */
    public void saveToFile(Path path) throws IOException {
        saveToFile(path, SerializerConfig.defaultSettings());
    }

    /**
     * Saves this Data to a file with custom settings.
     *
     * @param path   the output file path
     * @param config the serializer configuration
     * @throws IOException if writing fails
     */
    public void saveToFile(Path path, SerializerConfig config) throws IOException {
        new Serializer(config).serializeToFile(toFNode("root"), path);
    }

    // --- Internal methods ---

    /**
     * Converts this Data container back to an FNode tree.
     * Nested Data nodes become nested FNode children.
     * Null values become FNull entries.
     *
     * @param name the name for the resulting root FNode
     * @return the FNode representation
     */
    public FNode toFNode(String name) {
        Objects.requireNonNull(name, "name cannot be null");
        List<DataElement> children = new ArrayList<>(entries.size());
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // Entries are emitted in insertion order, and nested Data values recurse through
            // toElement.
            children.add(toElement(entry.getKey(), entry.getValue()));
        }
        return new FNode(name, children);
    }

    // --- Private helpers ---

    /** Sentinel value used to distinguish missing keys from explicit null. */
    private static final Object MISSING_KEY = new Object();

    /**
     * Navigates to the value at the given path segments.
     * Returns {@link #MISSING_KEY} if the path does not resolve to an existing entry.
     */
    private Object navigate(String[] segments) {
        Data current = this;
        // Every segment but the last must name a nested node; with a = 5, the path "a.b" resolves
        // to MISSING_KEY.
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = current.entries.get(segments[i]);
            if (!(child instanceof Data childNode)) {
                return MISSING_KEY;
            }
            current = childNode;
        }
        String lastKey = segments[segments.length - 1];
        // getOrDefault is needed because the map stores nulls; get alone could not tell a null
        // value from an absent key.
        return current.entries.getOrDefault(lastKey, MISSING_KEY);
    }

    /**
     * Sets a value at the given path, creating intermediate nodes as needed.
     */
    private Data setRaw(String path, Object value) {
        String[] segments = splitPath(path);
        setNested(segments, 0, value);
        return this;
    }

    /**
     * Any non-node value on an intermediate segment is replaced: setting "a.b" where a = 5
     * discards the 5.
     */
    private void setNested(String[] segments, int depth, Object value) {
        String key = segments[depth];
        if (depth == segments.length - 1) {
            // Last segment: set the value
            entries.put(key, value);
            return;
        }

        // Intermediate segments: navigate or create child Data
        Object existing = entries.get(key);
        Data child;
        if (existing instanceof Data childNode) {
            child = childNode;
        } else {
            child = Data.empty();
            // Replacing an existing key keeps its original position in the LinkedHashMap; a new
            // key goes last.
            entries.put(key, child);
        }
        child.setNested(segments, depth + 1, value);
    }

    /**
     * Removes a key at the given path. Silently ignores if the path does not exist.
     */
    private void removeNested(String[] segments, int depth) {
        String key = segments[depth];
        if (depth == segments.length - 1) {
            // Removing an absent key does nothing, and a parent emptied this way stays as an empty
            // node.
            entries.remove(key);
            return;
        }

        Object existing = entries.get(key);
        if (existing instanceof Data childNode) {
            childNode.removeNested(segments, depth + 1);
        }
        // If value is not a Data node, silently ignore
    }

    /**
     * Type-safe get: returns empty if the value is null, missing, or not the expected type.
     */
    private <T> Optional<T> typedGet(String path, Class<T> type) {
        Object val = navigate(splitPath(path));
        // Null, missing and wrong-typed values all collapse to empty.
        if (val == MISSING_KEY || val == null) return Optional.empty();
        if (!type.isInstance(val)) return Optional.empty();
        return Optional.of(type.cast(val));
    }

    /**
     * Numeric long access: accepts Long and Integer (widened).
     */
    private Optional<Long> numericLong(String path) {
        Object val = navigate(splitPath(path));
        if (val == MISSING_KEY || val == null) return Optional.empty();
        if (val instanceof Long l) return Optional.of(l);
        // Also accept int values widened to long
        if (val instanceof Integer i) return Optional.of(i.longValue());
        return Optional.empty();
    }

    /**
     * Numeric double access: accepts Double and other numeric types (widened).
     */
    private Optional<Double> numericDouble(String path) {
        Object val = navigate(splitPath(path));
        if (val == MISSING_KEY || val == null) return Optional.empty();
        // Null is screened out above because a switch on a null value without a null case throws.
        return switch (val) {
            case Double d -> Optional.of(d);
            case Integer i -> Optional.of(i.doubleValue());
            case Long l -> Optional.of(l.doubleValue());
            case BigInteger bi -> Optional.of(bi.doubleValue());
            default -> Optional.empty();
        };
    }

    // --- Conversion ---

    /**
     * Converts an FNode tree to a Data container, unwrapping DataElement values.
     */
    private static Data fromFNode(FNode root) {
        // With duplicate names (allowed outside strict mode), the later value wins but keeps the
        // first occurrence's position.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (DataElement element : root.value()) {
            map.put(element.name(), toJavaValue(element));
        }
        return new Data(map);
    }

    /**
     * Unwraps a DataElement to its Java value.
     * Nested FNode elements become nested Data objects (not FList).
     * FNull elements become null values.
     */
    private static Object toJavaValue(DataElement element) {
        return switch (element) {
            case FNode node -> fromFNode(node);
            case FString s -> s.value();
            case FBoolean b -> b.value();
            case FNull ignored -> null;
            case FInteger i -> i.value();
            case FLong l -> l.value();
            case FBigInteger bi -> bi.value();
            case FDouble d -> d.value();
            // A single FList anywhere in the tree makes the whole conversion fail.
            case FList ignored -> throw new ConfigException(
                    "FList is not supported in Config: key='" + element.name() + "'");
        };
    }

    /**
     * Converts a Data child to the corresponding DataElement.
     */
    private static DataElement toElement(String name, Object value) {
        return switch (value) {
            // Explicit nulls round-trip as FNull entries, not as missing keys.
            case null -> new FNull(name);
            case String s -> new FString(name, s);
            case Boolean b -> new FBoolean(name, b);
            case Integer i -> new FInteger(name, i);
            case Long l -> new FLong(name, l);
            case Double d -> new FDouble(name, d);
            case BigInteger bi -> new FBigInteger(name, bi);
            case Data node -> node.toFNode(name);
            default -> throw new ConfigException(
                    "Unsupported value type for key '" + name + "': " + value.getClass().getName());
        };
    }

    /**
     * Splits a dot-separated path into segments and validates each segment.
     */
    private static String[] splitPath(String path) {
        if (path == null || path.isBlank()) {
            throw new ConfigException("Path must not be null or blank");
        }
        // The -1 limit keeps trailing empty strings, so "a." yields ["a", ""] and is rejected
        // rather than read as "a".
        String[] segments = path.split("\\.", -1);
        for (String segment : segments) {
            validatePathSegment(segment);
        }
        return segments;
    }

    /**
     * Validates a single path segment against the key naming rules and reserved names.
     */
    private static void validatePathSegment(String segment) {
        if (segment.isEmpty()) {
            throw new ConfigException("Path segment must not be empty (check for consecutive dots)");
        }
        if (!VALID_KEY_PATTERN.matcher(segment).matches()) {
            throw new ConfigException("Invalid path segment '" + segment
                    + "': must match [a-zA-Z_][a-zA-Z0-9_]*");
        }
        // Reserved names are matched case-insensitively, so "Constructor" is rejected as well.
        String lower = segment.toLowerCase();
        if (lower.equals("__proto__") || lower.equals("constructor") || lower.equals("prototype")) {
            throw new ConfigException("Reserved key name: " + segment);
        }
    }

    @Override
    public String toString() {
        // Serializes the whole tree on every call, so the cost grows with its size.
        return serialize();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Data other)) return false;
        // Comparison recurses through nested Data and ignores key order, since map equality does
        // not depend on it.
        return entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        // The hash follows the mutable contents, so a Data changed while used as a hash key is no
        // longer found.
        return entries.hashCode();
    }
}
