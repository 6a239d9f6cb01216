/*
 * Checks Serializer turning FNode trees into text: the exact layout, the keys, values and depths
 * it refuses with SerializerException, the output size cap, and FNode child lookup with its
 * duplicate check. Out-of-range SerializerConfig values fail when a Serializer is constructed.
 */
package com.rendavik.data.serializer;

import com.rendavik.data.exception.SerializerException;
import com.rendavik.data.serializer.config.SerializerConfig;
import com.rendavik.data.types.DataElement;
import com.rendavik.data.types.FDouble;
import com.rendavik.data.types.FInteger;
import com.rendavik.data.types.FList;
import com.rendavik.data.types.FNode;
import com.rendavik.data.types.FNull;
import com.rendavik.data.types.FString;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SerializerTest {

    /**
     * Wraps the children in a root node whose own name does not appear in the output.
     */
    private static FNode root(DataElement... children) {
        return new FNode("root", List.of(children));
    }

    @Test
    void writesAnFNodeTree() {
        var tree = root(new FNode("srv", List.of(new FString("host", "h"), new FNull("pw"))), new FInteger("n", 1));
        // The default layout uses a four-space indent, double-quoted strings and null written as
        // null, with each statement ending in a newline.
        assertEquals("srv {\n    host = \"h\";\n    pw = null;\n}\nn = 1;\n", new Serializer().serialize(tree));
    }

    @Test
    void refusesWhatTheFormatCannotHold() {
        var serializer = new Serializer();
        // Refused: keys that begin with a digit, are empty, are reserved or are 257 characters
        // long; an FList; and doubles that are NaN or infinite.
        for (var element : List.<DataElement>of(
                new FInteger("1a", 1), new FInteger("", 1), new FInteger("__PROTO__", 1),
                new FInteger("k".repeat(257), 1), new FList("list", List.of("a", 1)),
                new FDouble("d", Double.NaN), new FDouble("d", Double.POSITIVE_INFINITY))) {
            assertThrows(SerializerException.class, () -> serializer.serialize(root(element)), element.name());
        }
        // A 256-character key passes, so that is the limit.
        assertDoesNotThrow(() -> serializer.serialize(root(new FInteger("k".repeat(256), 1))));
    }

    @Test
    void enforcesDepthAndOutputSize() {
        var nested = root(new FNode("a", List.of(new FNode("b", List.of()))));
        // a holding b is depth 2, so it is allowed at maxDepth 2 and refused at 1.
        assertDoesNotThrow(() -> new Serializer(SerializerConfig.builder().maxDepth(2).build()).serialize(nested));
        assertThrows(SerializerException.class,
                () -> new Serializer(SerializerConfig.builder().maxDepth(1).build()).serialize(nested));

        var small = new Serializer(SerializerConfig.builder().maxOutputSize(7).build());
        // n = 1; plus its newline is exactly 7 characters and fits, while n = 10; plus its newline
        // is 8 and fails.
        assertEquals("n = 1;\n", small.serialize(root(new FInteger("n", 1))));
        assertThrows(SerializerException.class, () -> small.serialize(root(new FInteger("n", 10))));
    }

    @Test
    void nodesFindChildrenAndRefuseDuplicates() {
        var node = root(new FInteger("a", 1), new FNull("b"));
        assertEquals(new FInteger("a", 1), node.getChild("a").orElseThrow());
        assertTrue(node.hasChild("b"));
        assertFalse(node.hasChild("c"));
        assertTrue(node.getChild("c").isEmpty());
        // FNode refuses two children with the same name, even when they are of different types.
        assertThrows(IllegalArgumentException.class, () -> root(new FInteger("a", 1), new FString("a", "x")));
    }

    @Test
    void refusesOutOfRangeSettings() {
        // Each config holds one value that its range does not allow.
        for (var config : List.of(
                SerializerConfig.builder().maxDepth(10_001).build(),
                SerializerConfig.builder().indentSize(-1).build(),
                SerializerConfig.builder().indentSize(17).build(),
                SerializerConfig.builder().maxOutputSize(0).build())) {
            assertThrows(IllegalArgumentException.class, () -> new Serializer(config));
        }
    }
}
