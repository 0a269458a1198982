package io.ralvozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.ralvozo.api.enums.CommandType;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class ConstantsTest {

    @Test
    public void topicsGetTheEnvironmentSuffixOnce() {
        Constants.getTopics();
        assertArrayEquals(new String[] { "global_prod", "general1_prod" }, Constants.getTopics());
        assertArrayEquals(new String[] { "global", "general1" }, Constants.TOPICS);
    }

    @Test
    public void commandTypeCodesAreUnique() {
        Set<String> codes = new HashSet<>();
        for (CommandType type : CommandType.values()) {
            codes.add(type.getCode());
        }
        assertEquals(CommandType.values().length, codes.size());
        assertEquals("ib", CommandType.IMAGE_BACKGROUND.getCode());
    }
}
