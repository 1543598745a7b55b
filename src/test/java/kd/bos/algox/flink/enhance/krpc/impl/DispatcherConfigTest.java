/*
 * Checks frame-size parsing from a Flink Configuration and two clamping rules in
 * DispatcherConfig's setters.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import static org.junit.Assert.assertEquals;

import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.Configuration;
import org.junit.Test;

public class DispatcherConfigTest {

    @Test
    public void parsesFrameSizeAndAppliesSetterRules() {
        // An empty configuration yields 10485760, which is 10 * 1024 * 1024.
        assertEquals(10485760L, DispatcherConfig.parseFrameSize(new Configuration()));
        Configuration configuration = new Configuration();
        configuration.setString(AkkaOptions.FRAMESIZE, "2m");
        // "2m" is read as 2 * 1024 * 1024 = 2097152.
        assertEquals(2097152L, DispatcherConfig.parseFrameSize(configuration));

        DispatcherConfig config = new DispatcherConfig();
        // A negative port is stored as 0, which means a random port.
        config.setPort(-1);
        assertEquals(0, config.getPort());
        config.setMaxFrameSize(Long.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE - 1, config.getMaxFrameSize());
    }
}
