/*
 * Runs the whole example with three bodies and passes if main ends without throwing.
 */
package kd.bos.pigeon;

import org.junit.Test;

public class PigeonExampleTest {

    @Test
    public void exampleRunsTheJobsAndEnds() throws Exception {
        PigeonExample.main(new String[]{"first", "second", "third"});
    }
}
